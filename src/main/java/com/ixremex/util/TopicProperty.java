/*
 * Plain holder for one topic's name, partition count and replication factor as read from the YAML
 * topic list; the Integer fields stay null when a key is missing.
 */
package com.ixremex.util;

public class TopicProperty {
    private String topicName;
    private Integer partitions;
    private Integer replicationFactor;

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setPartitions(Integer partitions) {
        this.partitions = partitions;
    }

    public Integer getPartitions() {
        return partitions;
    }

    public void setReplicationFactor(Integer replicationFactor) {
        this.replicationFactor = replicationFactor;
    }

    public Integer getReplicationFactor() {
        return replicationFactor;
    }
}
