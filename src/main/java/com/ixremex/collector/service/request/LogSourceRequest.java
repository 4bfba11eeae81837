package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 新增或修改日志源配置, 六类共有的部分. 新增时 id 由服务生成; 修改时 id 取自路径, collectorId 不变.
 */
@Getter
@Setter
@ToString
public class LogSourceRequest {

    private String id;

    private String collectorId;

    @NotBlank
    private String ip;
}
