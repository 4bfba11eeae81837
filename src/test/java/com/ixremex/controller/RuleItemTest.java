/*
 * Checks that the labels endpoint lists every rule_item row. The test inserts one row with a fresh
 * id, counts the whole table, then expects the response's total to equal that count and the new
 * row to appear once with its name.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ixremex.WebTestBase;

import org.junit.Test;

public class RuleItemTest extends WebTestBase {

    @Test
    public void labelsAreAllRuleItems() throws Exception {
        // The nanoTime suffix gives each run a different id, so the insert does not collide with
        // rows that earlier runs left behind.
        String id = "label" + System.nanoTime();
        jdbc.update("insert into rule_item (id, name) values (?, ?)", id, "网络设备");
        int count = jdbc.queryForObject("select count(*) from rule_item", Integer.class);
        // The count is read after the insert, so it covers the new row and any rows already in the
        // table. The filter selects rows by id, and contains expects exactly one matching name.
        mvc.perform(get("/basp/api/v1/labels")).andExpect(jsonPath("$.total", is(count)))
                .andExpect(jsonPath("$.data[?(@.id == '" + id + "')].name", contains("网络设备")));
    }
}
