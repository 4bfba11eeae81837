/*
 * Shared base for web tests: a static block fills in the directory properties and runs
 * SpringInit.prepare before SpringRunner builds the context, and subclasses then get MockMvc and
 * JdbcTemplate injected. Two helpers sit beside them: innerCmds captures what an action publishes
 * to a Kafka topic, and openFiles counts this process's open descriptors by path suffix.
 */
package com.ixremex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Starts the program as SpringInit.main does (settings from conf/, run from the repo root), once for all tests.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = SpringInit.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
public abstract class WebTestBase {

    static {
        String base = System.getProperty("user.dir");
        // Each value is set only when absent, so -D options given to the test run take precedence
        // over these defaults.
        System.setProperty("base.dir", System.getProperty("base.dir", base));
        System.setProperty("conf.dir", System.getProperty("conf.dir", base + "/conf"));
        System.setProperty("topic.conf", System.getProperty("topic.conf", base + "/conf/topic.yaml"));
        // Runs in the static initializer so it finishes before the application context is created;
        // its return value is ignored here.
        SpringInit.prepare();
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * The inner commands written to basp_inner_cmd while the action runs.
     */
    protected static List<String> innerCmds(Callable<?> action) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            TopicPartition tp = new TopicPartition("basp_inner_cmd", 0);
            consumer.assign(Collections.singleton(tp));
            // position() forces the end offset to be fetched now, because seekToEnd is lazy;
            // without it the offset would be resolved at the first poll, after the action, and its
            // records could be skipped.
            consumer.seekToEnd(Collections.singleton(tp));
            consumer.position(tp);
            action.call();
            List<String> cmds = new ArrayList<>();
            // Keeps polling until one poll of up to a second returns nothing, so each call waits
            // at least one second and stops at the first quiet gap; only partition 0 is read.
            for (ConsumerRecords<String, String> rs; !(rs = consumer.poll(1000)).isEmpty();) {
                rs.forEach(r -> cmds.add(r.value()));
            }
            return cmds;
        }
    }

    /**
     * How many files whose path ends with name this JVM holds open.
     */
    protected static long openFiles(String name) throws IOException {
        // Relies on Linux /proc, where each fd entry is a symbolic link to the opened path; a
        // descriptor closed between listing and reading throws and is simply not counted.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(name);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }
}
