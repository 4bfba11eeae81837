/*
 * Holds one partition's offset snapshot for a consumer group: the earliest offset still in the
 * partition, the latest offset, and the offset the group has consumed up to. Lombok generates the
 * getters, setters and no-arg constructor, and the class is Serializable so instances can be
 * passed or stored as plain values.
 */
package com.ixremex.service.kafka;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ConsumerOffset implements Serializable {

    private static final long serialVersionUID = 6155227722808073567L;

    //消费group
    private String consumerGroup;
    //Topic
    private String topic;
    //分区号
    private int partition;
    //最大的Offset
    private long largestOffset;
    //现在消费的Offset
    private long consumeOffset;
    //最初的Offset
    private long beginningOffset;


    /**
     * Arguments run beginning, largest, consume, which differs from the field declaration order,
     * so positional calls must follow this signature and not the fields.
     */
    public ConsumerOffset(String consumerGroup, String topic, int partition, long beginningOffset, long largestOffset, long consumeOffset) {
        this.consumerGroup = consumerGroup;
        this.topic = topic;
        this.partition = partition;
        this.beginningOffset = beginningOffset;
        this.largestOffset = largestOffset;
        this.consumeOffset = consumeOffset;
    }

    @Override
    public String toString() {
        return "ConsumerOffset{consumerGroup='" + consumerGroup + '\''
                + ", topic='" + topic + '\''
                + ", partition=" + partition
                + ", largestOffset=" + largestOffset
                + ", consumeOffset=" + consumeOffset
                + ", beginningOffset=" + beginningOffset
                + '}';
    }

}
