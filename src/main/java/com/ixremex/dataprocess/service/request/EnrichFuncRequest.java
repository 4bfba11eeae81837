/*
 * Request and response shape for dynamic enrich functions. Name and alias are required and capped
 * at 32 characters, content is required, and funcId, description and input are optional.
 */
package com.ixremex.dataprocess.service.request;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 新建, 修改或校验动态富化函数 (见 EnrichFunction), 也是查得的函数. input 为校验时传给函数的值, 不保存.
 */
@Getter
@Setter
@ToString
public class EnrichFuncRequest {

    private String funcId;

    @NotBlank
    @Size(max = 32)
    private String funcName;

    @NotBlank
    @Size(max = 32)
    private String funcAlias;

    private String description;

    @NotBlank
    private String content;

    private String input;
}
