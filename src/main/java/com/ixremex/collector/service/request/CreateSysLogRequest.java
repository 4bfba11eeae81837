package com.ixremex.collector.service.request;

/**
 * 新增Syslog日志源配置.
 */
public class CreateSysLogRequest extends LogSourceRequest {
}
