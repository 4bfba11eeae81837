/*
 * A highlight with start 3 and end 7 covers sample.substring(3, 7), which is four characters.
 * highLights has no constraint and may be null.
 */
package com.ixremex.dataprocess.service.request;

import java.util.List;

import org.hibernate.validator.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 日志样本及其中标出的字段 (起止位置, end 不含), 生成正则时每个字段成为一个捕获组.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GenRegexRequest {

    @NotBlank
    private String sample;

    private List<HighLight> highLights;

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class HighLight {

        private int start;

        private int end;
    }
}
