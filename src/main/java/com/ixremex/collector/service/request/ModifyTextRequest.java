package com.ixremex.collector.service.request;

/**
 * 修改文本日志源配置.
 */
public class ModifyTextRequest extends CreateTextRequest {
}
