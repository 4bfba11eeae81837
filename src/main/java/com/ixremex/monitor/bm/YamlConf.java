package com.ixremex.monitor.bm;

import com.ixremex.common.utils.AesUtil;

import java.util.Map;

/**
 * application.yaml 中的配置项, 每项是一个以点分隔的路径.
 */
public enum YamlConf {
    kerbose_on("kerberos.open"),
    kerbose_jaas("kerberos.jaas"),
    kerbose_krb5("kerberos.krb5"),
    kafka_broker_list("config.kafka.brokerlist"),
    kafka_zk_list("config.kafka.zookeeperlist"),
    aes_key("aes_key"),
    es_http_list("es.http_list"),
    es_cluster("es.cluster"),
    es_index_auto_create("es.auto_create_index"),
    yarn_rm("config.hadoop.yarnRM"),
    bm_login_url("bm.login_url");

    private final String path;

    YamlConf(String path) {
        this.path = path;
    }

    /**
     * The value at this path in the parsed yaml, or null when a part of the path is missing.
     */
    public Object eval(Map<String, Object> json) {
        Object node = json;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map) node).get(key);
        }
        return node;
    }

    public static String decrypt(String cipherText) {
        return AesUtil.decrypt(cipherText);
    }
}
