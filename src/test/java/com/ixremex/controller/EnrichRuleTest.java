/*
 * Checks create, read, update, list and quick search for enrichment rules, and that a rule a group
 * rule refers to cannot be deleted until that group is gone.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

public class EnrichRuleTest extends RuleTestBase {

    @Test
    public void createGetModifyListAndQuickSearch() throws Exception {
        String name = unique("er");
        String log = unique("log");
        String id = create(ENRICH, "{'name':'%s','destlogId':'%s','content':'a'}", name, log);
        // A second rule with the same name gets 409.
        send(post(ENRICH), "{'name':'%s'}", name).andExpect(status().isConflict());
        send(put(ENRICH + "/" + id), "{'name':'%s','destlogId':'%s','content':'b'}", name, log)
                .andExpect(jsonPath("$.content", is("b")));
        mvc.perform(get(ENRICH + "/" + id)).andExpect(jsonPath("$.destlogId", is(log)));
        mvc.perform(get(ENRICH).param("searchKey", name)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].content", is("b")));
        // quicksearch filters on destlogId and rule name together.
        mvc.perform(get(ENRICH + "/quicksearch").param("destlogId", log).param("ruleName", name))
                .andExpect(jsonPath("$.data[0].id", is(id)));
    }

    @Test
    public void aRuleInUseIsListedAndKept() throws Exception {
        String id = create(ENRICH, "{'name':'%s'}", unique("er"));
        String groupName = unique("gr");
        String group = create(GROUP, "{'name':'%s','enrichRuleId':'%s'}", groupName, id);
        // used lists the group rule that names this rule, with objType grouprule; searchKey
        // narrows the list to that group.
        mvc.perform(get(ENRICH + "/used").param("enrichRuleId", id).param("searchKey", groupName))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].objType", is("grouprule")));
        // Delete answers with a message keyed by the rule id: one text while the group rule holds
        // the rule, another once the group is deleted.
        delete(ENRICH, id).andExpect(jsonPath("$['" + id + "']", is("规则已被使用，不能删除")));
        delete(GROUP, group);
        delete(ENRICH, id).andExpect(jsonPath("$['" + id + "']", is("成功")));
    }
}
