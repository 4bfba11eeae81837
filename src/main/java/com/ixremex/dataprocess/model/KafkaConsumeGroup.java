/*
 * JPA entity for kafka_consume_group with a database-assigned id, holding a group's name, clear
 * status and last update time.
 */
package com.ixremex.dataprocess.model;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 消费组及其清除积压状态: 0 未清除, 1 已下发清除.
 */
@Getter
@Setter
@Entity
@Table(name = "kafka_consume_group")
public class KafkaConsumeGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String consumeGroupName;

    /**
     * New instances start at 0 unless set.
     */
    private int clearStatus = 0;

    private Timestamp updateTime;
}
