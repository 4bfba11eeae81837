/*
 * Mutable holder of a long total plus a long count for each field type name.
 */
package com.ixremex.dataprocess.service.request;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 字段统计: 总数及每种字段类型的个数.
 */
@Getter
@Setter
public class DataFieldStats {

    private long total;

    private Map<String, Long> fieldTypes;
}
