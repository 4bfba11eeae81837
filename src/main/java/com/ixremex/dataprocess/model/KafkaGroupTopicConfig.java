/*
 * JPA entity for kafka_group_topic_config: one row per pair of group name and topic name, with a
 * database-assigned id.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 特殊标记的 (消费组, topic).
 */
@Getter
@Setter
@Entity
@Table(name = "kafka_group_topic_config")
public class KafkaGroupTopicConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String consumeGroupName;

    private String topicName;
}
