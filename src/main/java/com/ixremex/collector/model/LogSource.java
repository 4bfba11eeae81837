package com.ixremex.collector.model;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的日志源配置, 六类共有的部分. enable: 1 启用, 0 停用; allStore: 1 全量存储, 0 否.
 * unparsedLog (未解析日志数) 与 latestLogTime (最近一条未解析日志的采集时间, 毫秒数) 不存储, 由查询它的服务填入.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class LogSource {

    @Id
    private String id;

    private String collectorId;

    private String ip;

    private int enable = 1;

    @Column(columnDefinition = "int4 default 0")
    private int allStore;

    @Transient
    private int unparsedLog;

    @Transient
    private String latestLogTime;
}
