/*
 * Tests the SNMP trap log source: a shared create, modify and list check, plus sorting by
 * community on three list URLs. The collector, create and API helpers come from LogSourceTestBase.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.Test;

public class SnmpTrapLogTest extends LogSourceTestBase {

    @Test
    public void createModifyAndList() throws Exception {
        createModifyAndList(API + "/snmplogs", "snmp_trap_log", "'snmpCommunity':'public'", "'snmpCommunity':'private'");
    }

    @Test
    public void communityIsSortedInMemory() throws Exception {
        String c = collector(unique("12."));
        // b is created before a, so insertion order is the reverse of the ascending community
        // order. Only a real sort by snmpCommunity yields a then b.
        String b = create(API + "/snmplogs", "{'collectorId':'%s','ip':'x','snmpCommunity':'b'}", c);
        String a = create(API + "/snmplogs", "{'collectorId':'%s','ip':'x','snmpCommunity':'a'}", c);
        for (String url : new String[] {"/snmplogs", "/snmplogs/info", "/snmplogs/list"}) {
            // All three URLs must list exactly these two ids in that order for the collector.
            mvc.perform(get(API + url).param("collectorId", c).param("orderColumn", "snmpCommunity").param("order", "asc"))
                    .andExpect(jsonPath("$.data[*].id", contains(a, b)));
        }
    }
}
