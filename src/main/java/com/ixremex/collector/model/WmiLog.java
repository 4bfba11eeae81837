/*
 * WMI log source entity that adds run state, OS version and log type; logType gets a database
 * default of 0 when the schema is generated.
 */
package com.ixremex.collector.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的WMI日志源配置; state 为运行状态.
 */
@Getter
@Setter
@Entity
@Table(name = "wmi_log")
public class WmiLog extends LogSource {

    private int state;

    private int osVersion;

    @Column(columnDefinition = "int4 default 0")
    private int logType;
}
