/*
 * Sends single PUT, GET or DELETE requests and returns the response body as a string. Each public
 * method builds its request and hands it to execute, which opens a fresh default client per call
 * and closes both the response and the client before returning. Non-2xx answers and exceptions are
 * logged and both become null, so callers cannot tell a failed connection from an error status.
 */
package com.ixremex.common.utils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call returns the answer's body, or null when the request fails or isn't answered with 2xx.
 */
public class HttpRequest {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequest.class);

    /**
     * PUTs a JSON body.
     */
    public static String doPut(String url, String jsonBody) {
        HttpPut put = new HttpPut(url);
        put.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        return execute(put);
    }

    public static String doGet(String url) {
        return execute(new HttpGet(url));
    }

    public static String doDelete(String url) {
        return execute(new HttpDelete(url));
    }

    private static String execute(HttpRequestBase request) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            try (CloseableHttpResponse response = client.execute(request)) {
                // The body is read before the status check so it can be logged alongside an error
                // status; it is decoded as UTF-8.
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                int status = response.getStatusLine().getStatusCode();
                // Integer division keeps only the status class: 201 gives 2 and passes, 404 gives
                // 4 and fails.
                if (status / 100 != 2) {
                    logger.error("{} {} answered {}: {}", request.getMethod(), request.getURI(), status, body);
                    return null;
                }
                return body;
            }
        } catch (Exception e) {
            logger.error(request.getMethod() + " " + request.getURI() + " failed", e);
            return null;
        }
    }
}
