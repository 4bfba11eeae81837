package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixremex.WebTestBase;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.springframework.http.MediaType;

public class ConnexityTestTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/connexity";

    /** Runs a test of the collector towards an FTP target at 127.0.0.1:port; its result once finished. */
    private JSONObject test(String collectorId, int port) throws Exception {
        String body = "{\"collectorId\":\"" + collectorId + "\",\"type\":\"ftp\",\"params\":{\"ip\":\"127.0.0.1\",\"port\":" + port + "}}";
        // The response echoes the collector id under the key collecotrId, spelled as the API
        // returns it.
        String testId = JSON.parseObject(mvc.perform(post(URL + "/test").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.collecotrId", is(collectorId))).andReturn().getResponse().getContentAsString())
                .getString("connexityTestID");
        // Polls up to 100 times with 100 ms pauses, roughly ten seconds, before failing with the
        // test id.
        for (int i = 0; i < 100; i++) {
            JSONObject result = JSON.parseObject(
                    mvc.perform(get(URL + "/query").param("id", testId)).andReturn().getResponse().getContentAsString());
            if (result.getBooleanValue("finished")) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("test " + testId + " never finished");
    }

    @Test
    public void collectorTestsItsFtpTarget() throws Exception {
        String id = CollectorTest.add(mvc, 0, "connexity", "127.0.0.1", "cx" + System.nanoTime());
        // Port 0 lets the system pick a free port; the thread accepts one connection, sends a 220
        // greeting and blocks reading one byte, so the connection stays open while the collector
        // checks it.
        try (ServerSocket ftp = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = ftp.accept()) {
                    s.getOutputStream().write("220 ready\r\n".getBytes());
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the stand-in has gone
                }
            }).start();
            assertEquals(true, test(id, ftp.getLocalPort()).getBoolean("result"));
        }
        int closed;
        // Binding and closing a server socket yields a port that is most likely closed by the time
        // the collector connects.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(false, test(id, closed).getBoolean("result"));
        // For an unknown collector the finished result carries a message rather than a result
        // flag.
        assertEquals("采集器不存在", test("none", closed).getString("message"));
        // Querying an unknown test id gives code 110000.
        mvc.perform(get(URL + "/query").param("id", "none")).andExpect(jsonPath("$.code", is(110000)));
    }
}
