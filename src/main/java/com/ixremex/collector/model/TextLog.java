package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的文本日志源配置: 采集器主机上目录 path (绝对路径) 中的文件; charset 0 为 UTF-8, 其他为 GB2312; state 为运行状态.
 */
@Getter
@Setter
@Entity
@Table(name = "text_log")
public class TextLog extends LogSource {

    private int state;

    private int collectMode;

    private String path;

    private int charset;
}
