/*
 * Request body holding one collector's FTP forwarding settings, validated so collectorId is not
 * blank, and convertible to JSON.
 */
package com.ixremex.collector.service.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 采集器的 FTP 日志转发配置.
 */
@Getter
@Setter
public class SetFtpConfig {

    @NotBlank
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

    /**
     * Fastjson builds the object from the Lombok getters, so each field appears under its own
     * name.
     */
    public JSONObject toJson() {
        return (JSONObject) JSON.toJSON(this);
    }
}
