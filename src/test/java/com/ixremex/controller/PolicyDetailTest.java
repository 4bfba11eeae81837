/*
 * Checks policy details as children of a policy. A detail is created under a fresh policy, its
 * encode is changed and listed by policyId, and then it is batch-deleted together with an unknown
 * id. The second test shows the codes returned when the parent policy or the detail itself doesn't
 * exist.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

public class PolicyDetailTest extends RuleTestBase {

    @Test
    public void detailsOfAPolicyAreCreatedListedModifiedAndDeleted() throws Exception {
        String policy = create(POLICIES, "{'name':'%s'}", unique("pol"));
        String id = create(DETAILS, "{'policyId':'%s','encode':'UTF-8'}", policy);
        send(put(DETAILS + "/" + id), "{'policyId':'%s','encode':'GBK'}", policy)
                .andExpect(jsonPath("$.encode", is("GBK")));
        mvc.perform(get(DETAILS).param("policyId", policy)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].id", is(id))).andExpect(jsonPath("$.data[0].encode", is("GBK")));
        // A batch action without ids is a 400.
        send(post(DETAILS + "/batchaction"), "{'method':'delete'}").andExpect(status().isBadRequest());
        // Delete answers per id: 成功 for the detail and 对象不存在 for the unknown id.
        delete(DETAILS, id, "missing").andExpect(jsonPath("$['" + id + "']", is("成功")))
                .andExpect(jsonPath("$.missing", is("对象不存在")));
        mvc.perform(get(DETAILS).param("policyId", policy)).andExpect(jsonPath("$.total", is(0)));
    }

    @Test
    public void aDetailNeedsAnExistingPolicyAndDetail() throws Exception {
        // Both cases are 404, but an unknown policy on create gives 145001, while an unknown
        // detail on update gives 110000.
        send(post(DETAILS), "{'policyId':'missing'}").andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code", is(145001)));
        send(put(DETAILS + "/missing"), "{'policyId':'missing'}").andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code", is(110000)));
    }
}
