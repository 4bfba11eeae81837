/*
 * Covers data process policies: creation with its event_log entry, fetch, modify, filtered
 * listing, paging and sorting, refusals with their codes, and batch delete, which also removes the
 * policy's details.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.Test;

public class PolicyTest extends RuleTestBase {

    @Test
    public void createGetModifyListAndQuickSearch() throws Exception {
        String name = unique("pol");
        String label = unique("l");
        String id = create(POLICIES, "{'name':'%s','pickType':3,'labelId':'%s','policyType':1}", name, label);
        // The newest event_log row is taken to be the one this create wrote.
        Map<String, Object> event = jdbc.queryForMap("select * from event_log order by id desc limit 1");
        assertEquals("add data process policy", event.get("description"));
        assertEquals("成功", event.get("result"));
        // policyType is sent as 1 but read back as 0, both here and after modify.
        mvc.perform(get(POLICIES + "/" + id)).andExpect(jsonPath("$.name", is(name)))
                .andExpect(jsonPath("$.policyType", is(0)));
        send(put(POLICIES + "/" + id), "{'name':'%s','desc':'changed','pickType':3,'labelId':'%s','policyType':1}",
                name, label).andExpect(jsonPath("$.desc", is("changed"))).andExpect(jsonPath("$.policyType", is(0)));
        // An upper-cased searchKey still finds the policy, together with the pickType and label
        // filters.
        mvc.perform(get(POLICIES).param("searchKey", name.toUpperCase()).param("pickType", "3")
                .param("labelId", label)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].desc", is("changed")));
        // pickType 4 excludes the policy, which was created with 3.
        mvc.perform(get(POLICIES).param("searchKey", name).param("pickType", "4")).andExpect(jsonPath("$.total", is(0)));
        mvc.perform(get(POLICIES + "/quicksearch").param("policyName", name))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].id", is(id)));
        // A new policy without details is used nowhere.
        mvc.perform(get(POLICIES + "/used").param("policyId", id)).andExpect(jsonPath("$.total", is(0)));
    }

    @Test
    public void listPagesAndSortsWithinTheFilter() throws Exception {
        String label = unique("l");
        // Names are the label with a b or an a in front, and the label filter keeps only these
        // two.
        create(POLICIES, "{'name':'b%s','labelId':'%s'}", label, label);
        create(POLICIES, "{'name':'a%s','labelId':'%s'}", label, label);
        // Sorted by name descending, the order is b then a, so page 2 of size 1 holds a while
        // total still counts both.
        mvc.perform(get(POLICIES).param("labelId", label).param("orderColumn", "name").param("order", "DESC")
                .param("page", "2").param("size", "1")).andExpect(jsonPath("$.total", is(2)))
                .andExpect(jsonPath("$.data[0].name", is("a" + label)));
        // page 0 is the first page, sorted by name by default
        mvc.perform(get(POLICIES).param("labelId", label).param("page", "0").param("size", "1"))
                .andExpect(jsonPath("$.data[0].name", is("a" + label)));
    }

    @Test
    public void conflictsMissingPoliciesAndInvalidBodiesAreRefused() throws Exception {
        String name = unique("pol");
        create(POLICIES, "{'name':'%s'}", name);
        // A duplicate name is a 409 with 140153.
        send(post(POLICIES), "{'name':'%s'}", name).andExpect(status().isConflict())
                .andExpect(jsonPath("$.code", is(140153)));
        // Updating an unknown id is a 404 with 145001.
        send(put(POLICIES + "/missing"), "{'name':'%s'}", unique("pol")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code", is(145001)));
        // A body without a name is a 400 with 110001.
        send(post(POLICIES), "{'desc':'no name'}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code", is(110001)));
        // An unknown method is a 405 with 110005, and a delete without ids is a 400 with 110001.
        send(post(POLICIES + "/batchaction"), "{'method':'remove','ids':['x']}")
                .andExpect(status().isMethodNotAllowed()).andExpect(jsonPath("$.code", is(110005)));
        send(post(POLICIES + "/batchaction"), "{'method':'delete'}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code", is(110001)));
    }

    @Test
    public void batchDeleteTakesTheDetailsAlongAndNamesMissingIds() throws Exception {
        String id = create(POLICIES, "{'name':'%s'}", unique("pol"));
        create(DETAILS, "{'policyId':'%s','encode':'UTF-8'}", id);
        // Deleting the policy answers 成功 for it and 策略不存在 for the unknown id. The count below
        // shows that its detail is gone too.
        delete(POLICIES, id, "missing").andExpect(jsonPath("$['" + id + "']", is("成功")))
                .andExpect(jsonPath("$.missing", is("策略不存在")));
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from policy_detail where policy_id = ?",
                Integer.class, id));
    }
}
