/*
 * Request body for a WMI log source, adding operating system version and log type codes.
 */
package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 新增WMI日志源配置, 字段同 WmiLog.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateWmiRequest extends LogSourceRequest {

    private int osVersion;

    private int logType;
}
