/*
 * Request body for a text log source, adding mode, directory and charset.
 */
package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 新增文本日志源配置, 字段同 TextLog.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateTextRequest extends LogSourceRequest {

    /**
     * FTP 0, SFTP 1, local collection 2.
     */
    private int collectMode;

    @NotBlank
    private String path;

    private int charset;
}
