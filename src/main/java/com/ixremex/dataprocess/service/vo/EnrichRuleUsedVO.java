/*
 * Read-only view of one object that uses an enrich rule, built through the three-argument
 * constructor in field order.
 */
package com.ixremex.dataprocess.service.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 使用富化规则的对象: id, 名称及类型.
 */
@Getter
@AllArgsConstructor
public class EnrichRuleUsedVO {

    private String objId;

    private String objName;

    private String objType;
}
