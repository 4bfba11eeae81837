/*
 * Database log source entity that adds database type, name, version, data type and an optional SQL
 * text to the shared LogSource columns.
 */
package com.ixremex.collector.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的数据库日志源配置; state 为运行状态.
 */
@Getter
@Setter
@Entity
@Table(name = "db_log")
public class DbLog extends LogSource {

    private int state;

    private int dbType;

    private String dbName;

    private int dataType;

    /**
     * The column definition applies only when the schema is generated, giving the column a
     * database default of 0.
     */
    @Column(columnDefinition = "int4 default 0")
    private int dbVersion;

    /** 数据类型为 1 时采集所用的 SQL. */
    @Column(columnDefinition = "text")
    private String sql;
}
