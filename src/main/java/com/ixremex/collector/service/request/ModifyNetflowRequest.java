package com.ixremex.collector.service.request;

/**
 * 修改Netflow日志源配置.
 */
public class ModifyNetflowRequest extends CreateNetflowRequest {
}
