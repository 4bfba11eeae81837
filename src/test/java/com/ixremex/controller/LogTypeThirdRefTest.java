/*
 * Drives the third-party log-type reference endpoints over MockMvc and reads the
 * dest_log_third_ref table directly to check the result. A rebuild, two updates and a delete build
 * a known state. Three malformed requests must then be refused without changing that state.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

public class LogTypeThirdRefTest extends WebTestBase {

    /**
     * refs() reads the whole table, so the exact-list assertions hold only if the rebuild leaves
     * no rows but these prefixed names.
     */
    private final String r = "r" + System.nanoTime();

    private ResultActions call(String op, String body) throws Exception {
        // Bodies are written with single quotes and turned into JSON double quotes here, so a
        // value can't itself contain a quote.
        return mvc.perform(post("/basp/api/v1/logtype/thirdref/" + op).contentType(MediaType.APPLICATION_JSON).content(body.replace('\'', '"')));
    }

    private String refs() {
        // Each row becomes ref_name>log_name, sorted by ref name, in List.toString form, e.g.
        // [r…2>l2, r…3>l3].
        return jdbc.queryForList("select ref_name || '>' || log_name from dest_log_third_ref order by ref_name", String.class).toString();
    }

    @Test
    public void refsAreRebuiltUpdatedAndDeleted() throws Exception {
        call("rebuild", "[{'refName':'" + r + "1','logName':'l1'},{'refName':'" + r + "2','logName':'l1'}]").andExpect(jsonPath("$.code", is(0)));
        call("update", "{'refName':'" + r + "2','logName':'l2'}").andExpect(jsonPath("$.code", is(0)));
        // r3 wasn't in the rebuild, yet it is listed afterwards, so update adds unknown names.
        call("update", "{'refName':'" + r + "3','logName':'l3'}").andExpect(jsonPath("$.code", is(0)));
        call("delete", "{'refNames':['" + r + "1']}").andExpect(jsonPath("$.code", is(0)));
        assertEquals("[" + r + "2>l2, " + r + "3>l3]", refs());
        // One entry lacks logName; the unchanged table afterwards shows r4 was not stored either.
        call("rebuild", "[{'refName':'" + r + "4','logName':'l4'},{'refName':'" + r + "5'}]").andExpect(status().isBadRequest());
        call("update", "{'refName':'','logName':'l'}").andExpect(status().isBadRequest());
        // Sends the key names instead of refNames and expects code 140003.
        call("delete", "{'names':[]}").andExpect(status().isBadRequest()).andExpect(jsonPath("$.code", is(140003)));
        assertEquals("[" + r + "2>l2, " + r + "3>l3]", refs());
    }
}
