/*
 * Request body for a database log source, adding engine, database and query fields to
 * LogSourceRequest.
 */
package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 新增数据库日志源配置, 字段同 DbLog.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateDbRequest extends LogSourceRequest {

    private int dbType;

    @NotBlank
    private String dbName;

    private int dataType;

    private int dbVersion;

    /**
     * Compared by findDataSourceId only when dataType is 1.
     */
    private String sql;
}
