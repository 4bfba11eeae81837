package com.ixremex.collector.service.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器所用的一个数据处理策略: 策略 id, 启用状态, 名称与描述, 未解析日志数与最近一条的采集时间 (毫秒数, 没有时为 null).
 */
@Getter
@Setter
public class DataPolicyVO {

    private String id;

    private int enable;

    private String policyName;

    private String description;

    private int unparsedLog;

    private Long latestLogTime;
}
