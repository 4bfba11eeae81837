/*
 * Exercises parse rules through the shared rule helpers: create, modify, list and quick search;
 * usage tracking that blocks deletion; and the sample parser, whose highlighted parts become the
 * capture groups of a generated regex. create returns the new id, which later paths and bodies
 * use.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ParseRuleTest extends RuleTestBase {

    @Test
    public void createGetModifyListAndQuickSearch() throws Exception {
        String name = unique("pr");
        String log = unique("log");
        String id = create(PARSE, "{'name':'%s','ruleType':2,'subType':'kv','destlogId':'%s'}", name, log);
        // A second rule whose name extends the first, so a search by name matches both.
        String other = create(PARSE, "{'name':'%sx','ruleType':1}", name);
        send(put(PARSE + "/" + id), "{'name':'%s','ruleType':2,'subType':'kv','destlogId':'%s','content':'c'}", name,
                log).andExpect(jsonPath("$.content", is("c")));
        mvc.perform(get(PARSE + "/" + id)).andExpect(jsonPath("$.content", is("c")));
        // searchKey alone matches both rules, and adding ruleType 2 with subType kv narrows the
        // result to the first.
        mvc.perform(get(PARSE).param("searchKey", name)).andExpect(jsonPath("$.total", is(2)));
        mvc.perform(get(PARSE).param("searchKey", name).param("ruleType", "2").param("subType", "kv"))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].id", is(id)));
        mvc.perform(get(PARSE + "/quicksearch").param("ruleName", name).param("destlogId", log))
                .andExpect(jsonPath("$.total", is(1)));
        // containsNoDestlog=true also brings in the rule without a destlogId, which raises the
        // count from 1 to 2.
        mvc.perform(get(PARSE + "/quicksearch").param("ruleName", name).param("destlogId", log)
                .param("containsNoDestlog", "true")).andExpect(jsonPath("$.total", is(2)));
        // Renaming other to the first rule's name is a conflict, and an unknown id is a 404.
        send(put(PARSE + "/" + other), "{'name':'%s'}", name).andExpect(status().isConflict());
        send(put(PARSE + "/missing"), "{'name':'%s'}", unique("pr")).andExpect(status().isNotFound());
    }

    @Test
    public void aRuleInUseIsListedAndKept() throws Exception {
        String id = create(PARSE, "{'name':'%s'}", unique("pr"));
        String policyName = unique("pol");
        String policy = create(POLICIES, "{'name':'%s'}", policyName);
        String detail = create(DETAILS, "{'policyId':'%s','parseRuleId':'%s'}", policy, id);
        String group = create(GROUP, "{'name':'%s','parseRuleId':'%s'}", unique("gr"), id);
        // One policy detail and one group use the rule, so there are two usages. objType=policy
        // keeps only the detail, named by its policy.
        mvc.perform(get(PARSE + "/used").param("parseRuleId", id)).andExpect(jsonPath("$.total", is(2)));
        mvc.perform(get(PARSE + "/used").param("parseRuleId", id).param("objType", "policy"))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].objName", is(policyName)));
        // Batch delete answers per id: the used rule is kept with a refusal message, and the
        // unknown id gets 对象不存在.
        delete(PARSE, id, "missing").andExpect(jsonPath("$['" + id + "']", is("规则已被使用，不能删除")))
                .andExpect(jsonPath("$.missing", is("对象不存在")));
        // Removing both users first lets the same delete succeed.
        delete(DETAILS, detail);
        delete(GROUP, group);
        delete(PARSE, id).andExpect(jsonPath("$['" + id + "']", is("成功")));
    }

    @Test
    public void parsedPartsBecomeTheGroupsOfTheGeneratedRegex() throws Exception {
        String sample = "2024-05-01 10:00:00 host sshd[812]: user=bob from 10.1.2.3";
        String parsed = send(post(PARSE + "/parse"), "{'samples':['%s']}", sample).andReturn().getResponse()
                .getContentAsString();
        // The parser must highlight four parts of the sample, the same four that assertGroups
        // checks below.
        List<Integer> starts = JsonPath.read(parsed, "$.result[0].highLights[*].start");
        assertEquals(4, starts.size());
        // The first parse result is sent back whole, with its double quotes swapped to single so
        // send can turn them back.
        String item = new ObjectMapper().writeValueAsString(JsonPath.read(parsed, "$.result[0]"));
        String regex = JsonPath.read(send(post(PARSE + "/genregex"), item.replace('"', '\'')).andReturn()
                .getResponse().getContentAsString(), "$.regex");
        assertGroups(regex, sample, "2024-05-01 10:00:00", "812", "bob", "10.1.2.3");
        // A second line with different field lengths must match too, so the groups are not fixed
        // to the sample's lengths.
        assertGroups(regex, "2025-12-31 23:59:59 host sshd[7]: user=alice from 192.168.0.10", "2025-12-31 23:59:59",
                "7", "alice", "192.168.0.10");
        // ambiguous parts fall back to the sample's own lengths
        regex = JsonPath.read(send(post(PARSE + "/genregex"),
                "{'sample':'12345','highLights':[{'start':0,'end':2},{'start':2,'end':5}]}").andReturn().getResponse()
                .getContentAsString(), "$.regex");
        // The two highlights are adjacent digit runs, and the groups split 12345 at the highlight
        // boundary into 12 and 345.
        assertGroups(regex, "12345", "12", "345");
        // A highlight ending at 9 on a three-character sample is a 400.
        send(post(PARSE + "/genregex"), "{'sample':'abc','highLights':[{'start':1,'end':9}]}")
                .andExpect(status().isBadRequest());
    }

    /**
     * The whole text must match, and groups are compared in order from group 1. Any extra groups
     * in the regex are not checked.
     */
    private static void assertGroups(String regex, String text, String... groups) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex, matcher.matches());
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], matcher.group(i + 1));
        }
    }
}
