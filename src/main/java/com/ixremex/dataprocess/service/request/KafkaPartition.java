/*
 * Topic request bean. Bean Validation only requires partitions to be non-null and at least 1, so
 * topicName and replicationFactor may be null.
 */
package com.ixremex.dataprocess.service.request;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Kafka topic 及其分区数、副本数; 修改时只用分区数.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class KafkaPartition {

    private String topicName;

    @NotNull
    @Min(1)
    private Integer partitions;

    private Integer replicationFactor;
}
