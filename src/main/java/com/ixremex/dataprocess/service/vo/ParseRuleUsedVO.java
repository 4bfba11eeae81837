/*
 * Read-only view of one object that uses a parse rule, built through the three-argument
 * constructor in field order.
 */
package com.ixremex.dataprocess.service.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 使用解析规则的对象: id, 名称及类型.
 */
@Getter
@AllArgsConstructor
public class ParseRuleUsedVO {

    private String objId;

    private String objName;

    private String objType;
}
