/*
 * FTP forwarding settings for one collector; collectorId is the key, so saving settings for a
 * collector that already has them overwrites its row instead of adding one.
 */
package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器的 FTP 日志转发配置, 每个采集器一条.
 */
@Getter
@Setter
@Entity
@Table(name = "ftp_conf")
public class FtpConf {

    @Id
    private String collectorId;

    private String ip;

    private int port;

    private String username;

    private String password;

    private String dir;

    private boolean recursion;

    private String matchMode;

    private int collectMode;

    private int storedLogNums;

    private int timeout;
}
