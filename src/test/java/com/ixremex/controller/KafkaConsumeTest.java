/*
 * Tests the Kafka consume endpoints against local Kafka, ZooKeeper and a YARN REST service. It
 * covers the backlog listing computed from offsets written straight into ZooKeeper, the special
 * flag, and the topic filtering of basp_consumer_load_2_es by dest_log_store. It also covers
 * clearing, which kills a YARN app for one group and sends a restart command for another. Topic
 * and group names carry the current time so each run starts from fresh state.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.WebTestBase;
import com.ixremex.service.kafka.RestartAppService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kafka.utils.ZkUtils;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.client.RestTemplate;

public class KafkaConsumeTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/kafka/consume";
    private static final String YARN = "http://127.0.0.1:8888/ws/v1/cluster/apps";

    /**
     * Writes a group's committed offset for one partition under
     * /consumers/<group>/offsets/<topic>/<partition>, creating parent nodes as needed. A new
     * connection is opened and closed on each call.
     */
    private static void zkOffset(String group, String topic, int partition, long offset) {
        ZkUtils zk = ZkUtils.apply("127.0.0.1:2181", 30000, 30000, false);
        String path = "/consumers/" + group + "/offsets/" + topic + "/" + partition;
        zk.zkClient().createPersistent(path, true);
        zk.zkClient().writeData(path, String.valueOf(offset));
        zk.close();
    }

    private ResultActions list(String group, String topic) throws Exception {
        return mvc.perform(get(URL + "/list").param("consumerGroup", group).param("topic", topic));
    }

    private ResultActions clear(String group) throws Exception {
        // Resetting clear_status to 0 first lets the clear be accepted; the hive test shows that a
        // clear without this reset answers 101.
        jdbc.update("update kafka_consume_group set clear_status = 0 where consume_group_name = ?", group);
        return mvc.perform(post(URL + "/clear").param("consumerGroup", group)).andExpect(jsonPath("$.respCode", is(200)));
    }

    @Test
    public void listShowsBacklogAndSpecialMarking() throws Exception {
        String topic = "t3backlog" + System.currentTimeMillis();
        // The topic has two partitions, but all four messages go to partition 0, and get() waits
        // for each send.
        KafkaTest.createTopics(2, topic);
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            for (int i = 0; i < 4; i++) {
                producer.send(new ProducerRecord<>(topic, 0, null, "m" + i)).get();
            }
        }
        // Committed offset 1 on partition 0 leaves 3 of 4 records unconsumed, which is the 75%
        // checked below.
        zkOffset("basp_setl", topic, 0, 1);
        // Twenty list calls on four threads check that concurrent views all answer 200.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Integer>> views = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            views.add(pool.submit(() -> list("basp_setl", topic).andReturn().getResponse().getStatus()));
        }
        for (Future<Integer> view : views) {
            assertEquals(200, (int) view.get());
        }
        pool.shutdown();
        list("basp_setl", topic).andExpect(jsonPath("$.data.total", is(1)))
                .andExpect(jsonPath("$.data.data[0].unconsumeSize", is(3)))
                .andExpect(jsonPath("$.data.data[0].totalRecordsCount", is(4)))
                .andExpect(jsonPath("$.data.data[0].unconsumeRate", is("75%")))
                .andExpect(jsonPath("$.data.data[0].special", is(0)));
        // flag 1 marks the group and topic as special, and flag 0 clears the mark again.
        mvc.perform(post(URL + "/config").param("consumerGroup", "basp_setl").param("topic", topic).param("flag", "1"));
        list("basp_setl", topic).andExpect(jsonPath("$.data.data[0].special", is(1)));
        mvc.perform(post(URL + "/config").param("consumerGroup", "basp_setl").param("topic", topic).param("flag", "0"));
        list("basp_setl", topic).andExpect(jsonPath("$.data.data[0].special", is(0)));
    }

    @Test
    public void esGroupKeepsOnlyTopicsStoredInEsAndGroupsWithoutOffsetsAreRefused() throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        zkOffset("basp_consumer_load_2_es", "t3es.kept" + ts, 0, 0);
        zkOffset("basp_consumer_load_2_es", "t3es.gone" + ts, 0, 0);
        jdbc.update("insert into dest_log_store (log_name, store_type) values (?, 'SE'), (?, 'DW')", "kept" + ts, "gone" + ts);
        // Both topics carry the timestamp, so the search matches both, but only the one whose log
        // name is stored with type SE remains; the DW one is dropped.
        list("basp_consumer_load_2_es", ts).andExpect(jsonPath("$.data.total", is(1)))
                .andExpect(jsonPath("$.data.data[0].topic", is("t3es.kept" + ts)));
        // A group known to kafka_consume_group but without any offsets is refused with code 101.
        jdbc.update("insert into kafka_consume_group (consume_group_name, clear_status) values (?, 0)", "g3" + ts);
        list("g3" + ts, null).andExpect(jsonPath("$.respCode", is(101)))
                .andExpect(jsonPath("$.errMsg", is("服务没有接入数据，没有积压信息")));
    }

    @Test
    public void clearOfHiveGroupKillsItsYarnAppOnce() throws Exception {
        RestTemplate rest = new RestTemplate();
        String appId = null;
        // Keeps the id of the last RUNNING Kafka2Hive app in queue work; if none runs, appId stays
        // null.
        for (Object app : JSONObject.parseObject(rest.getForObject(YARN + "?queue=work", String.class))
                .getJSONObject("apps").getJSONArray("app")) {
            JSONObject a = (JSONObject) app;
            if (a.getString("name").equals("Kafka2Hive") && a.getString("state").equals("RUNNING")) {
                appId = a.getString("id");
            }
        }
        clear("basp_consumer_load_2_hive");
        assertTrue(rest.getForObject(YARN + "/" + appId + "/state", String.class).contains("KILLED"));
        mvc.perform(post(URL + "/clear/status").param("consumerGroup", "basp_consumer_load_2_hive"))
                .andExpect(jsonPath("$.data.status", is(1)));
        // A second clear without resetting clear_status answers 101, so the app is killed only
        // once.
        mvc.perform(post(URL + "/clear").param("consumerGroup", "basp_consumer_load_2_hive"))
                .andExpect(jsonPath("$.respCode", is(101)));
        // The service gets two addresses, and the first is not the one used above; the kill must
        // still answer 200. The test calls afterPropertiesSet and destroy itself because the
        // object is built with new.
        RestartAppService firstDown = new RestartAppService("127.0.0.2:8888,127.0.0.1:8888");
        firstDown.afterPropertiesSet();
        assertEquals(200, firstDown.killAppService("basp_consumer_load_2_hive").getRespCode());
        firstDown.destroy();
    }

    @Test
    public void clearOfLogGroupSendsItsRestartCommand() throws Exception {
        assertTrue(innerCmds(() -> clear("basp_log")).contains("loadLogparaRestart"));
    }
}
