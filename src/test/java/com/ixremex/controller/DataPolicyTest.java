/*
 * Drives the data-policy endpoints through MockMvc and checks both the JSON replies and the rows
 * they leave behind, using direct SQL. Each test builds its own collector, data sources and
 * policies under unique names, so no test relies on rows made by another. The first test follows
 * one syslog source from the limit check through a private policy, its replacement and its
 * removal, and then on to a shared policy. The second covers a collector's policies and their
 * unparsed logs. The third checks that deleting a policy or a source clears its bindings, and that
 * a refused bind writes nothing.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;

/**
 * Data policies of data sources (with the licence limit; the licence stand-in refuses) and of collectors.
 */
public class DataPolicyTest extends LogSourceTestBase {

    /**
     * PUTs the JSON, filled in with args by the base class's send, to the API path and returns the
     * reply body as text, so a caller can read a field with JsonPath or ignore it.
     */
    private String body(String url, String json, Object... args) throws Exception {
        return send(put(API + url), json, args).andReturn().getResponse().getContentAsString();
    }

    /**
     * Runs a single-value query and returns it as an int; it serves both for row counts and for
     * reading one numeric column such as all_store or match_type, so the query must match exactly
     * one row.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * Each step reads the rows the step before it left, so the order of the steps matters.
     */
    @Test
    public void dataSourcePrivateAndSharedPoliciesAndTheLicenceLimit() throws Exception {
        // The unique prefix gets a trailing dot, and the same string names both the collector and
        // the source, which is why the used-by lookup below can expect objName to equal ip.
        String ip = unique("12.") + ".", ds = create(API + "/createSyslog", "{'collectorId':'%s','ip':'%s'}", collector(ip), ip);
        // the stand-in refuses: the default number decides
        mvc.perform(get(API + "/limitnum").param("id", ds)).andExpect(jsonPath("$.num", is(500)))
                .andExpect(jsonPath("$.flag", is(count("select count(*) from datasource_policy_relation") < 500)));
        // The last path segment is appended per call: 1 for the first private policy, 0 for the
        // one that replaces it.
        String url = "/datapolicys/0/ids/" + ds + "/1/";
        // Creating the private policy must emit ruleRefresh; the reply's id is the data source id,
        // not the policy's, so the policy id is read back from datasource_private_policy.
        expectCmd("ruleRefresh", () -> assertEquals(ds, JsonPath.read(body(url + "1", "{'policyType':1,'name':'%s'}",
                unique("p")), "$.id")));
        String first = jdbc.queryForObject("select policy_id from datasource_private_policy where datasource_id = ?", String.class, ds);
        // Once a private policy is bound, all_store is 1 for the source.
        assertEquals(1, count("select all_store from syslog where id = ?", ds));
        // With the private policy in place, limitnum reports 0 and true, in place of the default
        // 500 and the count-based flag seen before.
        mvc.perform(get(API + "/limitnum").param("id", ds)).andExpect(jsonPath("$.num", is(0))).andExpect(jsonPath("$.flag", is(true)));
        // another private policy replaces the first, which goes
        body(url + "0", "{'policyType':1,'name':'%s'}", unique("p"));
        String second = jdbc.queryForObject("select policy_id from datasource_private_policy where datasource_id = ?", String.class, ds);
        // The replaced private policy is deleted from policy, not merely unbound.
        assertEquals(0, count("select count(*) from policy where id = ?", first));
        // The shared policy is created before the quick search, yet the search still puts the
        // current private policy first under its fixed display name, and the replaced one is
        // absent.
        String shared = create(POLICIES, "{'name':'%s'}", unique("p"));
        mvc.perform(get(API + "/datapolicys/quicksearch").param("id", ds)).andExpect(jsonPath("$.data[0].id", is(second)))
                .andExpect(jsonPath("$.data[0].name", is("私有策略"))).andExpect(jsonPath("$.data[*].id", not(contains(first))));
        // Removing the binding answers 0 under the source id and emits ruleRefresh; the private
        // policy row and its link row both go, as the next two asserts check.
        expectCmd("ruleRefresh", () -> send(post(API + "/datapolicys/delete"), "{'id':'%s'}", ds).andExpect(jsonPath("$." + ds, is(0))));
        assertEquals(0, count("select count(*) from policy where id = ?", second));
        assertEquals(0, count("select count(*) from datasource_private_policy where datasource_id = ?", ds));
        // an existing shared policy, with its match type
        send(post(API + "/datapolicys"), "{'id':'%s','type':'0','policyId':'%s','allStore':0,'matchType':2}", ds, shared)
                .andExpect(jsonPath("$.id", is(ds)));
        // Binding the shared policy with allStore 0 turns all_store off and writes matchType 2
        // onto the shared policy row itself.
        assertEquals(0, count("select all_store from syslog where id = ?", ds));
        assertEquals(2, count("select match_type from policy where id = ?", shared));
        // objType 0 selects data-source users; the shared policy lists just this source, named by
        // its IP.
        mvc.perform(get(POLICIES + "/used").param("policyId", shared).param("objType", "0"))
                .andExpect(jsonPath("$.data[*].objId", contains(ds))).andExpect(jsonPath("$.data[0].objName", is(ip)));
        // Unbinding a shared policy leaves its row in policy, unlike a private one.
        send(post(API + "/datapolicys/delete"), "{'id':'%s'}", ds);
        assertEquals(1, count("select count(*) from policy where id = ?", shared));
        // A second delete on a source that is already unbound still answers 0.
        send(post(API + "/datapolicys/delete"), "{'id':'%s'}", ds).andExpect(jsonPath("$." + ds, is(0)));
    }

