/*
 * Read-only snapshot of four counts. Its sole constructor takes them in the order policy, parse,
 * group, enrich.
 */
package com.ixremex.dataprocess.service.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * 各类规则的数量.
 */
@Getter
@AllArgsConstructor
@ToString
public class RuleCount {

    private long policyCount;

    private long parseRuleCount;

    private long groupRuleCount;

    private long enrichRuleCount;
}
