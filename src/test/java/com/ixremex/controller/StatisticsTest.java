/*
 * Checks that /statistics/rulecounts matches a direct SQL count for each rule table. One parse
 * rule is created first so that count is at least 1.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.Test;

public class StatisticsTest extends RuleTestBase {

    @Test
    public void ruleCountsCountEachKind() throws Exception {
        create(PARSE, "{'name':'%s'}", unique("pr"));
        mvc.perform(get("/basp/api/v1/statistics/rulecounts"))
                .andExpect(jsonPath("$.policyCount", is(count("policy where policy_type = 0"))))
                .andExpect(jsonPath("$.parseRuleCount", is(count("parse_rule"))))
                .andExpect(jsonPath("$.groupRuleCount", is(count("group_rule"))))
                .andExpect(jsonPath("$.enrichRuleCount", is(count("enrich_rule"))));
    }

    /**
     * The argument is pasted after "from", so it can carry a where clause, as the policy count
     * does.
     */
    private int count(String from) {
        return jdbc.queryForObject("select count(*) from " + from, Integer.class);
    }
}
