/*
 * Checks that both safe_log_col list endpoints page from zero and sort by id. The expected page is
 * read straight from the table with the same limit and offset, then compared with the first
 * element each endpoint returns.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ixremex.WebTestBase;

import java.util.List;

import org.junit.Test;

public class SafeLogColTest extends WebTestBase {

    @Test
    public void pagesStartAtZeroAndAreSortedById() throws Exception {
        for (String name : new String[] {"src_ip", "dst_ip", "event_time"}) {
            // Three rows guarantee at least three in the table, so a second page of size 2 (offset
            // 2) is never empty.
            jdbc.update("insert into safe_log_col (name, alias) values (?, ?)", name, name);
        }
        List<Long> ids = jdbc.queryForList("select id from safe_log_col order by id limit 2 offset 2", Long.class);
        int total = jdbc.queryForObject("select count(*) from safe_log_col", Integer.class);
        // /sdc/safelog-cols returns a bare array of the page. /sdc/safelog-cols1 returns a page
        // object whose totalElements must equal the whole table's count.
        mvc.perform(get("/sdc/safelog-cols").param("page", "1").param("size", "2"))
                .andExpect(jsonPath("$[0].id", is(ids.get(0).intValue())))
                .andExpect(jsonPath("$.length()", is(ids.size())));
        mvc.perform(get("/sdc/safelog-cols1").param("page", "1").param("size", "2"))
                .andExpect(jsonPath("$.totalElements", is(total)))
                .andExpect(jsonPath("$.content[0].id", is(ids.get(0).intValue())));
    }
}
