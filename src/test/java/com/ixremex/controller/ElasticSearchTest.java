/*
 * Exercises the Elasticsearch settings endpoints through MockMvc and checks their effect by
 * reading the cluster on port 9200 directly over HTTP. One test covers the stored cluster node
 * count and the minimum master node setting written alongside it. The other covers template search
 * and paging, and changing a template's shard and replica counts.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.ixremex.WebTestBase;
import com.ixremex.common.utils.HttpRequest;

import org.junit.Test;
import org.springframework.http.MediaType;

/** ElasticSearchController over the Elasticsearch stand-in (9200). */
public class ElasticSearchTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/es";
    /**
     * Direct calls to this address bypass the controller, both to seed templates and to read back
     * what the controller wrote.
     */
    private static final String ES = "http://127.0.0.1:9200/";

    @Test
    public void nodeNumsAreStoredAndSetMinimumMasterNodes() throws Exception {
        // Removing the stored row first makes the GET report its default of 1, whatever an earlier
        // run left behind.
        jdbc.update("delete from system_config where name = 'es_cluster_node_nums'");
        mvc.perform(get(URL + "/nodenums")).andExpect(jsonPath("$.clusterNodeNums", is(1)));
        mvc.perform(post(URL + "/nodenums").contentType(MediaType.APPLICATION_JSON).content("{\"clusterNodeNums\":3}"))
                .andExpect(jsonPath("$.clusterNodeNums", is(3)));
        mvc.perform(get(URL + "/nodenums")).andExpect(jsonPath("$.clusterNodeNums", is(3)));
        // Posting 3 nodes also puts discovery.zen.minimum_master_nodes = 2 into the cluster's
        // persistent settings; flat_settings makes the dotted key a single field.
        assertEquals("2", JSON.parseObject(HttpRequest.doGet(ES + "_cluster/settings?flat_settings=true"))
                .getJSONObject("persistent").get("discovery.zen.minimum_master_nodes"));
        // A node count of 0 is refused with 400 and code 140003.
        mvc.perform(post(URL + "/nodenums").contentType(MediaType.APPLICATION_JSON).content("{\"clusterNodeNums\":0}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code", is(140003)));
    }

    @Test
    public void templatesAreListedAndTheirSettingsChanged() throws Exception {
        // The nanoTime prefix sets these templates apart from others on the cluster, and searchKey
        // matches on it.
        String t = "tpl" + System.nanoTime();
        // The .b template is created first, then .a; page 2 of size 1 is expected to be .b,
        // carrying its 5 shards.
        for (String name : new String[] {t + ".b", t + ".a"}) {
            HttpRequest.doPut(ES + "_template/" + name, "{\"index_patterns\":[\"" + name + "-*\"],\"settings\":{\"number_of_shards\":5},"
                    + "\"mappings\":{\"properties\":{\"msg\":{\"type\":\"text\"}}}}");
        }
        mvc.perform(get(URL + "/templates").param("searchKey", t).param("page", "2").param("pageSize", "1"))
                .andExpect(jsonPath("$.total", is(2))).andExpect(jsonPath("$.data[0].templateName", is(t + ".b")))
                .andExpect(jsonPath("$.data[0].numberOfShards", is(5)));
        // Page 0 is refused with 400.
        mvc.perform(get(URL + "/templates").param("page", "0")).andExpect(status().isBadRequest());
        mvc.perform(put(URL + "/templates/" + t + ".a").contentType(MediaType.APPLICATION_JSON)
                .content("{\"numberOfShards\":2,\"numberOfReplicas\":0}"))
                .andExpect(jsonPath("$.numberOfShards", is(2))).andExpect(jsonPath("$.templateName", is(t + ".a")));
        // Read straight from Elasticsearch, the shard count is now 2 and the msg mapping is still
        // present, so changing settings keeps the mappings.
        String kept = HttpRequest.doGet(ES + "_template/" + t + ".a");
        assertEquals("2", JSON.parseObject(kept).getJSONObject(t + ".a").getJSONObject("settings").getJSONObject("index").get("number_of_shards"));
        assertEquals(true, kept.contains("\"msg\""));
        // Zero shards is refused with 400, and a template name that does not exist gets 404.
        mvc.perform(put(URL + "/templates/" + t + ".a").contentType(MediaType.APPLICATION_JSON).content("{\"numberOfShards\":0}"))
                .andExpect(status().isBadRequest());
        mvc.perform(put(URL + "/templates/no" + t).contentType(MediaType.APPLICATION_JSON)
                .content("{\"numberOfShards\":1,\"numberOfReplicas\":0}")).andExpect(status().isNotFound());
    }
}
