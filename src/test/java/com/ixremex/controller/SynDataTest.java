/*
 * Covers external data sync into a value mapping. The test creates the mapping with PUT
 * /kvmap/store, then adds, updates and deletes rows through /externaldata/syn. It checks the
 * stored table, then sends bad requests that must return specific messages, and finally issues
 * refresh for a known and an unknown type.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ixremex.WebTestBase;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** External data sync into a value mapping made by PUT /kvmap/store. */
public class SynDataTest extends WebTestBase {

    /**
     * A fresh suffix per test instance names both the mapping's kvid and its table, so runs do not
     * share data.
     */
    private final String type = "syn" + System.nanoTime();

    private ResultActions syn(String type, String op, String rows) throws Exception {
        // The type and the operation (add, update, delete) are path segments, and the body is a
        // JSON array of rows written with ' for ".
        return mvc.perform(post("/basp/api/v1/externaldata/syn/" + type + "/" + op).contentType(MediaType.APPLICATION_JSON)
                .content(rows.replace('\'', '"')));
    }

    private String rows() {
        // The table name is quoted inside the kvmap schema. Each row becomes "k=v", sorted by key,
        // and the list's toString gives e.g. "[a=5]".
        return jdbc.queryForList("select k || '=' || v from kvmap.\"" + type + "\" order by k", String.class).toString();
    }

    @Test
    public void rowsAreAddedUpdatedDeletedAndRefreshed() throws Exception {
        // The mapping has key column k of type string and value column v of type int, with no
        // map_info entries.
        mvc.perform(put("/basp/api/v1/kvmap/store").contentType(MediaType.APPLICATION_JSON).content(("{'kvname':'x','kvid':'"
                + type + "','kname':'k','ktype':'string','vname':'v','vtype':'int','map_info':[]}").replace('\'', '"')))
                .andExpect(jsonPath("$.error", is(0)));
        // b's value is sent as the string '2' into an int column, and the add must still succeed.
        syn(type, "add", "[{'k':'a','v':1},{'k':'b','v':'2'}]").andExpect(jsonPath("$.respCode", is(200)));
        syn(type, "update", "[{'k':'a','v':5}]").andExpect(jsonPath("$.respCode", is(200)));
        syn(type, "delete", "[{'k':'b'}]").andExpect(jsonPath("$.respCode", is(200)));
        // After a=1 becomes 5 and b is deleted, only a=5 is left.
        assertEquals("[a=5]", rows());
        // An empty array, an unknown field x, a row without key k and an unknown type each return
        // their own message.
        syn(type, "add", "[]").andExpect(jsonPath("$.descMsg", is("请输入需要同步的数据")));
        syn(type, "add", "[{'k':'c','x':1}]").andExpect(jsonPath("$.errMsg", is("字段不存在:x")));
        syn(type, "add", "[{'v':1}]").andExpect(jsonPath("$.errMsg", is("缺少字段:k")));
        syn("no" + type, "add", "[{'k':'c'}]").andExpect(jsonPath("$.errMsg", is("数据类型不存在:no" + type)));
        // Adding a key that already exists must fail instead of overwriting.
        syn(type, "add", "[{'k':'a','v':1}]").andExpect(jsonPath("$.errMsg", is("数据增加同步异常")));
        mvc.perform(get("/basp/api/v1/externaldata/syn/" + type + "/refresh")).andExpect(jsonPath("$.respCode", is(200)));
        // Refresh succeeds for the existing type and fails for one without a mapping.
        mvc.perform(get("/basp/api/v1/externaldata/syn/no" + type + "/refresh")).andExpect(jsonPath("$.errMsg", is("下发刷新指令失败")));
    }
}
