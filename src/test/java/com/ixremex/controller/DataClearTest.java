/*
 * Tests the data-clear API against Elasticsearch on port 9200 and WebHDFS on port 9870, seeded
 * afresh before each test. The before-method registers a log type in both the SE and DW stores. It
 * writes one document into each of four indices named after that type and a 5-byte file under one
 * partition directory. It also stores a strategy of 180 hoped-for save days and a disk threshold
 * of 90. The tests then list, filter, protect and delete that data, and read the strategy, the
 * dashboard and the SOC disk figures.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;
import com.ixremex.common.utils.HttpRequest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

/** DataClearController over the Elasticsearch (9200) and WebHDFS (9870) stand-ins. */
public class DataClearTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/dataclear";
    private static final String ES = "http://127.0.0.1:9200/";
    /**
     * Warehouse root; each log type is a directory holding partition directories such as
     * dt=20200101.
     */
    private static final String HDFS = "http://127.0.0.1:9870/webhdfs/v1/user/hive/warehouse/";

    /**
     * Log type name unique to this run; it prefixes every index and names the HDFS directory.
     */
    private String log;
    /**
     * Name of the index for the current day, the only seeded entry within the hoped-for save days.
     */
    private String today;

    /** A log type in both stores: SE indices of 2020-01-01, 2020-02 and today, DW partition dt=20200101 (5 bytes). */
    @Before
    public void data() throws Exception {
        log = "dc" + System.nanoTime();
        today = log + "-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
        // One row per store type, so that listing finds the log type in both SE and DW.
        jdbc.update("insert into dest_log_store (log_name, store_type) values (?, 'SE'), (?, 'DW')", log, log);
        // Three names follow the daily, monthly and current-day patterns, and the fourth has a
        // suffix that is not a date; the list totals four with the one DW partition, so that
        // fourth index is not listed.
        for (String index : new String[] {log + "-2020.01.01", log + "-2020.02", today, log + "-x"}) {
            HttpRequest.doPut(ES + index + "/_doc/1", "{\"msg\":\"x\"}");
        }
        // op=CREATE writes the 5-byte body as a file in the partition, which the DW listing then
        // reports as dataSize 5.
        HttpRequest.doPut(HDFS + log + "/dt=20200101/part-0?op=CREATE", "12345");
        // With 180 hoped-for days the older indices exceed the limit while the current day's does
        // not.
        mvc.perform(post(URL + "/strategy").contentType(MediaType.APPLICATION_JSON).content("{\"hopeSaveDays\":180,\"diskThreshold\":90}"))
                .andExpect(jsonPath("$.respCode", is(200)));
    }

    @Test
    public void listFiltersOrdersAndPages() throws Exception {
        // With no paging parameters the list falls back to page 1 and page size 20.
        mvc.perform(get(URL + "/list")).andExpect(status().isOk()).andExpect(jsonPath("$.page", is(1)))
                .andExpect(jsonPath("$.pageSize", is(20)));
        // In the default order the daily index comes first, with dataSize 11 and exceedHope 1, and
        // the monthly index comes third, with its dataDate shown as year and month only.
        mvc.perform(get(URL + "/list").param("likeQuery", log)).andExpect(jsonPath("$.total", is(4)))
                .andExpect(jsonPath("$.data[0].dataName", is(log + "-2020.01.01")))
                .andExpect(jsonPath("$.data[0].dataSize", is(11))).andExpect(jsonPath("$.data[0].exceedHope", is(1)))
                .andExpect(jsonPath("$.data[2].dataDate", is("2020-02")));
        mvc.perform(get(URL + "/list").param("likeQuery", log).param("storeType", "DW"))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].dataName", is("dt=20200101")))
                .andExpect(jsonPath("$.data[0].dataSize", is(5)));
        mvc.perform(get(URL + "/list").param("likeQuery", log).param("exceedHope", "0"))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].dataName", is(today)));
        // Partition type month on SE keeps only the monthly index.
        mvc.perform(get(URL + "/list").param("likeQuery", log).param("partitionType", "month").param("storeType", "SE"))
                .andExpect(jsonPath("$.total", is(1)));
        // Four entries sorted by size descending, one per page; the second is an SE entry.
        mvc.perform(get(URL + "/list").param("likeQuery", log).param("orderColumn", "dataSize").param("order", "desc")
                .param("pageSize", "1").param("page", "2")).andExpect(jsonPath("$.total", is(4)))
                .andExpect(jsonPath("$.data.length()", is(1))).andExpect(jsonPath("$.data[0].storeType", is("SE")));
        // An unknown sort column gives 400.
        mvc.perform(get(URL + "/list").param("orderColumn", "nothing")).andExpect(status().isBadRequest());
    }

    @Test
    public void minSaveDaysProtectsDataAndDeleteRemovesIt() throws Exception {
        // minSaveDays must be above 0, so 0 is rejected with a validation message; the next call
        // shows that an unknown log type gets the update-failed message.
        mvc.perform(put(URL + "/update_min_save_days").param("logTypeName", log).param("minSaveDays", "0"))
                .andExpect(jsonPath("$.errMsg", is("最小保留天数必须大于0")));
        mvc.perform(put(URL + "/update_min_save_days").param("logTypeName", "no" + log).param("minSaveDays", "3"))
                .andExpect(jsonPath("$.errMsg", is("更新最小保留天数失败")));
        // Protects this log type's SE data for 30 days; afterwards only the current day's index is
        // listed as important.
        mvc.perform(put(URL + "/update_min_save_days").param("logTypeName", log).param("storeType", "SE").param("minSaveDays", "30"))
                .andExpect(jsonPath("$.respCode", is(200)));
        mvc.perform(get(URL + "/list").param("likeQuery", log).param("importance", "1"))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].dataName", is(today)));
        // A delete that includes a protected entry fails as a whole with 400 and 146001, so the
        // monthly index sent with it stays and can be deleted below.
        mvc.perform(post(URL + "/delete").contentType(MediaType.APPLICATION_JSON).content(items("SE", today, "SE", log + "-2020.02")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code", is(146001)));
        // Deleting unprotected entries from both stores succeeds and reports per-store figures,
        // with SE first.
        mvc.perform(post(URL + "/delete").contentType(MediaType.APPLICATION_JSON).content(items("SE", log + "-2020.02", "DW", "dt=20200101")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.stores[0].storeType", is("SE")))
                .andExpect(jsonPath("$.stores[1].totalSize", greaterThan(0L)));
        // Checks each store directly; the index is matched together with its closing quote so that
        // longer names sharing the prefix do not count.
        assertFalse(HttpRequest.doGet(ES + "_cat/indices?format=json&bytes=b").contains(log + "-2020.02\""));
        assertFalse(HttpRequest.doGet(HDFS + log + "?op=LISTSTATUS").contains("dt="));
        // Deleting the partition that was already removed gives 404.
        mvc.perform(post(URL + "/delete").contentType(MediaType.APPLICATION_JSON).content(items("DW", "dt=20200101")))
                .andExpect(status().isNotFound());
    }

    @Test
    public void strategyDashboardAndSocDiskUsage() throws Exception {
        // hopeSaveDays 0 is rejected, which leaves the 180 stored by the before-method.
        mvc.perform(post(URL + "/strategy").contentType(MediaType.APPLICATION_JSON).content("{\"hopeSaveDays\":0}"))
                .andExpect(status().isBadRequest());
        mvc.perform(get(URL + "/strategy")).andExpect(jsonPath("$.hopeSaveDays", is(180)));
        // The dashboard lists DW second, with a dataSize above 4 because the 5-byte partition
        // counts.
        mvc.perform(get(URL + "/dashboard")).andExpect(jsonPath("$.diskThreshold", is(90)))
                .andExpect(jsonPath("$.stores[1].storeType", is("DW"))).andExpect(jsonPath("$.stores[1].dataSize", greaterThan(4)));
        mvc.perform(get(URL + "/soc/diskused")).andExpect(jsonPath("$.stores[0].totalSize", greaterThan(0L)));
    }

    /**
     * Builds the JSON delete body from pairs of store type and data name, all under this run's log
     * type; an odd number of arguments throws ArrayIndexOutOfBoundsException when it reaches the
     * missing last name.
     */
    private String items(String... storeAndName) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < storeAndName.length; i += 2) {
            b.append(i == 0 ? "" : ",").append("{\"logTypeName\":\"").append(log).append("\",\"storeType\":\"")
                    .append(storeAndName[i]).append("\",\"dataName\":\"").append(storeAndName[i + 1]).append("\"}");
        }
        return b.append("]").toString();
    }
}
