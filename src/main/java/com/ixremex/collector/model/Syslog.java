package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的Syslog日志源配置. enable: 1 启用, 0 停用.
 */
@Getter
@Setter
@Entity
@Table(name = "syslog")
public class Syslog {

    @Id
    private String id;

    private String collectorId;

    private int enable;

    /** 未解析日志数, 由查询它的服务填入. */
    @Transient
    private int unparsedLog;
}
