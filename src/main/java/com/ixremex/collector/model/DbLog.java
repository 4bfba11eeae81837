package com.ixremex.collector.model;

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
}
