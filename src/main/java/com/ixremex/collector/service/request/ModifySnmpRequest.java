package com.ixremex.collector.service.request;

/**
 * 修改SNMP Trap日志源配置.
 */
public class ModifySnmpRequest extends CreateSnmpRequest {
}
