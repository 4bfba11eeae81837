/*
 * Request body for an SNMP Trap log source, adding the community string to the shared fields.
 */
package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 新增SNMP Trap日志源配置, 字段同 SnmpTrapLog.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateSnmpRequest extends LogSourceRequest {

    private String snmpCommunity;
}
