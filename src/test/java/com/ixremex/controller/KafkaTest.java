package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;

import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.junit.Test;
import org.springframework.http.MediaType;

public class KafkaTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/kafka/topic";

    /**
     * Creates every named topic with the same partition count and replication factor 1, blocking
     * until all exist. A name that already exists makes get() throw.
     */
    static void createTopics(int partitions, String... names) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        try (AdminClient admin = AdminClient.create(props)) {
            NewTopic[] topics = new NewTopic[names.length];
            for (int i = 0; i < names.length; i++) {
                topics[i] = new NewTopic(names[i], partitions, (short) 1);
            }
            admin.createTopics(Arrays.asList(topics)).all().get();
        }
    }

    @Test
    public void topicsAreFilteredAndPaged() throws Exception {
        // The timestamp makes the prefix new on each run, so the search key matches exactly the
        // two topics created here.
        String prefix = "t3list" + System.currentTimeMillis();
        createTopics(2, prefix + "a", prefix + "b");
        // Page 2 with page size 1 returns b, so pages count from 1 and a comes before b.
        mvc.perform(get(URL).param("searchKey", prefix).param("page", "2").param("pageSize", "1"))
                .andExpect(jsonPath("$.total", is(2))).andExpect(jsonPath("$.data.length()", is(1)))
                .andExpect(jsonPath("$.data[0].topicName", is(prefix + "b")))
                .andExpect(jsonPath("$.data[0].partitions", is(2)));
        // A non-numeric page answers 400 with code 140001.
        mvc.perform(get(URL).param("page", "x")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code", is(140001)));
    }

    @Test
    public void alterAddsPartitionsOnly() throws Exception {
        String topic = "t3.alter" + System.currentTimeMillis();
        createTopics(1, topic);
        mvc.perform(put(URL + "/" + topic).contentType(MediaType.APPLICATION_JSON).content("{\"partitions\":3}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.topicName", is(topic)))
                .andExpect(jsonPath("$.partitions", is(3)));
        // Going from 3 down to 2 partitions answers 400, and a topic that doesn't exist answers
        // 404.
        mvc.perform(put(URL + "/" + topic).contentType(MediaType.APPLICATION_JSON).content("{\"partitions\":2}"))
                .andExpect(status().isBadRequest());
        mvc.perform(put(URL + "/no" + topic).contentType(MediaType.APPLICATION_JSON).content("{\"partitions\":2}"))
                .andExpect(status().isNotFound());
    }
}
