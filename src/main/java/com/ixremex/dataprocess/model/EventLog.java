/*
 * JPA entity for event_log with a database-assigned id; LogUtils fills every other field, leaving
 * result null until a two-step event is finished.
 */
package com.ixremex.dataprocess.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 审计日志: 谁在何时做了什么操作, 结果如何.
 */
@Getter
@Setter
@Entity
@Table(name = "event_log")
public class EventLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Timestamp createTime;

    private String userName;

    private String clientIp;

    private String description;

    private String module;

    private String operation;

    private String result;

    /**
     * A text column, since finish appends the failure reason to the detail.
     */
    @Column(columnDefinition = "text")
    private String detail;
}
