package com.ixremex.collector.service.request;

/**
 * 修改Syslog日志源配置.
 */
public class ModifySysRequest extends CreateSysLogRequest {
}
