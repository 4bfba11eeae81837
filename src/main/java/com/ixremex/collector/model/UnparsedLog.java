package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 处理端未能解析的一条日志, 由处理端写入: source 为日志源配置的 id 或数据处理策略的名称,
 * collectTime 为采集时间 (毫秒数), content 为原始字节 (按查询时给出的字符集解码).
 */
@Getter
@Setter
@Entity
@Table(name = "unparsed_log")
public class UnparsedLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String source;

    private long collectTime;

    private byte[] content;
}
