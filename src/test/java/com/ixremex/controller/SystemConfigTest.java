package com.ixremex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSON;
import com.ixremex.NoahInit;
import com.ixremex.WebTestBase;
import com.ixremex.common.utils.HttpRequest;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

/** SystemConfigController, and NoahInit's start work. */
public class SystemConfigTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/system/config";
    private static final String ES = "http://127.0.0.1:9200/_cluster/settings";

    @Autowired
    private NoahInit noahInit;

    @Test
    public void initPluginRunsTheCommandForLocalCallersOnly() throws Exception {
        // Without the system property, the endpoint answers false.
        mvc.perform(get(URL + "/initplugin")).andExpect(content().string("false"));
        System.setProperty("plugin.import.cmd", "true");
        try {
            mvc.perform(get(URL + "/initplugin")).andExpect(content().string("true"));
            mvc.perform(get(URL + "/initplugin").with(r -> {
                r.setRemoteAddr("10.1.2.3");
                return r;
            })).andExpect(content().string("false"));
        } finally {
            // Clearing in finally keeps the property from leaking into later tests if an
            // expectation fails.
            System.clearProperty("plugin.import.cmd");
        }
        mvc.perform(get(URL + "/clearcollector")).andExpect(content().string("true"));
    }

    private Object esAutoCreateIndex() {
        // flat_settings=true keeps the key as "action.auto_create_index". The result is null when
        // no persistent value is set.
        String settings = new RestTemplate().getForObject(ES + "?flat_settings=true", String.class);
        return JSON.parseObject(settings).getJSONObject("persistent").get("action.auto_create_index");
    }

    @Test
    public void openEsIndexIsAppliedOnce() throws Exception {
        // A null value in the persistent scope removes the setting.
        String reset = "{\"persistent\":{\"action.auto_create_index\":null}}";
        HttpRequest.doPut(ES, reset);
        jdbc.update("delete from system_config where name = 'es_auto_create_index'");
        // With the config row gone, run sets the setting to "true" in Elasticsearch and writes the
        // row.
        noahInit.run(null);
        assertEquals("true", esAutoCreateIndex());
        assertEquals("true", jdbc.queryForObject("select value from system_config where name = 'es_auto_create_index'", String.class));
        // The setting is removed again but the row stays. The second run must leave Elasticsearch
        // untouched, so the setting stays null.
        HttpRequest.doPut(ES, reset);
        noahInit.run(null);
        assertNull(esAutoCreateIndex());
    }
}
