package com.ixremex.collector.service.request;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 连通性测试: 采集器按 type (如 ftp) 测试到 params (ip, port, username, password) 所指目标的连通.
 */
@Getter
@Setter
public class ConnexityTestRequest {

    @NotBlank
    private String collectorId;

    private String type;

    private Map<String, Object> params;
}
