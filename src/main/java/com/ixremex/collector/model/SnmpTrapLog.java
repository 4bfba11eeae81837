/*
 * SNMP Trap log source entity that adds a run state and the SNMP community string to the shared
 * LogSource columns.
 */
package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的SNMP Trap日志源配置; state 为运行状态.
 */
@Getter
@Setter
@Entity
@Table(name = "snmp_trap_log")
public class SnmpTrapLog extends LogSource {

    private int state;

    private String snmpCommunity;
}
