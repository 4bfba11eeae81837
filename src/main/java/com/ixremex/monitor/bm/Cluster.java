package com.ixremex.monitor.bm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * 集群描述, 即 application.yaml 解析后的内容.
 */
public class Cluster {

    public Map<String, Object> json;

    /**
     * Returns null when the yaml can't be read or isn't a map.
     */
    public static Cluster clusterFrom(String yamlPath) {
        try (InputStream in = new FileInputStream(yamlPath)) {
            Object doc = new Yaml().load(in);
            if (!(doc instanceof Map)) {
                return null;
            }
            Cluster cluster = new Cluster();
            cluster.json = (Map<String, Object>) doc;
            return cluster;
        } catch (Exception e) {
            return null;
        }
    }
}
