/*
 * createModifyAndList and syslogJobs each run one script of create, modify and list calls against
 * given source urls. The remaining members support those scripts and ImportAndExportTest. Each
 * script takes a fresh ip prefix and its own collector, then makes two sources, a and b, whose ips
 * end in a and b. Every list is filtered by that collector or that prefix, so only these two rows
 * can appear.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.charset.Charset;


/**
 * Log-source tests: a collector of their own, unparsed logs written as the processing side does, inner commands read back.
 */
abstract class LogSourceTestBase extends RuleTestBase {

    static final String API = "/basp/api/v1";

    /**
     * Like Runnable but allowed to throw, so MockMvc calls fit in a lambda.
     */
    interface Action {
        void run() throws Exception;
    }

    String collector(String ip) throws Exception {
        // Registers a collector at the given ip through CollectorTest.add and returns its id.
        return CollectorTest.add(mvc, 2, unique("c"), ip, "");
    }

    void unparsed(String source, long time, String content, String charset) {
        // The content is stored as bytes encoded in charset, so an export must decode it with the
        // same encoding.
        jdbc.update("insert into unparsed_log (source, collect_time, content) values (?, ?, ?)", source, time,
                content.getBytes(Charset.forName(charset)));
    }

    /** action sends the inner command cmd on basp_inner_cmd. */
    void expectCmd(String cmd, Action action) throws Exception {
        // innerCmds takes a value-returning callback, so the void action is wrapped and returns
        // null.
        assertTrue(innerCmds(() -> {
            action.run();
            return null;
        }).contains(cmd));
    }

    /**
     * The jobs of a text, db, wmi or snmp source at url (table table): create (body: its own fields), modify with the
     * changed fields (RULE_REFRESH), and the template list, collection list and data-access list.
     */
    void createModifyAndList(String url, String table, String body, String changed) throws Exception {
        String ip = unique("10.") + ".", c = collector(ip);
        String a = create(url, "{'collectorId':'%s','ip':'%sa',%s}", c, ip, body);
        String b = create(url, "{'collectorId':'%s','ip':'%sb',%s}", c, ip, body);
        // The body names b and collector x, but the answer keeps the path id a, collector c and
        // enable 1. Those fields are therefore not taken from the body.
        expectCmd("ruleRefresh", () -> send(put(url + "/" + a), "{'id':'%s','collectorId':'x','ip':'%sa',%s}", b, ip, changed)
                .andExpect(jsonPath("$.id", is(a))).andExpect(jsonPath("$.collectorId", is(c))).andExpect(jsonPath("$.enable", is(1))));
        send(put(url + "/no" + a), "{'ip':'x',%s}", changed).andExpect(jsonPath("$.code", is(110000)));
        unparsed(b, 1000, "x", "UTF-8");
        unparsed(b, 2000, "y", "UTF-8");
        // a is disabled with state 1 and has no unparsed logs, while b has two; the lists below
        // rely on this split.
        jdbc.update("update " + table + " set enable = 0, state = 1 where id = ?", a);
        // By default b comes first, with an unparsedLog of 2 and a latestLogTime of 2000 returned
        // as a string.
        mvc.perform(get(url + "/info").param("collectorId", c)).andExpect(jsonPath("$.data[*].id", contains(b, a)))
                .andExpect(jsonPath("$.data[0].unparsedLog", is(2))).andExpect(jsonPath("$.data[0].latestLogTime", is("2000")));
        // Ascending order with one row per page puts b on page 2, so a comes first in that order.
        mvc.perform(get(url + "/info").param("collectorId", c).param("order", "ASC").param("size", "1").param("page", "2"))
                .andExpect(jsonPath("$.data[*].id", contains(b))).andExpect(jsonPath("$.total", is(2)));
        mvc.perform(get(url + "/info").param("collectorId", c).param("ip", ip + "a").param("orderColumn", "enable"))
                .andExpect(jsonPath("$.data[*].id", contains(a)));
        // a has no latest time: last in both directions; a page past the end gives page 1
        for (String order : new String[] {"ASC", "DESC"}) {
            mvc.perform(get(url).param("collectorId", c).param("orderColumn", "latestLogTime").param("order", order))
                    .andExpect(jsonPath("$.data[*].id", contains(b, a)));
        }
        mvc.perform(get(url).param("collectorId", c).param("state", "1").param("page", "3"))
                .andExpect(jsonPath("$.data[*].id", contains(a)));
        // status 1 keeps b but not a.
        mvc.perform(get(url + "/list").param("collectorId", c).param("searchKey", ip).param("status", "1"))
                .andExpect(jsonPath("$.data[*].id", contains(b)));
        mvc.perform(get(url + "/list").param("collectorId", c).param("orderColumn", "ip").param("order", "DESC"))
                .andExpect(jsonPath("$.data[*].id", contains(b, a)));
        // An unknown order column answers code 110001.
        mvc.perform(get(url + "/list").param("orderColumn", "sn")).andExpect(jsonPath("$.code", is(110001)));
    }

    /**
     * The jobs of a syslog or netflow source (urls after /basp/api/v1, table table): create, get by id, modify and the
     * list by enable state, ordered by latest time or in the database.
     */
    void syslogJobs(String create, String get, String modify, String list, String table) throws Exception {
        String ip = unique("11.") + ".", c = collector(ip);
        String a = create(API + create, "{'collectorId':'%s','ip':'%sa'}", c, ip);
        String b = create(API + create, "{'collectorId':'%s','ip':'%sb'}", c, ip);
        // Creating a source logs an event whose lowercased description is add followed by the
        // table name; the newest row of that operation is checked.
        assertEquals("add " + table, jdbc.queryForObject("select description from event_log where operation = '新增' "
                + "order by id desc limit 1", String.class).toLowerCase());
        // Creating a source under an unknown collector id answers 110000.
        send(post(API + create), "{'collectorId':'no%s','ip':'x'}", c).andExpect(jsonPath("$.code", is(110000)));
        // Modify changes only the ip; collectorId stays c.
        send(put(API + modify + "/" + a), "{'ip':'%sc'}", ip).andExpect(jsonPath("$.ip", is(ip + "c")))
                .andExpect(jsonPath("$.collectorId", is(c)));
        mvc.perform(get(API + get + "/" + a)).andExpect(jsonPath("$.ip", is(ip + "c")));
        // b gets one unparsed log at time 3000 and is then disabled. a has none, so b precedes a
        // in both sort directions.
        unparsed(b, 3000, "z", "UTF-8");
        jdbc.update("update " + table + " set enable = 0 where id = ?", b);
        for (String order : new String[] {"ASC", "DESC"}) {
            mvc.perform(get(API + list).param("collectorId", c).param("orderColumn", "latestLogTime").param("order", order))
                    .andExpect(jsonPath("$.data[*].id", contains(b, a))).andExpect(jsonPath("$.total", is(2)));
        }
        // Page 4 is past the end, yet the state filter still returns a.
        mvc.perform(get(API + list).param("collectorId", c).param("state", "1").param("page", "4"))
                .andExpect(jsonPath("$.data[*].id", contains(a)));
        mvc.perform(get(API + list).param("collectorId", c).param("orderColumn", "ip").param("ip", ip + "b"))
                .andExpect(jsonPath("$.data[*].id", contains(b)));
    }
}
