/*
 * JPA entity for dest_log_store with a database-assigned id; it refers to its log type by logName,
 * not by DestLog id.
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
 * 日志的存储方式: storeType SE 入ES, DW 入Hive; minSaveDays 为数据清理时其数据的最小保留天数 (空为不限).
 */
@Getter
@Setter
@Entity
@Table(name = "dest_log_store")
public class DestLogStore {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String logName;

    private String storeType;

    /**
     * Integer rather than int so it can be null.
     */
    private Integer minSaveDays;
}
