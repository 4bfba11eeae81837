package com.ixremex.collector.service.request;

/**
 * 修改WMI日志源配置.
 */
public class ModifyWmiRequest extends CreateWmiRequest {
}
