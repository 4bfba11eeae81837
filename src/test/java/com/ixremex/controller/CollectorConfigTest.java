/*
 * Drives the per-collector settings endpoints through MockMvc against collectors made with
 * CollectorTest.add, with a System.nanoTime suffix so repeated runs do not collide on sn or ip.
 * The config-issue test pairs the issue endpoint with the unfinished counter. A push to an
 * unreachable address fails and leaves one pending issue. Moving the collector's ip to the local
 * listener on port 18600 lets the next push succeed and clears the count. The FTP and plugin tests
 * read defaults, store new values, read them back and check that an unknown collector id is
 * refused.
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

import java.util.Map;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/** Per-collector settings: config issue, FTP and plugin settings. */
public class CollectorConfigTest extends WebTestBase {

    /**
     * Base path shared by the configIssue, ftp and plugin endpoints; the collector resource itself
     * lives under /collectors on the same prefix.
     */
    private static final String URL = "/basp/api/v1";

    /**
     * Plugin settings template whose one format argument is the collector id; syslogPort 1514
     * differs from the 514 that getPluginConfig reports by default, so stored values can be told
     * from defaults.
     */
    private static final String PLUGIN = "{\"collectorId\":\"%s\",\"ftpOn\":true,\"syslogOn\":true,\"snmpV1Port\":162,"
            + "\"snmpV2Port\":162,\"syslogPort\":1514}";

    @Test
    public void configIssueReachesTheCollectorAtItsIp() throws Exception {
        // nothing listens on 127.0.0.2, the collector stand-in on 127.0.0.1
        String id = CollectorTest.add(mvc, 0, "issue", "127.0.0.2", "issue" + System.nanoTime());
        // Stores plugin settings first, so that the config pushed later carries syslogPort 1514,
        // which the last check reads back from the listener.
        mvc.perform(post(URL + "/postPluginConfig").contentType(MediaType.APPLICATION_JSON).content(String.format(PLUGIN, id)));
        // While the collector's ip is unreachable the push fails with 400 and code 123001, and the
        // failed issue then counts as one unfinished.
        mvc.perform(get(URL + "/configIssue").param("collectorId", id)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code", is(123001)));
        mvc.perform(get(URL + "/configIssueUnfinished").param("collectorId", id)).andExpect(jsonPath("$.unfinished", is(1)));
        mvc.perform(put(URL + "/collectors/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"issue\",\"ip\":\"127.0.0.1\"}"));
        mvc.perform(get(URL + "/configIssue").param("collectorId", id)).andExpect(jsonPath("$.message", is("success")));
        // A successful push brings the unfinished count back to 0.
        mvc.perform(get(URL + "/configIssueUnfinished").param("collectorId", id)).andExpect(jsonPath("$.unfinished", is(0)));
        // Fetches from the listener what it received for this collector id, proving that the push
        // carried the plugin block.
        String pushed = new RestTemplate().getForObject("http://127.0.0.1:18600/config/" + id, String.class);
        assertEquals(1514, JSON.parseObject(pushed).getJSONObject("plugin").getIntValue("syslogPort"));
        // An unknown collector id yields the same code 123001 as a failed push.
        mvc.perform(get(URL + "/configIssue").param("collectorId", "none")).andExpect(jsonPath("$.code", is(123001)));
    }

    @Test
    public void ftpConfigDefaultsUntilStored() throws Exception {
        // Type 1 collector with an empty sn; the unique suffix goes into the ip instead.
        String id = CollectorTest.add(mvc, 1, "ftp", "ftp" + System.nanoTime(), "");
        // Before any postConfig the endpoint answers with defaults: port 21, an empty dir and the
        // requested collectorId.
        mvc.perform(get(URL + "/ftp/getConfig").param("collectorId", id)).andExpect(jsonPath("$.port", is(21)))
                .andExpect(jsonPath("$.collectorId", is(id))).andExpect(jsonPath("$.dir", is("")));
        String conf = "{\"collectorId\":\"%s\",\"ip\":\"127.0.0.1\",\"port\":2121,\"dir\":\"/logs\",\"recursion\":true}";
        mvc.perform(post(URL + "/ftp/postConfig").contentType(MediaType.APPLICATION_JSON).content(String.format(conf, id)))
                .andExpect(jsonPath("$.port", is(2121)));
        mvc.perform(get(URL + "/ftp/getConfig").param("collectorId", id)).andExpect(jsonPath("$.port", is(2121)))
                .andExpect(jsonPath("$.dir", is("/logs"))).andExpect(jsonPath("$.recursion", is(true)));
        // Posting FTP settings for an unknown collector is refused with 110001.
        mvc.perform(post(URL + "/ftp/postConfig").contentType(MediaType.APPLICATION_JSON).content(String.format(conf, "none")))
                .andExpect(jsonPath("$.code", is(110001)));
    }

    @Test
    public void pluginConfigAuditListsTheChanges() throws Exception {
        String id = CollectorTest.add(mvc, 1, "plugin", "plugin" + System.nanoTime(), "");
        // Defaults before anything is stored: syslog port 514 and FTP off.
        mvc.perform(get(URL + "/getPluginConfig").param("collectorId", id)).andExpect(jsonPath("$.syslogPort", is(514)))
                .andExpect(jsonPath("$.ftpOn", is(false)));
        mvc.perform(post(URL + "/postPluginConfig").contentType(MediaType.APPLICATION_JSON).content(String.format(PLUGIN, id)))
                .andExpect(jsonPath("$.syslogPort", is(1514)));
        // Takes the newest audit row with this description; ordering by id descending picks this
        // run's row even when earlier runs left rows with the same description.
        Map<String, Object> row = jdbc.queryForMap(
                "select * from event_log where description = 'modify plugin config' order by id desc limit 1");
        // Exact audit detail text, ending with the new syslog port in brackets; the SNMP ports
        // sent in the same request do not appear in it.
        assertEquals("数据接入-采集器管理-修改-基础配置修改-FTP插件启动-Syslog插件启动-Syslog 端口号[1514]", row.get("detail"));
        assertEquals("成功", row.get("result"));
        mvc.perform(get(URL + "/getPluginConfig").param("collectorId", id)).andExpect(jsonPath("$.syslogPort", is(1514)))
                .andExpect(jsonPath("$.ftpOn", is(true)));
        // Plugin settings for an unknown collector id are refused with 110001.
        mvc.perform(post(URL + "/postPluginConfig").contentType(MediaType.APPLICATION_JSON).content(String.format(PLUGIN, "none")))
                .andExpect(jsonPath("$.code", is(110001)));
    }
}
