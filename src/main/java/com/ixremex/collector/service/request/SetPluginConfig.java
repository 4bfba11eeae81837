/*
 * Request body with one collector's plugin on/off switches and its SNMP and syslog listening
 * ports.
 */
package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 采集器的插件开关及监听端口.
 */
@Getter
@Setter
public class SetPluginConfig {

    @NotBlank
    private String collectorId;

    private boolean ftpOn;

    private boolean netflowOn;

    private boolean wmiOn;

    private boolean dbOn;

    private boolean textOn;

    private boolean snmpTrapOn;

    private boolean syslogOn;

    /**
     * Listening ports for SNMP v1 and v2 traps and for syslog.
     */
    private int snmpV1Port;

    private int snmpV2Port;

    private int syslogPort;
}
