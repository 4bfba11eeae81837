/*
 * Read-only view of one object that uses a policy, built through the three-argument constructor in
 * field order.
 */
package com.ixremex.dataprocess.service.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 使用数据处理策略的对象: id, 名称及类型.
 */
@Getter
@AllArgsConstructor
public class PolicyUsedVO {

    private String objId;

    private String objName;

    private String objType;
}
