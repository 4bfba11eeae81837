/*
 * Integration tests against the application started by WebTestBase, checking work done at startup
 * and a few simple endpoints. They read the resolved Spring Environment, ask the Kafka broker for
 * its topics, call endpoints through MockMvc and read rows back with JdbcTemplate. One test
 * instead runs SpringInit.prepare against a trimmed copy of the settings and puts the system
 * properties back afterwards, since those properties are process-wide and shared with every other
 * test class in the JVM.
 */
package com.ixremex;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ixremex.util.EncryptUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;

public class StartTest extends WebTestBase {

    @Autowired
    private Environment environment;

    @Test
    public void startDecryptsEncValuesAndCreatesTopics() throws Exception {
        // Reads the value as the running Environment resolves it, after any processing done at
        // startup, and compares it literally.
        assertEquals("basp123", environment.getProperty("config.common.ftp_password"));
        Properties props = new Properties();
        // The broker list comes from the same resolved settings, so this asks the broker the
        // application itself uses; the topic must already exist once startup has finished.
        props.put("bootstrap.servers", environment.getProperty("config.kafka.brokerlist"));
        try (AdminClient admin = AdminClient.create(props)) {
            assertTrue(admin.listTopics().names().get().contains("basp_monitor"));
        }
    }

    @Test
    public void startStopsWithoutAKafkaBrokerList() throws Exception {
        // A temporary conf directory holding application.yaml minus every line that mentions
        // brokerlist, so prepare finds no broker list.
        Path conf = Files.createTempDirectory("conf");
        Files.write(conf.resolve("application.yaml"), Files.readAllLines(Paths.get("conf/application.yaml")).stream()
                .filter(line -> !line.contains("brokerlist")).collect(Collectors.toList()));
        // Both properties are saved and restored in finally because system properties outlive this
        // test and the shared application context and other tests read them.
        String confDir = System.getProperty("conf.dir"), location = System.getProperty("spring.config.location");
        System.setProperty("conf.dir", conf.toString());
        try {
            // prepare reports the failed start by returning false rather than by throwing.
            assertFalse(SpringInit.prepare());
        } finally {
            System.setProperty("conf.dir", confDir);
            System.setProperty("spring.config.location", location);
        }
    }

    @Test
    public void encryptAndLdapAnswerWhatDecryptReverses() throws Exception {
        // The encrypt endpoint's response body is the ciphertext itself; the ldap endpoint must
        // return exactly the same text for the same input, so both give identical output for equal
        // plain text.
        String secret = mvc.perform(get("/basp/api/v1/encrypt/pass.word")).andReturn().getResponse().getContentAsString();
        assertEquals("pass.word", EncryptUtil.decrypt(secret));
        mvc.perform(get("/basp/api/v1/ldap/pass.word")).andExpect(content().string(secret));
    }

    @Test
    public void versionAndComponentStatusComeFromSettings() throws Exception {
        mvc.perform(get("/basp/api/v1/version/buildInfo")).andExpect(jsonPath("$.productName", is("BASP")))
                .andExpect(jsonPath("$.buildVersion", is("20261217")));
        mvc.perform(get("/basp/api/v1/version/noteInfo")).andExpect(jsonPath("$.hotfixInfo", is("no hotfix")));
        // After the note endpoint has read the hotfix file, the JVM must hold no descriptor still
        // open on it.
        assertEquals(0, openFiles("/hotfix.conf"));
        mvc.perform(get("/basp/api/v1/component/status")).andExpect(jsonPath("$.es", is(true)))
                .andExpect(jsonPath("$.hive", is(true)));
    }

    @Test
    public void logIsStoredWithTheUserGivenToUserinfo() throws Exception {
        // Sets the user that later requests are logged under; its own response is not checked.
        mvc.perform(get("/basp/api/v1/userinfo").param("userinfo", "auditor"));
        mvc.perform(post("/basp/api/v1/log").contentType(MediaType.APPLICATION_JSON)
                .content("{\"desc\":\"sync test\",\"func\":\"f\",\"oper\":\"o\",\"result\":\"成功\"}"))
                .andExpect(jsonPath("$.respCode", is(200)));
        // Takes the newest matching row, since earlier runs may have left rows with the same
        // description.
        Map<String, Object> row = jdbc.queryForMap(
                "select * from event_log where description = 'sync test' order by id desc limit 1");
        assertEquals("auditor", row.get("user_name"));
        assertEquals("成功", row.get("result"));
        // A log posted without a detail field is stored as an empty string, not as null.
        assertEquals("", row.get("detail"));
    }
}
