/*
 * Integration tests for collector log-source endpoints: per-collector counts, unparsed-log
 * listing, batch actions over sources and over policies, and paged syslog and netflow lists. Each
 * test builds its own collector, sources and policies under unique names through the
 * LogSourceTestBase helpers, then checks endpoint answers with JSON paths and table state with
 * JdbcTemplate. Batch actions are run inside expectCmd together with a command name the test
 * expects them to produce.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

public class CollectorConfLogTest extends LogSourceTestBase {

    /**
     * One body template serves every source type; only the ip differs, so sources can be told
     * apart and, in the list tests, sorted.
     */
    private String source(String url, String collector, String ip) throws Exception {
        return create(API + url, "{'collectorId':'%s','ip':'%s','path':'/tmp','dbName':'d'}", collector, ip);
    }

    private int enable(String table, String id) {
        // Reads the enable column of one row; queryForObject throws when no row has the id.
        return jdbc.queryForObject("select enable from " + table + " where id = ?", Integer.class, id);
    }

    @Test
    public void countsDetailsAndBatchActionsOfSources() throws Exception {
        String c = collector(unique("13.")), text = source("/textlogs", c, "t"), db = source("/dblogs", c, "d");
        source("/createSyslog", c, "s");
        // Two unparsed lines go to the text source and one to the db source, which the totals and
        // the per-collector count of 3 below are checked against.
        unparsed(text, 1, "中文", "GBK");
        unparsed(text, 2, "b", "GBK");
        unparsed(db, 3, "c", "UTF-8");
        // Counts sources per type for this collector only: one text, one syslog and none of the
        // wmi kind.
        mvc.perform(get(API + "/logs/total").param("collectorId", c)).andExpect(jsonPath("$.textLogNum", is(1)))
                .andExpect(jsonPath("$.syslogNum", is(1))).andExpect(jsonPath("$.wmiLogNum", is(0)));
        // Unparsed totals are split by source type: the two text lines, the one db line and no
        // syslog lines.
        mvc.perform(get(API + "/unparsedlog/total").param("collectorId", c)).andExpect(jsonPath("$.textUnparsedLogNum", is(2)))
                .andExpect(jsonPath("$.dbUnparsedLogNum", is(1))).andExpect(jsonPath("$.syslogUnparsedLogNum", is(0)));
        // Filters collectors by name or ip containing 13. and expects this collector's unparsedLog
        // to be 3, the 2 text lines plus the 1 db line.
        mvc.perform(get(API + "/collectors/info").param("nameorip", "13.").param("orderColumn", "unparsedLog"))
                .andExpect(jsonPath("$.data[?(@.id == '" + c + "')].unparsedLog", contains(3)));
        // Both lines come back, and the one stored with 1 sits at index 1 with its Chinese text
        // decoded back from GBK unchanged.
        mvc.perform(get(API + "/unparsedlog").param("id", text).param("tabType", "2").param("encode", "GBK"))
                .andExpect(jsonPath("$.total", is(2))).andExpect(jsonPath("$.data[1].unparsedLog", is("中文")))
                .andExpect(jsonPath("$.data[1].collectTime", is("1")));
        // An unknown encoding name is answered in the body with code 110001.
        mvc.perform(get(API + "/unparsedlog").param("id", text).param("tabType", "2").param("encode", "no-such"))
                .andExpect(jsonPath("$.code", is(110001)));
        // ids mixes a real id with no, so each answer is a map keyed by id: the real id maps to
        // its result and the unknown one to 110000, with tabType echoed back.
        String batch = "{'tabType':'2','ids':['%s','no'],'method':'%s'}";
        expectCmd("ruleRefresh", () -> send(post(API + "/collectors/logs/batchaction"), batch, text, "off")
                .andExpect(jsonPath("$.no", is(110000))).andExpect(jsonPath("$.tabType", is("2"))));
        // off sets enable to 0 in text_log and on sets it back to 1; clear then empties the
        // source's unparsed lines and answers 0 for it.
        assertEquals(0, enable("text_log", text));
        send(post(API + "/collectors/logs/batchaction"), batch, text, "on");
        assertEquals(1, enable("text_log", text));
        send(post(API + "/collectors/logs/batchaction"), batch, text, "clear").andExpect(jsonPath("$." + text, is(0)));
        mvc.perform(get(API + "/unparsedlog").param("id", text).param("tabType", "2")).andExpect(jsonPath("$.total", is(0)));
        // The delete endpoint takes logType instead of tabType and answers per id the same way;
        // afterwards the collector counts no db sources.
        expectCmd("ruleRefresh", () -> send(MockMvcRequestBuilders.delete(API + "/logs/batchaction"), "{'logType':2,'ids':['%s','no']}", db)
                .andExpect(jsonPath("$." + db, is(0))).andExpect(jsonPath("$.no", is(110000))));
        mvc.perform(get(API + "/logs/total").param("collectorId", c)).andExpect(jsonPath("$.dbLogNum", is(0)));
    }

    @Test
    public void policyTabActsOnDataPolicies() throws Exception {
        // On the policy tab, tabType 6, ids are policy ids, and on and off change the
        // collector_policy_relation rows that point at the policy.
        String name = unique("pol"), policy = create(POLICIES, "{'name':'%s'}", name), relation = unique("rel");
        jdbc.update("insert into collector_policy_relation (id, policy_id, enable) values (?, ?, 1)", relation, policy);
        // The unparsed line is stored under the policy's name, yet is listed further down by the
        // policy id.
        unparsed(name, 5, "p", "UTF-8");
        String batch = "{'tabType':'6','ids':['%s','no'],'method':'%s'}";
        // off answers 0 for the real policy id and runs inside expectCmd with setlrestart, while
        // on answers 110000 for the unknown id.
        expectCmd("setlrestart", () -> send(post(API + "/collectors/logs/batchaction"), batch, policy, "off")
                .andExpect(jsonPath("$." + policy, is(0))));
        assertEquals(0, enable("collector_policy_relation", relation));
        send(post(API + "/collectors/logs/batchaction"), batch, policy, "on").andExpect(jsonPath("$.no", is(110000)));
        assertEquals(1, enable("collector_policy_relation", relation));
        mvc.perform(get(API + "/unparsedlog").param("id", policy).param("tabType", "6"))
                .andExpect(jsonPath("$.data[0].unparsedLog", is("p")));
        send(post(API + "/collectors/logs/batchaction"), batch, policy, "clear").andExpect(jsonPath("$.no", is(110000)));
        mvc.perform(get(API + "/unparsedlog").param("id", policy).param("tabType", "6")).andExpect(jsonPath("$.total", is(0)));
        String source = unique("ds");
        // A datasource without a relation row answers an empty policyId, not null; once a row is
        // inserted it answers that policy's id.
        mvc.perform(get(API + "/logs/conf").param("datasourceId", source)).andExpect(jsonPath("$.policyId", is("")));
        jdbc.update("insert into datasource_policy_relation (datasource_id, policy_id) values (?, ?)", source, policy);
        mvc.perform(get(API + "/logs/conf").param("datasourceId", source)).andExpect(jsonPath("$.policyId", is(policy)));
    }

    @Test
    public void syslogAndNetflowLists() throws Exception {
        // The same checks run for syslog and netflow; each row gives the create path, the list
        // path and the table used to disable a source.
        for (String[] type : new String[][] {{"/createSyslog", "/syslogs", "syslog"}, {"/createNetflow", "/netflows", "netflow"}}) {
            String c = collector(unique("14.")), a = source(type[0], c, "1.1.1.1"), b = source(type[0], c, "1.1.1.2");
            unparsed(a, 7, "x", "UTF-8");
            // Source a is disabled directly in the table so the status filter below can tell the
            // two sources apart.
            jdbc.update("update " + type[2] + " set enable = 0 where id = ?", a);
            for (String list : new String[] {"/info", "/list"}) {
                // Both /info and /list return the collector's two sources, a before b, under the
                // default order.
                mvc.perform(get(API + type[1] + list).param("collectorId", c)).andExpect(jsonPath("$.data[*].id", contains(a, b)));
                mvc.perform(get(API + type[1] + list).param("collectorId", c).param("orderColumn", "ip").param("order", "DESC")
                        .param("page", "2").param("size", "1")).andExpect(jsonPath("$.data[*].id", contains(a)));
            }
            mvc.perform(get(API + type[1] + "/info").param("collectorId", c).param("ip", "1.2"))
                    .andExpect(jsonPath("$.data[*].id", contains(b)));
            // status 1 keeps only enabled sources, leaving b since a was set to 0.
            mvc.perform(get(API + type[1] + "/list").param("collectorId", c).param("orderColumn", "ip").param("status", "1"))
                    .andExpect(jsonPath("$.data[*].id", contains(b)));
        }
    }
}
