package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 采集器的Netflow日志源配置.
 */
@Entity
@Table(name = "netflow")
public class Netflow extends LogSource {
}
