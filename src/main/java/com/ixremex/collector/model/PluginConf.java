/*
 * Per-collector plugin switches and listen ports, keyed by collectorId; every plugin switch
 * defaults to off.
 */
package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的插件开关及监听端口, 每个采集器一条; 未保存过的采集器用这里的默认值.
 */
@Getter
@Setter
@Entity
@Table(name = "plugin_conf")
public class PluginConf {

    @Id
    private String collectorId;

    private boolean ftpOn;

    private boolean netflowOn;

    private boolean wmiOn;

    private boolean dbOn;

    private boolean textOn;

    private boolean snmpTrapOn;

    private boolean syslogOn;

    /**
     * Port defaults are the standard ones: 162 for SNMP traps of both versions and 514 for syslog.
     */
    private int snmpV1Port = 162;

    private int snmpV2Port = 162;

    private int syslogPort = 514;
}
