/*
 * JPA entity for one collector row; tabType and unparsedLog are transient, so they are never
 * stored, and CollectorServiceImpl fills unparsedLog on each read that needs it.
 */
package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器. type: 0 日志, 1 流量, 2 其他; state: 1 在线, 0 离线; enable: 1 启用, 0 停用.
 * issueUnfinished: 配置下发失败后尚未完成的下发次数, 下发成功时清零.
 */
@Getter
@Setter
@Entity
@Table(name = "collector")
public class Collector {

    @Id
    private String id;

    private String name;

    private int type;

    private String ip;

    private String sn;

    private int state;

    /**
     * New collectors start enabled.
     */
    private int enable = 1;

    private long issueUnfinished;

    @Transient
    private String tabType;

    /** 各日志源配置的未解析日志数之和. */
    @Transient
    private long unparsedLog;

    @Override
    public String toString() {
        // Used in the save log line; sn, enable and issueUnfinished are left out.
        return "Collector[id=" + id + ", name=" + name + ", type=" + type + ", ip=" + ip + ", state=" + state + "]";
    }
}
