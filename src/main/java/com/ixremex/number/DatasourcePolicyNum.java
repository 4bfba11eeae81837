/*
 * Turns one parameter map into a single blocking HTTP call and parses the reply body as an int,
 * with no retry or caching, so each call costs one round trip bounded by the timeouts below.
 */
package com.ixremex.number;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * 向证书 (license) 服务查询许可的数据源策略绑定数: GET http://clientIP:port/license/num?userName=..&client=<请求方地址>,
 * 服务许可时答 200 与数目. 其余回答 (拒绝) 及任何失败都抛出异常, 由调用方取默认数目.
 */
public class DatasourcePolicyNum {

    /**
     * Milliseconds, used for both the connect and the read phase, so an unanswering server fails
     * each phase after about three seconds.
     */
    private static final int TIMEOUT = 3000;

    public static int getOverLimit(Map<String, Object> params) throws IOException {
        HttpServletRequest request = (HttpServletRequest) params.get("request");
        // clientIP and port go in unescaped, while userName and the requester address are
        // URL-encoded; a missing userName is sent as the text null through String.valueOf, and a
        // null request sends an empty client.
        URL url = new URL("http://" + params.get("clientIP") + ":" + params.get("port") + "/license/num?userName="
                + URLEncoder.encode(String.valueOf(params.get("userName")), "UTF-8") + "&client="
                + URLEncoder.encode(request == null ? "" : request.getRemoteAddr(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("license server refused: " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                // The body must be a bare integer with optional surrounding whitespace; anything
                // else throws NumberFormatException, which is not an IOException.
                return Integer.parseInt(IOUtils.toString(in, StandardCharsets.UTF_8).trim());
            }
        } finally {
            connection.disconnect();
        }
    }
}
