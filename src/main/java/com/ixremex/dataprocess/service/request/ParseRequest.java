/*
 * Request wrapping log samples; Bean Validation rejects a null or empty list.
 */
package com.ixremex.dataprocess.service.request;

import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 待解析的日志样本.
 */
@Getter
@Setter
@ToString
public class ParseRequest {

    @NotEmpty
    private List<String> samples;
}
