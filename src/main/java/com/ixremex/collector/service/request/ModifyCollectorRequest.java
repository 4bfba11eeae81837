/*
 * Request body for renaming a collector; the name must not be blank.
 */
package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 修改采集器的名称及 ip (为空时不变).
 */
@Getter
@Setter
@ToString
public class ModifyCollectorRequest {

    /**
     * Identifies the collector to change.
     */
    private String id;

    @NotBlank
    private String name;

    private String ip;

    private String tabType;
}
