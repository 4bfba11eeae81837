package com.ixremex.collector.service.request;

/**
 * 新增Netflow日志源配置.
 */
public class CreateNetflowRequest extends LogSourceRequest {
}
