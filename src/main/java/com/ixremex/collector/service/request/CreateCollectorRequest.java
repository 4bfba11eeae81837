/*
 * Request body for adding a collector; only ip is validated as non-blank.
 */
package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 新增采集器; type 0 为采集器自行注册 (带上它的 sn), 其他由页面新增.
 */
@Getter
@Setter
@ToString
public class CreateCollectorRequest {

    private int type;

    private String name;

    @NotBlank
    private String ip;

    /**
     * Serial number sent by a self-registering collector.
     */
    private String sn;

    private String tabType;
}
