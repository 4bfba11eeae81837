/*
 * Creates Kafka topics listed in a YAML file through ZooKeeper. initKafkaTopic reads the file
 * named by the "topic.conf" system property, turns each map entry into a TopicProperty and passes
 * the list to newTopics, which creates only topics that do not exist yet. fileExists is a separate
 * existence check.
 */
package com.ixremex.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.admin.AdminUtils;
import kafka.admin.RackAwareMode;
import kafka.utils.ZkUtils;

import org.apache.kafka.common.security.JaasUtils;
import org.yaml.snakeyaml.Yaml;

public class BaspUtil {


    /**
     * A null path gives false instead of an exception.
     */
    public static boolean fileExists(String file) {
        boolean exists = false;
        if (file != null) {
            File target = new File(file);
            exists = target.exists();
        }
        return exists;
    }


    public static void initKafkaTopic(String zklist) {

        // If the property is unset or the file cannot be opened, the Throwable catch below
        // swallows the failure and the method returns without creating anything.
        String topicConfPath = System.getProperty("topic.conf");
        Yaml yaml = new Yaml();

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(topicConfPath));
        } catch (Throwable e) {
            return;
        }

        List topicConfigs;
        try {
            topicConfigs = yaml.load(stream);
        } finally {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
        if (topicConfigs == null) {
            return;
        }

        List<TopicProperty> topicList = new ArrayList<TopicProperty>();
        // Expected shape: a list of maps with name, partitions and replication_factor keys; list
        // items that are not maps are skipped.
        for (Object topicItem : topicConfigs) {
            if (topicItem instanceof Map) {
                TopicProperty topicProperty = new TopicProperty();
                Map topicInfo = (Map) topicItem;

                topicProperty.setTopicName((String) topicInfo.get("name"));
                topicProperty.setPartitions((Integer) topicInfo.get("partitions"));
                topicProperty.setReplicationFactor((Integer) topicInfo.get("replication_factor"));

                topicList.add(topicProperty);
            }

        }
        newTopics(topicList, zklist);
    }

    public static void newTopics(List<TopicProperty> topicList, String zklist) {
        ZkUtils zkUtils = null;
        try {
            // 30000 ms session and connection timeouts; ZooKeeper security follows the JVM's JAAS
            // settings.
            zkUtils = ZkUtils.apply(zklist,
                    30000, 30000, JaasUtils.isZkSecurityEnabled());
            if (null != zkUtils) {
                for (TopicProperty topic : topicList) {
                    // Existing topics are left as they are even if their partition count or
                    // replication factor differs from the file; new topics get no extra config and
                    // enforced rack-aware replica placement.
                    if (!AdminUtils.topicExists(zkUtils, topic.getTopicName())) {
                        AdminUtils.createTopic(zkUtils, topic.getTopicName(), topic.getPartitions(),
                                topic.getReplicationFactor(), new Properties(), RackAwareMode.Enforced$.MODULE$);
                    }
                }
            }
        } catch (Exception e) {
            // The first exception is printed and ends the loop, so topics after the failing one
            // are not created; zkUtils is still closed below.
            e.printStackTrace();
        } finally {
            if (null != zkUtils) {
                zkUtils.close();
            }
        }
    }

}
