/*
 * Shared helpers for the rule tests. send turns a format string into a JSON body, create POSTs
 * that body and returns the new id, and delete posts a batch delete. The path constants are the
 * collections those helpers are called with.
 */
package com.ixremex.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;
import com.jayway.jsonpath.JsonPath;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Requests of the rule tests: JSON bodies written with ' for ", names unique between runs.
 */
abstract class RuleTestBase extends WebTestBase {

    static final String POLICIES = "/basp/api/v1/policies";
    static final String DETAILS = "/basp/api/v1/policydetails";
    static final String PARSE = "/basp/api/v1/parserules";
    static final String GROUP = "/basp/api/v1/grouprules";
    static final String ENRICH = "/basp/api/v1/enrichrules";

    /**
     * nanoTime keeps names apart between runs, though not between two calls in the same
     * nanosecond.
     */
    static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Formatting happens before the quote swap, so any ' in args also becomes ". The body
     * therefore cannot contain a literal apostrophe.
     */
    ResultActions send(MockHttpServletRequestBuilder request, String json, Object... args) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON)
                .content(String.format(json, args).replace('\'', '"')));
    }

    /**
     * The request must answer 200. $.id is read from the response body, so this only works where
     * the endpoint returns the created object with a string id.
     */
    String create(String url, String json, Object... args) throws Exception {
        String body = send(post(url), json, args).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString();
        return JsonPath.read(body, "$.id");
    }

    ResultActions delete(String url, String... ids) throws Exception {
        // Joining with "','" inside ['%s'] builds a JSON array, e.g. ids a and b give
        // {"method":"delete","ids":["a","b"]}.
        return send(post(url + "/batchaction"), "{'method':'delete','ids':['%s']}", String.join("','", ids));
    }
}
