/*
 * Feeds collector and module status reports through a local Kafka topic, then checks how the
 * monitoring endpoints list, age and average them. The reports are consumed asynchronously, so
 * each test first calls report(). report() sends the reports and polls one endpoint until a marker
 * appears, and only then do the assertions run. Names, serial numbers and IPs embed the start time
 * ts, so rows from earlier runs don't match the filters.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;

import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class MonitorTest extends WebTestBase {

    private static final String API = "/basp/api/v1";

    /**
     * Milliseconds, used to make names unique.
     */
    private final long ts = System.currentTimeMillis();

    /**
     * The same instant in seconds, the unit of the reports' time field and of the start
     * parameters.
     */
    private final long now = ts / 1000;

    private static Properties kafka() {
        Properties p = new Properties();
        p.put("bootstrap.servers", "127.0.0.1:9092");
        p.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        p.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        return p;
    }

    /** Puts the reports on basp_monitor, then waits until the request's answer names the last one's mark. */
    private void report(MockHttpServletRequestBuilder req, String mark, String... reports) throws Exception {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(kafka())) {
            for (String r : reports) {
                // Each send is awaited with get(), so all records are acknowledged before polling
                // starts.
                producer.send(new ProducerRecord<>("basp_monitor", r.replace('\'', '"'))).get();
            }
        }
        // Polls at most 40 times, 500 ms apart, for about 20 seconds. If the mark never appears,
        // the loop just ends and the assertions that follow fail.
        for (int i = 0; i < 40 && !mvc.perform(req).andReturn().getResponse().getContentAsString().contains(mark); i++) {
            Thread.sleep(500);
        }
    }

    private String collector(String sn, String ip, long time, String more) {
        // The name is always m8c plus ts plus sn, which the list tests filter on. more is appended
        // raw, so it must start with a comma.
        return "{'sn':'" + sn + "','name':'m8c" + ts + sn + "','ip':'" + ip + "','time':" + time + more + "}";
    }

    @Test
    public void collectorListKeepsOnePerIp() throws Exception {
        MockHttpServletRequestBuilder all = get(API + "/collector/list").param("name", "m8c" + ts).param("page", "0")
                .param("size", "0");
        report(all, ts + "2", collector(ts + "1", "10.8.0.1", now, ""), collector("u" + ts, "10.8.0.1", now - 600, ""),
                collector("v" + ts, "10.8.0.2", now - 600, ""), collector("w" + ts, "10.8.0.3", now - 600, ""),
                collector(ts + "2", "10.8.0.3", now - 600, ""));
        // total counts all five, but page 0 with size 0 returns one per IP. ts1 comes first with
        // stat 1, then v, then ts2, the later of the two sent for 10.8.0.3.
        mvc.perform(all).andExpect(jsonPath("$.total", is(5))).andExpect(jsonPath("$.data[0].sn", is(ts + "1")))
                .andExpect(jsonPath("$.data[0].stat", is(1)))
                .andExpect(jsonPath("$.data[*].sn", containsInAnyOrder(ts + "1", ts + "2", "v" + ts)));
        // A paged request brings superseded collectors back: page 2 of size 2 holds u and v, and
        // total stays 5.
        mvc.perform(get(API + "/collector/list").param("name", "m8c" + ts).param("page", "2").param("size", "2"))
                .andExpect(jsonPath("$.data[*].sn", containsInAnyOrder("u" + ts, "v" + ts)))
                .andExpect(jsonPath("$.total", is(5)));
    }

    @Test
    public void epsHistoryAveragesEachStep() throws Exception {
        // t0 is 100 seconds back, so every report lies inside both query windows.
        long t0 = now - 100;
        String sn = "e" + ts, module = "m8mod" + ts;
        MockHttpServletRequestBuilder eps = get(API + "/eps").param("start", "" + t0).param("period", "20")
                .param("density", "5");
        // Three reports for one collector at t0+1, t0+2 and t0+12, plus one module report at t0+6.
        // The mark is the module name, taken from the last report.
        report(eps, module, collector(sn, "10.8.1.1", t0 + 1, ",'eps':10"), collector(sn, "10.8.1.1", t0 + 2, ",'eps':20"),
                collector(sn, "10.8.1.1", t0 + 12, ",'eps':5"),
                "{'module':'" + module + "','ip':'10.8.1.2','eps':7,'time':" + (t0 + 6) + "}");
        // Density 12 over period 30 comes back as density 10, which gives three steps. t0..t0+10
        // averages 10 and 20 to 15.0, t0+10..t0+20 holds only 5.0, and the last step has no
        // reports, so it is 0.0.
        mvc.perform(get(API + "/collector/speed").param("id", sn).param("start", "" + t0).param("period", "30")
                .param("density", "12")).andExpect(jsonPath("$.density", is(10)))
                .andExpect(jsonPath("$.data." + sn, is(Arrays.asList(15.0, 5.0, 0.0))));
        // Period 20 with density 5 gives four five-second steps, and the module's single report at
        // t0+6 lands in the second one.
        mvc.perform(eps).andExpect(jsonPath("$.data." + module, is(Arrays.asList(0.0, 7.0, 0.0, 0.0))));
        // Period 9 with density 6, with no start given, is refused with code 110001.
        mvc.perform(get(API + "/eps").param("period", "9").param("density", "6")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code", is(110001)));
    }

    @Test
    public void collectorResourceIsTheLastReport() throws Exception {
        String sn = "r" + ts;
        MockHttpServletRequestBuilder req = get(API + "/collector/resource").param("id", sn);
        // The mark is the disk value 56, which the resource answer contains only once this report
        // is served.
        report(req, "56", collector(sn, "10.8.2.1", now, ",'cpu':12,'mem':34,'disk':56"));
        mvc.perform(req).andExpect(jsonPath("$.cpu", is(12))).andExpect(jsonPath("$.disk", is(56)))
                .andExpect(jsonPath("$.stat", is(1)));
        // An empty id is a parameter error with 110001, while an unknown id is a 404.
        mvc.perform(get(API + "/collector/resource").param("id", "")).andExpect(jsonPath("$.code", is(110001)));
        mvc.perform(get(API + "/collector/resource").param("id", "none" + ts)).andExpect(status().isNotFound());
    }

    @Test
    public void bmAnswersFromClusterAndReports() throws Exception {
        // The IP is derived from ts so each run reports a fresh address below 250 in both octets.
        // For example, ts 1700000000123 gives 1700000000 % 250 = 0 and 123 % 250 = 123, so
        // 10.88.0.123.
        String module = "bm8" + ts, ip = "10.88." + (ts / 1000 % 250) + "." + (ts % 250);
        MockHttpServletRequestBuilder services = get(API + "/bm/services");
        // Two reports on one IP: a ten-minute-old one under another module name, then a current
        // one with cpu 41.
        report(services, module, "{'module':'old" + module + "','ip':'" + ip + "','time':" + (now - 600) + "}",
                "{'module':'" + module + "','ip':'" + ip + "','cpu':41,'time':" + now + "}");
        // The cluster's kafka service and the fresh module show stat 1, and the old module shows
        // stat 0.
        mvc.perform(services).andExpect(jsonPath("$.services[?(@.name == 'kafka')].stat", hasItem(1)))
                .andExpect(jsonPath("$.services[?(@.name == 'old" + module + "')].stat", hasItem(0)))
                .andExpect(jsonPath("$.services[?(@.name == '" + module + "')].stat", hasItem(1)));
        mvc.perform(get(API + "/bm/nodes")).andExpect(jsonPath("$.nodes[?(@.ip == '127.0.0.1')].stat", hasItem(1)))
                .andExpect(jsonPath("$.nodes[?(@.ip == '" + ip + "')].services[0]", hasItem(module)));
        mvc.perform(get(API + "/bm/load")).andExpect(jsonPath("$.nodes[?(@.ip == '" + ip + "')].cpu", hasItem(41)));
        mvc.perform(get(API + "/bm/login")).andExpect(jsonPath("$.url", is("http://127.0.0.1:8080/")));
    }

    @Test
    public void kvmapIsStoredAsTableAndListed() throws Exception {
        String kvid = "kv8" + ts;
        // Stores a two-row map. The value innerCmds returns while the request runs must contain
        // dictRefresh.
        assertTrue(innerCmds(() -> mvc.perform(put(API + "/kvmap/store").contentType(MediaType.APPLICATION_JSON).content(("{'kvname':'映射',"
                + "'kvid':'" + kvid + "','kname':'k','ktype':'string','vname':'v','vtype':'int',"
                + "'map_info':[{'k':'a','v':1},{'k':'b','v':2}]}").replace('\'', '"')))
                .andExpect(jsonPath("$.error", is(0)))).contains("dictRefresh"));
        // The map is read back straight from the kvmap schema, in a table named after kvid with k
        // and v as columns.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject("select v from kvmap.\"" + kvid + "\" where k = 'b'", Integer.class));
        // fields=1 adds the column names, k then v, and the table's desc carries kvname.
        mvc.perform(get(API + "/storge/desc").param("db", "kvmap").param("table", kvid).param("fields", "1"))
                .andExpect(jsonPath("$[0].db", is("kvmap"))).andExpect(jsonPath("$[0].tables[0].desc", is("映射")))
                .andExpect(jsonPath("$[0].tables[0].fields[*].name", is(Arrays.asList("k", "v"))));
        // Without parameters every schema is listed, public among them, and fields are left out.
        mvc.perform(get(API + "/storge/desc")).andExpect(jsonPath("$[*].db", hasItem("public")))
                .andExpect(jsonPath("$[0].tables[0].fields").doesNotExist());
        // A body with only kvname fails validation with 110001.
        mvc.perform(put(API + "/kvmap/store").contentType(MediaType.APPLICATION_JSON).content("{\"kvname\":\"x\"}"))
                .andExpect(jsonPath("$.code", is(110001)));
        // A complete body whose ktype is blob answers error -1 rather than a validation code.
        mvc.perform(put(API + "/kvmap/store").contentType(MediaType.APPLICATION_JSON).content(("{'kvname':'x','kvid':'"
                + kvid + "','kname':'k','ktype':'blob','vname':'v','vtype':'int'}").replace('\'', '"')))
                .andExpect(jsonPath("$.error", is(-1)));
    }
}
