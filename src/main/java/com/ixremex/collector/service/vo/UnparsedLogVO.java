/*
 * Read-only pair created through the all-args constructor, with time first and text second.
 */
package com.ixremex.collector.service.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 一条未解析日志: 采集时间 (毫秒数) 与内容.
 */
@Getter
@AllArgsConstructor
public class UnparsedLogVO {

    private String collectTime;

    private String unparsedLog;
}
