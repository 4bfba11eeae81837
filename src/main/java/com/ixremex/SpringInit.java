/*
 * Launches the web server after preparing the environment it depends on. main calls prepare first
 * and starts Spring only when it succeeds, because prepare reads application.yaml through Cluster
 * and YamlConf and turns its values into system properties, Kerberos settings and the AES key, all
 * of which must exist before the context starts. The multipart bean caps upload sizes, and the
 * class annotations switch on caching, scheduling and JPA repositories built by
 * BaspRepositoryFactoryBean.
 */
package com.ixremex;

import com.ixremex.common.utils.AesUtil;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.dataprocess.repository.BaspRepositoryFactoryBean;
import com.ixremex.monitor.bm.Cluster;
import com.ixremex.monitor.bm.YamlConf;
import com.ixremex.util.BaspUtil;

import java.io.File;

import javax.servlet.MultipartConfigElement;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableCaching
@SpringBootApplication
@EnableScheduling
@EnableJpaRepositories(repositoryFactoryBeanClass = BaspRepositoryFactoryBean.class)
public class SpringInit {

    public static void main(String[] args) {
        if (prepare()) {
            SpringApplication.run(SpringInit.class, args);
        }
    }

    /**
     * Sets the system properties and loads the settings Spring starts with; false when
     * application.yaml can't be read or gives no kafka broker list.
     */
    public static boolean prepare() {

        String baseDir = System.getProperty("base.dir");
        String confDir = System.getProperty("conf.dir");
        String yaml = confDir + File.separator + "application.yaml";
        String template = baseDir + File.separator + "template" + File.separator + "basp_import_export_modules.xlsx";
        System.out.println("yaml :" + yaml);

        // Spring reads its configuration from both files, application.yaml under conf.dir and
        // service_config.yaml under base.dir/conf.
        System.setProperty("spring.config.location", yaml + "," + baseDir
                + File.separator + "conf" + File.separator + "service_config.yaml");

        Cluster cluster = Cluster.clusterFrom(yaml);
        if (cluster == null) {
            System.out.println("can't load yaml config");
            return false;
        }
        XlsxTemplate.getInstance().Load(template);

        int kerberos = (Integer) YamlConf.kerbose_on.eval(cluster.json);
        String jaas = (String) YamlConf.kerbose_jaas.eval(cluster.json);
        String krb5 = (String) YamlConf.kerbose_krb5.eval(cluster.json);

        // With Kerberos switched on (value 1) the standard JVM krb5 and JAAS properties point at
        // the configured files; a missing file is only reported, and the properties are set either
        // way.
        if (kerberos == 1) {
            if (!BaspUtil.fileExists(jaas) || !BaspUtil.fileExists(krb5)) {
                System.out.println("kerberos config file does not been found");
            }
            System.setProperty("java.security.krb5.conf", krb5);
            System.setProperty("java.security.auth.login.config", jaas);
        }

        String kafka = (String) YamlConf.kafka_broker_list.eval(cluster.json);

        // An absent or empty broker list stops startup, since Spring is never run when prepare
        // returns false.
        if (kafka == null || kafka.equals("")) {
            System.out.println("kafka broker list does not exists");
            return false;
        }

        // The AES key is set here, before any Spring bean exists.
        AesUtil.SetKey((String) YamlConf.aes_key.eval(cluster.json));

        System.setProperty("kafkaAddress", kafka);
        System.setProperty("kafkaTopic", "basp_monitor");
        System.setProperty("myself", "WebServer");

        System.setProperty("multipart.maxFileSize", "100Mb");
        System.setProperty("multipart.maxRequestSize", "100Mb");

        String zklist = (String) YamlConf.kafka_zk_list.eval(cluster.json);
        BaspUtil.initKafkaTopic(zklist);

        //ES
        String esHttpList = (String) YamlConf.es_http_list.eval(cluster.json);
        String esCluster = (String) YamlConf.es_cluster.eval(cluster.json);
        String autoCreateIndex = (String) YamlConf.es_index_auto_create.eval(cluster.json);
        // Missing Elasticsearch values become empty strings, while index auto-creation defaults to
        // true; NoahInit.openEsIndex reads es_http_list and es_auto_create_index later.
        System.setProperty("es_http_list", (esHttpList == null) ? "" : esHttpList);
        System.setProperty("es_cluster", (esCluster == null) ? "" : esCluster);
        System.setProperty("es_auto_create_index", (autoCreateIndex == null) ? "true" : autoCreateIndex);
        return true;

    }


    /**
     * Limits each uploaded file and each whole multipart request to 100MB, the same limit also
     * placed in the multipart system properties in prepare.
     */
    @Bean
    public MultipartConfigElement multipartConfigElement() {
        MultipartConfigFactory factory = new MultipartConfigFactory();
        factory.setMaxFileSize("100MB");
        factory.setMaxRequestSize("100MB");
        return factory.createMultipartConfig();
    }

}