    /**
     * Gives collector c (type 6) one policy of its own and two shared ones, then checks listing,
     * paging, name search, export of the unparsed logs and batch removal.
     */
    @Test
    public void collectorPoliciesListedWithTheirUnparsedLogs() throws Exception {
        String c = collector(unique("13.")), n1 = unique("p"), n2 = unique("p"), n3 = unique("p");
        // Creating the collector's own policy emits setlrestart; its id is found only through the
        // policy table, by its unique name.
        expectCmd("setlrestart", () -> body("/datapolicys/6/ids/" + c + "/0/0", "{'name':'%s'}", n1));
        String p1 = jdbc.queryForObject("select id from policy where name = ?", String.class, n1);
        String p2 = create(POLICIES, "{'name':'%s'}", n2), p3 = create(POLICIES, "{'name':'%s'}", n3);
        // oldPolicyId names the binding that this bind replaces; an empty value makes a fresh
        // bind.
        String bind = "{'id':'%s','type':'6','policyId':'%s','policyName':'%s','oldPolicyId':'%s'}";
        // The first bind of p2 answers with a non-empty id, and the identical repeat answers with
        // an empty id.
        send(post(API + "/datapolicys"), bind, c, p2, n2, "").andExpect(jsonPath("$.id", not("")));
        send(post(API + "/datapolicys"), bind, c, p2, n2, "").andExpect(jsonPath("$.id", is("")));
        // Rebinding with oldPolicyId p2 swaps p2 for p3, which is why the listing below holds only
        // p1 and p3.
        send(post(API + "/datapolicys"), bind, c, p3, n3, p2);
        // Two unparsed entries keyed by n1, which the export below also takes as its topic; p1's
        // row then counts 2 and shows 6000, the later of the two times.
        unparsed(n1, 5000, "a", "UTF-8");
        unparsed(n1, 6000, "未解析", "UTF-8");
        String list = API + "/policy";
        // In DESC order p1 comes before p3, and p1's row carries the unparsed count, the latest
        // time and enable 1.
        mvc.perform(get(list).param("collectorId", c).param("order", "DESC")).andExpect(jsonPath("$.total", is(2)))
                .andExpect(jsonPath("$.data[*].id", contains(p1, p3))).andExpect(jsonPath("$.data[0].unparsedLog", is(2)))
                .andExpect(jsonPath("$.data[0].latestLogTime", is(6000))).andExpect(jsonPath("$.data[0].enable", is(1)));
        // Sorted by latestLogTime, page 2 of size 1 holds p3.
        mvc.perform(get(list).param("collectorId", c).param("orderColumn", "latestLogTime").param("page", "2").param("size", "1"))
                .andExpect(jsonPath("$.data[*].id", contains(p3)));
        // Page 5 of a two-row list still returns p1, the first row in DESC order, so an
        // out-of-range page does not come back empty.
        mvc.perform(get(list).param("collectorId", c).param("order", "DESC").param("page", "5").param("size", "1"))
                .andExpect(jsonPath("$.data[*].id", contains(p1)));
        // The name filter ignores case, and page 3 still returns the single match.
        mvc.perform(get(list).param("collectorId", c).param("policyName", n3.toUpperCase()).param("page", "3"))
                .andExpect(jsonPath("$.data[*].policyName", contains(n3)));
        // An orderColumn outside the accepted set gets code 110001 instead of a list.
        mvc.perform(get(list).param("orderColumn", "name")).andExpect(jsonPath("$.code", is(110001)));
        // Without objType, the used-by lookup still finds the collector binding and reports it
        // with objType "6".
        mvc.perform(get(POLICIES + "/used").param("policyId", p3)).andExpect(jsonPath("$.data[0].objType", is("6")))
                .andExpect(jsonPath("$.data[0].objId", is(c)));
        // The export is parsed as XLSX even though its content type is application/vnd.ms-excel;
        // cell 1 of row 1 must hold the text given to the second unparsed call.
        byte[] xlsx = mvc.perform(get(API + "/unparsered/export").param("topic", n1).header("USER-AGENT", "curl"))
                .andExpect(header().string("Content-Type", "application/vnd.ms-excel")).andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertEquals("未解析", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
        // Batch removal answers per id, 0 for p1 and 110000 for the unknown x, and emits
        // setlrestart; afterwards only p3 is listed.
        expectCmd("setlrestart", () -> send(post(API + "/datapolicy/batchaction"), "{'ids':['%s','x'],'collectorId':'%s'}", p1, c)
                .andExpect(jsonPath("$." + p1, is(0))).andExpect(jsonPath("$.x", is(110000))));
        mvc.perform(get(list).param("collectorId", c)).andExpect(jsonPath("$.data[*].id", contains(p3)));
    }

    /**
     * Checks that deleting a policy or a source removes the bindings that hang on it, and that a
     * bind to an unknown policy id is refused with no side effects.
     */
    @Test
    public void bindingsGoWithTheirPolicyAndSourceAndARefusedBindBindsNothing() throws Exception {
        // Sources a, b and d get IPs made from one unique prefix plus a letter, all under
        // collector c.
        String ip = unique("14.") + ".", c = collector(ip), name = unique("p"), shared = create(POLICIES, "{'name':'%s'}", unique("p"));
        String a = create(API + "/createSyslog", "{'collectorId':'%s','ip':'%sa'}", c, ip);
        String b = create(API + "/createSyslog", "{'collectorId':'%s','ip':'%sb'}", c, ip);
        // allStore is 1 here, so a refused bind that wrote anything would show up as all_store 1
        // at the end.
        String bind = "{'id':'%s','type':'%s','policyId':'%s','allStore':1,'matchType':0}";
        // a deleted policy takes the collector's and the data source's bindings
        body("/datapolicys/6/ids/" + c + "/0/0", "{'name':'%s'}", name);
        String p = jdbc.queryForObject("select id from policy where name = ?", String.class, name);
        // p is now bound both to collector c, through the ids path, and to source a, so deleting
        // it must clear both bindings.
        send(post(API + "/datapolicys"), bind, a, "0", p);
        delete(POLICIES, p);
        // After the delete the collector lists no policies, and source a's log config shows an
        // empty policyId.
        mvc.perform(get(API + "/policy").param("collectorId", c)).andExpect(jsonPath("$.total", is(0)));
        mvc.perform(get(API + "/logs/conf").param("datasourceId", a)).andExpect(jsonPath("$.policyId", is("")));
        // deleted sources take their bindings and their private policy; the shared policy stays
        body("/datapolicys/0/ids/" + a + "/1/1", "{'policyType':1,'name':'%s'}", unique("p"));
        String own = jdbc.queryForObject("select policy_id from datasource_private_policy where datasource_id = ?", String.class, a);
        send(post(API + "/datapolicys"), bind, b, "0", shared);
        // A logType 5 batch delete of both sources leaves no relation rows for either, removes a's
        // private policy along with a, and keeps the shared policy that b used.
        send(MockMvcRequestBuilders.delete(API + "/logs/batchaction"), "{'logType':5,'ids':['%s','%s']}", a, b);
        assertEquals(0, count("select count(*) from datasource_policy_relation where datasource_id in (?, ?)", a, b));
        assertEquals(0, count("select count(*) from datasource_private_policy where datasource_id = ?", a));
        assertEquals(0, count("select count(*) from policy where id = ?", own));
        assertEquals(1, count("select count(*) from policy where id = ?", shared));
        // a refused bind changes nothing
        String d = create(API + "/createSyslog", "{'collectorId':'%s','ip':'%sd'}", c, ip);
        // A bind to the unknown policy id x gets 145001 for a collector and for a source alike;
        // the collector's list, d's relation rows and d's all_store all stay unchanged.
        send(post(API + "/datapolicys"), bind, c, "6", "x").andExpect(jsonPath("$.code", is(145001)));
        send(post(API + "/datapolicys"), bind, d, "0", "x").andExpect(jsonPath("$.code", is(145001)));
        mvc.perform(get(API + "/policy").param("collectorId", c)).andExpect(jsonPath("$.total", is(0)));
        assertEquals(0, count("select count(*) from datasource_policy_relation where datasource_id = ?", d));
        assertEquals(0, count("select all_store from syslog where id = ?", d));
    }
}
