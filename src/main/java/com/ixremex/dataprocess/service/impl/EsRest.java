package com.ixremex.dataprocess.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixremex.common.utils.HttpRequest;

/**
 * Elasticsearch REST at es_http_list (set by SpringInit): a call goes to the hosts in turn until one answers with 2xx;
 * its JSON answer (JSONObject or JSONArray), or null when none did.
 */
final class EsRest {

    private EsRest() {
    }

    static Object call(String method, String path, String body) {
        for (String host : System.getProperty("es_http_list", "").split(",")) {
            if (host.trim().isEmpty()) {
                continue;
            }
            String url = "http://" + host.trim() + path;
            String answer = "GET".equals(method) ? HttpRequest.doGet(url)
                    : "DELETE".equals(method) ? HttpRequest.doDelete(url) : HttpRequest.doPut(url, body);
            if (answer != null) {
                return JSON.parse(answer);
            }
        }
        return null;
    }
}
