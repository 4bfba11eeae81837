/*
 * Exercises the group-rule endpoints through MockMvc. The first test covers create, refusal of a
 * duplicate name, modify, get, the filtered list and quick search. The second ties a rule to a
 * policy detail and checks the in-use listing and the deletion guard. Each test builds its own
 * uniquely named data, so neither depends on the other.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

public class GroupRuleTest extends RuleTestBase {

    @Test
    public void createGetModifyListAndQuickSearch() throws Exception {
        String name = unique("gr");
        String label = unique("l");
        // labelId and destlogId get the same value so that both the list filter by labelId and the
        // quick search by destlogId match exactly this one rule.
        String id = create(GROUP, "{'name':'%s','labelId':'%s','destlogId':'%s'}", name, label, label);
        // A second create with the same name must answer 409.
        send(post(GROUP), "{'name':'%s'}", name).andExpect(status().isConflict());
        send(put(GROUP + "/" + id), "{'name':'%s','labelId':'%s','destlogId':'%s','desc':'d'}", name, label, label)
                .andExpect(jsonPath("$.desc", is("d")));
        mvc.perform(get(GROUP + "/" + id)).andExpect(jsonPath("$.labelId", is(label)));
        mvc.perform(get(GROUP).param("labelId", label)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].id", is(id)));
        mvc.perform(get(GROUP + "/quicksearch").param("destlogId", label)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].name", is(name)));
    }

    @Test
    public void aRuleInUseIsListedAndKept() throws Exception {
        String id = create(GROUP, "{'name':'%s'}", unique("gr"));
        String policy = create(POLICIES, "{'name':'%s'}", unique("pol"));
        String detail = create(DETAILS, "{'policyId':'%s','groupRuleId':'%s'}", policy, id);
        mvc.perform(get(GROUP + "/used").param("groupRuleId", id)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].objId", is(policy)))
                .andExpect(jsonPath("$.data[0].objType", is("policy")));
        // While the detail still references the rule, the per-id delete answer holds a refusal
        // message. Removing the detail first lets the second delete report success.
        delete(GROUP, id).andExpect(jsonPath("$['" + id + "']", is("规则已被使用，不能删除")));
        delete(DETAILS, detail);
        delete(GROUP, id).andExpect(jsonPath("$['" + id + "']", is("成功")));
    }
}
