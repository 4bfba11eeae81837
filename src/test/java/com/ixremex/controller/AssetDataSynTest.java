/*
 * Integration tests for the asset sync endpoints, posting add, update and delete requests through
 * MockMvc and checking soc_asset rows directly. Each test instance prefixes its ips with a
 * nanoTime-based string, so runs do not collide with rows left by earlier runs.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ixremex.WebTestBase;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

public class AssetDataSynTest extends WebTestBase {

    private final String ip = "a" + System.nanoTime() + ".";

    /**
     * ipAndName alternates ip suffix and name; delete takes a bare array, the other paths wrap it
     * with flag. Example: send("add", false, "1", "n1") posts
     * {"flag":false,"data":[{"ip":"<prefix>1","name":"n1"}]}.
     */
    private ResultActions send(String path, boolean flag, String... ipAndName) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ipAndName.length; i += 2) {
            b.append(i == 0 ? "" : ",").append("{\"ip\":\"").append(ip + ipAndName[i]).append("\",\"name\":\"").append(ipAndName[i + 1]).append("\"}");
        }
        String body = path.equals("delete") ? "[" + b + "]" : "{\"flag\":" + flag + ",\"data\":[" + b + "]}";
        return mvc.perform(post("/basp/api/v1/asset/" + path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private String name(String n) {
        // Returns the stored name, the text null for a row whose name is null, or absent when no
        // row has that ip; max collapses several rows into one value.
        return jdbc.queryForObject("select coalesce(max(coalesce(name, 'null')), 'absent') from soc_asset where ip = ?", String.class, ip + n);
    }

    @Test
    public void addStoresUpdatesConflictsWithFlagAndAnswersConstraint() throws Exception {
        send("add", false, "1", "n1", "2", "a name of twenty-one!").andExpect(jsonPath("$.respCode", is(200)));
        // The twenty-one character name ends up stored as null while the request still answers
        // 200.
        assertEquals("null", name("2"));
        // Without flag a duplicate ip answers 101 with the ip in errMsg and leaves the stored name
        // unchanged; with flag it overwrites that row and still adds the new ip.
        send("add", false, "1", "n2").andExpect(jsonPath("$.respCode", is(101)))
                .andExpect(jsonPath("$.errMsg", containsString(ip + "1")));
        assertEquals("n1", name("1"));
        send("add", true, "1", "n2", "3", "n3").andExpect(jsonPath("$.respCode", is(200)));
        assertEquals("n2", name("1"));
        assertEquals("n3", name("3"));
    }

    @Test
    public void updateAnswersMissingUnlessAddedAndDeleteByIp() throws Exception {
        send("add", false, "1", "n1");
        // Without flag, update changes existing rows and returns in data only the entries whose ip
        // was not found; with flag the missing one is added instead and data is null.
        send("update", false, "1", "u1", "4", "n4").andExpect(jsonPath("$.respCode", is(200)))
                .andExpect(jsonPath("$.data.length()", is(1))).andExpect(jsonPath("$.data[0].ip", is(ip + "4")));
        assertEquals("u1", name("1"));
        assertEquals("absent", name("4"));
        send("update", true, "4", "n4").andExpect(jsonPath("$.respCode", is(200))).andExpect(jsonPath("$.data", nullValue()));
        assertEquals("n4", name("4"));
        // Delete matches rows by ip alone, so names are sent empty.
        send("delete", false, "1", "", "4", "").andExpect(jsonPath("$.respCode", is(200)));
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from soc_asset where ip like ?", Integer.class, ip + "%"));
    }
}
