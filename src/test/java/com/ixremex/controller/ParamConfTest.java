/*
 * Sets a parameter by key, changes its value by id and lists it. The two successful changes must
 * write two event_log rows with module 参数管理 and result 成功, and the refused change must write none.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.ixremex.WebTestBase;

import org.junit.Test;
import org.springframework.http.MediaType;

public class ParamConfTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/paramConf";

    private int events(String marker) {
        // Counts successful 参数管理 events whose detail contains marker, bound as the LIKE pattern
        // %marker%. The unique key keeps other runs' events out of the count.
        return jdbc.queryForObject("select count(*) from event_log where module = '参数管理' and result = '成功' and detail like ?",
                Integer.class, "%" + marker + "%");
    }

    @Test
    public void paramsAreSetByKeyModifiedByIdAndListed() throws Exception {
        String key = "p" + System.nanoTime();
        String answer = mvc.perform(put(URL + "/updateByParamKey").contentType(MediaType.APPLICATION_JSON)
                .content("{\"paramKey\":\"" + key + "\",\"paramValue\":\"1\"}"))
                .andExpect(jsonPath("$.paramValue", is("1"))).andReturn().getResponse().getContentAsString();
        // The id assigned on insert is read from the response and addresses the modify call.
        long id = JSON.parseObject(answer).getLongValue("id");
        mvc.perform(put(URL + "/modify").contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + ",\"paramValue\":\"" + key + "v\"}"))
                .andExpect(jsonPath("$.paramKey", is(key)));
        mvc.perform(get(URL + "/list")).andExpect(jsonPath("$[*].paramValue", hasItem(key + "v")));
        // The two events are the set by key and the modify; listing adds none.
        assertEquals(2, events(key));
        // id -1 matches no row, so the answer is 404. The check below searches every module and
        // result for the keyx value to show that nothing was logged.
        mvc.perform(put(URL + "/modify").contentType(MediaType.APPLICATION_JSON).content("{\"id\":-1,\"paramValue\":\"" + key + "x\"}"))
                .andExpect(status().isNotFound());
        assertEquals(0, jdbc.queryForObject("select count(*) from event_log where detail like ?", Integer.class, "%" + key + "x%").intValue());
    }
}
