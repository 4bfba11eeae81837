/*
 * Exercises the collector REST resource through MockMvc. It covers registering agents, adding
 * other types, partial updates, listing with filters, sorting and paging, batch on, off and
 * delete, and the counters under /num. The static add helper is also used by the other controller
 * tests to create a collector and obtain its id. Each test builds names and ips from
 * System.nanoTime so that rows from earlier runs in the shared database do not match its filters,
 * and the counters are compared as deltas for the same reason.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.ixremex.WebTestBase;
import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.repository.SyslogRepository;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

public class CollectorTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/collectors";

    /**
     * Used directly to seed a syslog source and read back its enable flag without going through
     * the web layer.
     */
    @Autowired
    private SyslogRepository syslogRepository;

    /** Registers (type 0) or adds a collector; its id. */
    static String add(MockMvc mvc, int type, String name, String ip, String sn) throws Exception {
        // tabType is sent as a string copy of the numeric type, so add(mvc, 2, ...) sends type 2
        // and tabType "2".
        String body = String.format("{\"type\":%d,\"name\":\"%s\",\"ip\":\"%s\",\"sn\":\"%s\",\"tabType\":\"%d\"}",
                type, name, ip, sn, type);
        // Any status other than 200 fails the calling test; otherwise the id field of the response
        // body is returned.
        return JSON.parseObject(mvc.perform(post(URL).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).getString("id");
    }

    /**
     * Reads one counter from /num, such as logNum or flowNum; fastjson's getLongValue gives 0 when
     * the key is absent.
     */
    private long num(String key) throws Exception {
        return JSON.parseObject(mvc.perform(get(URL + "/num")).andReturn().getResponse().getContentAsString()).getLongValue(key);
    }

    @Test
    public void registerAgainKeepsIdAndModifyChangesName() throws Exception {
        String ip = "reg" + System.nanoTime();
        // A bare type 0 registration answers with the success message and status 200 in the body.
        mvc.perform(post(URL).contentType(MediaType.APPLICATION_JSON).content("{\"type\":0,\"ip\":\"" + ip + "\",\"sn\":\"7\"}"))
                .andExpect(jsonPath("$.message", is("注册成功"))).andExpect(jsonPath("$.status", is(200)));
        String id = add(mvc, 0, "agent", ip, "7");
        // Registering the same ip and sn a second time returns the id of the existing collector
        // instead of creating another one.
        assertEquals(id, add(mvc, 0, "agent", ip, "7"));
        // A type 1 add with neither name nor ip is refused with 400 and code 110001.
        mvc.perform(post(URL).contentType(MediaType.APPLICATION_JSON).content("{\"type\":1,\"tabType\":\"1\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code", is(110001)));
        // The update changes only the fields it sends: name and tabType change, and ip keeps its
        // registered value.
        mvc.perform(put(URL + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"renamed\",\"tabType\":\"0\"}"))
                .andExpect(jsonPath("$.name", is("renamed"))).andExpect(jsonPath("$.ip", is(ip)))
                .andExpect(jsonPath("$.tabType", is("0")));
        // An unknown id gives 404.
        mvc.perform(put(URL + "/no" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}"))
                .andExpect(status().isNotFound());
    }

    @Test
    public void listsShowOneLogCollectorPerIp() throws Exception {
        String p = "view" + System.nanoTime();
        // Counters taken before adding, so the later checks are relative and unaffected by rows
        // from other runs.
        long logNum = num("logNum"), flowNum = num("flowNum");
        String a1 = add(mvc, 0, p + "a1", p + "ipA", "abc"), a2 = add(mvc, 0, p + "a2", p + "ipA", "123");
        String b1 = add(mvc, 0, p + "b1", p + "ipB", "x"), b2 = add(mvc, 0, p + "b2", p + "ipB", "y");
        String c = add(mvc, 1, p + "c", p + "ipC", "");
        // Marks a1, a2 and b2 offline, which leaves b1 as the only online collector at ipB.
        jdbc.update("update collector set state = 0 where id in (?, ?, ?)", a1, a2, b2);
        // ipA: no one online, the numeric sn wins; ipB: the online one; type 1 always shown
        mvc.perform(get(URL).param("nameorip", p).param("orderColumn", "name"))
                .andExpect(jsonPath("$.data[*].id", contains(a2, b1, c))).andExpect(jsonPath("$.total", is(5)));
        // The total still counts all five rows, but a page of size 2 yields only a2: it is the one
        // entry kept for the two ipA rows, which sort first by name.
        mvc.perform(get(URL).param("nameorip", p).param("orderColumn", "name").param("size", "2"))
                .andExpect(jsonPath("$.data[*].id", contains(a2))).andExpect(jsonPath("$.total", is(5)));
        // Page 9 lies far past the end, yet the three entries still come back, here in descending
        // name order.
        mvc.perform(get(URL).param("nameorip", p).param("orderColumn", "name").param("order", "DESC").param("page", "9"))
                .andExpect(jsonPath("$.data[*].id", contains(c, b1, a2)));
        // Filtering on tabType 0 and state 1 leaves only b1.
        mvc.perform(get(URL).param("nameorip", p).param("tabType", "0").param("state", "1"))
                .andExpect(jsonPath("$.data[*].id", contains(b1)));
        // Sorting by sn is refused with 110001; only some columns are accepted for orderColumn.
        mvc.perform(get(URL).param("orderColumn", "sn")).andExpect(jsonPath("$.code", is(110001)));
        // The info list counts three entries, the one-per-ip view, and page 2 of size 2 holds the
        // one left over.
        mvc.perform(get(URL + "/info").param("nameorip", p).param("size", "2").param("page", "2"))
                .andExpect(jsonPath("$.total", is(3))).andExpect(jsonPath("$.data.length()", is(1)));
        mvc.perform(get(URL + "/info").param("nameorip", p).param("orderColumn", "ip").param("order", "DESC"))
                .andExpect(jsonPath("$.data[*].id", contains(c, b1, a2)));
        // With orderColumn ip and a page size, the info list reports a total of five.
        mvc.perform(get(URL + "/info").param("nameorip", p).param("orderColumn", "ip").param("size", "2"))
                .andExpect(jsonPath("$.total", is(5)));
        // The log list holds the kept rows a2 and b1 and leaves out a1 and b2.
        mvc.perform(get(URL + "/log")).andExpect(jsonPath("$[*].id", hasItems(a2, b1)))
                .andExpect(jsonPath("$[*].id", not(hasItem(a1)))).andExpect(jsonPath("$[*].id", not(hasItem(b2))));
        // Of the four type 0 collectors only two count toward logNum, one per ip, and the type 1
        // collector adds one to flowNum.
        assertEquals(logNum + 2, num("logNum"));
        assertEquals(flowNum + 1, num("flowNum"));
        mvc.perform(get(URL + "/lognum")).andExpect(jsonPath("$.totalUnparsedLogNum").isNumber());
    }

    @Test
    public void batchOffStopsLogSourcesAndDeleteRemoves() throws Exception {
        // Type 2 collector, matching the tabType 2 that the batch calls below send.
        String id = add(mvc, 2, "batch", "batch" + System.nanoTime(), "");
        // A syslog source enabled under this collector, so that off and on have something to
        // toggle.
        Syslog syslog = new Syslog();
        syslog.setId("sys" + System.nanoTime());
        syslog.setCollectorId(id);
        syslog.setEnable(1);
        syslogRepository.save(syslog);
        // Request body prefix; each call appends the method name and closes the JSON.
        String body = "{\"ids\":[\"" + id + "\"],\"tabType\":\"2\",\"method\":\"";
        // The response maps each id to a result code, with 0 for success, and echoes tabType.
        mvc.perform(post(URL + "/batchaction").contentType(MediaType.APPLICATION_JSON).content(body + "off\"}"))
                .andExpect(jsonPath("$['" + id + "']", is(0))).andExpect(jsonPath("$.tabType", is("2")));
        assertEquals(0, syslogRepository.findOne(syslog.getId()).getEnable());
        // After off, the info list filtered on enable 0 includes the collector.
        mvc.perform(get(URL + "/info").param("nameorip", "batch").param("enable", "0"))
                .andExpect(jsonPath("$.data[*].id", hasItem(id)));
        mvc.perform(post(URL + "/batchaction").contentType(MediaType.APPLICATION_JSON).content(body + "on\"}"));
        assertEquals(1, syslogRepository.findOne(syslog.getId()).getEnable());
        mvc.perform(post(URL + "/batchaction").contentType(MediaType.APPLICATION_JSON).content(body + "delete\"}"))
                .andExpect(jsonPath("$['" + id + "']", is(0)));
        // A second delete of the same id reports 110000 for it.
        mvc.perform(post(URL + "/batchaction").contentType(MediaType.APPLICATION_JSON).content(body + "delete\"}"))
                .andExpect(jsonPath("$['" + id + "']", is(110000)));
    }
}
