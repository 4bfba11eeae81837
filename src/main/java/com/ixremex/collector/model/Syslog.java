package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 采集器的Syslog日志源配置.
 */
@Entity
@Table(name = "syslog")
public class Syslog extends LogSource {
}
