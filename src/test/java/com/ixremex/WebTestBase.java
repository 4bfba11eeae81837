package com.ixremex;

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
        System.setProperty("base.dir", System.getProperty("base.dir", base));
        System.setProperty("conf.dir", System.getProperty("conf.dir", base + "/conf"));
        System.setProperty("topic.conf", System.getProperty("topic.conf", base + "/conf/topic.yaml"));
        SpringInit.prepare();
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;
}
