package com.ixremex.collector.service.request;

/**
 * 修改数据库日志源配置.
 */
public class ModifyDbRequest extends CreateDbRequest {
}
