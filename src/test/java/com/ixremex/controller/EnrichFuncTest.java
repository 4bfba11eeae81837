/*
 * Covers the enrichment-function endpoints: create with a unique name and alias, trial runs of a
 * function body, listing, update and delete, and export to and import from zip and XML files.
 * Functions are posted as JSON built from FUNC, whose script upper-cases its input. Each test
 * makes its own names unique, so it works only on its own rows.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;

public class EnrichFuncTest extends RuleTestBase {

    private static final String URL = "/basp/api/v1/enrichfunc";

    /**
     * The placeholders are name, alias, and then raw JSON text placed just before the closing
     * brace to add fields such as input or description; an empty string adds none.
     */
    private static final String FUNC = "{'funcName':'%s','funcAlias':'%s','content':'function (v) { return v.toUpperCase(); }'%s}";

    /**
     * Sends data as the multipart part named file under the given file name; the import checks
     * below show that the extension changes the outcome.
     */
    private ResultActions upload(String url, String name, byte[] data) throws Exception {
        return mvc.perform(fileUpload(URL + url).file(new MockMultipartFile("file", name, null, data)));
    }

    @Test
    public void createVerifyListModifyAndDelete() throws Exception {
        String name = unique("f"), alias = unique("a");
        String id = JsonPath.read(send(post(URL), FUNC, name, alias, "").andReturn().getResponse().getContentAsString(), "$.funcId");
        // A duplicate name gets 140153 and a duplicate alias gets 140154, both with 400.
        send(post(URL), FUNC, name, unique("a"), "").andExpect(status().isBadRequest()).andExpect(jsonPath("$.code", is(140153)));
        send(post(URL), FUNC, unique("f"), alias, "").andExpect(status().isBadRequest()).andExpect(jsonPath("$.code", is(140154)));
        // verify runs the body on input and returns its result, here abc upper-cased.
        send(post(URL + "/verify"), FUNC, name, alias, ",'input':'abc'").andExpect(jsonPath("$.returnValue", is("ABC")));
        // A body that does not parse and one that names java.lang.System both get 140155.
        send(post(URL + "/verify"), "{'funcName':'x','funcAlias':'x','content':'1 +'}").andExpect(jsonPath("$.code", is(140155)));
        send(post(URL + "/verify"), "{'funcName':'x','funcAlias':'x','content':'java.lang.System'}").andExpect(jsonPath("$.code", is(140155)));
        // searchKey matches the alias regardless of case.
        mvc.perform(get(URL).param("searchKey", alias.toUpperCase())).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].funcId", is(id)));
        // A non-numeric page gets 140001.
        mvc.perform(get(URL).param("page", "x")).andExpect(jsonPath("$.code", is(140001)));
        String other = unique("a");
        send(post(URL), FUNC, unique("f"), other, "");
        // An update that adds a description returns it; moving to an alias another function holds
        // gets 409 with the same 140154 as on create.
        send(put(URL + "/" + id), FUNC, name, alias, ",'description':'d'").andExpect(jsonPath("$.description", is("d")));
        send(put(URL + "/" + id), FUNC, name, other, "").andExpect(status().isConflict()).andExpect(jsonPath("$.code", is(140154)));
        // Delete counts only the ids it removed, so the unknown id leaves deleted at 1; an empty
        // body gets 140003.
        send(post(URL + "/del"), "{'funcId':['%s','missing']}", id).andExpect(jsonPath("$.deleted", is(1)));
        send(post(URL + "/del"), "{}").andExpect(jsonPath("$.code", is(140003)));
    }

    @Test
    public void exportDownloadAndImport() throws Exception {
        String name = unique("f");
        String id = JsonPath.read(send(post(URL), FUNC, name, unique("a"), "").andReturn().getResponse().getContentAsString(), "$.funcId");
        // Exporting one id gives a zip whose first entry is an XML file holding the function's
        // name.
        byte[] zip = mvc.perform(get(URL + "/export").param("funcId", id)).andExpect(content().contentType("application/zip"))
                .andReturn().getResponse().getContentAsByteArray();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            Assert.assertTrue(in.getNextEntry().getName().endsWith(".xml"));
            Assert.assertTrue(IOUtils.toString(in, "UTF-8").contains("<funcName>" + name + "</funcName>"));
        }
        // download serves the import template as XML.
        byte[] template = mvc.perform(get(URL + "/download")).andExpect(content().contentType("text/xml"))
                .andReturn().getResponse().getContentAsByteArray();
        // Exporting an unknown id still answers with the enrichfunctions root element instead of
        // an error.
        mvc.perform(get(URL + "/export").param("funcId", "missing")).andExpect(content().string(containsString("<enrichfunctions>")));
        // importcheck on the export finds one conflict because the function still exists, the
        // template yields one error, and a .txt name gets 140092.
        upload("/importcheck", "f.zip", zip).andExpect(jsonPath("$.conflictNum", is(1))).andExpect(jsonPath("$.errorNum", is(0)));
        upload("/importcheck", "t.xml", template).andExpect(jsonPath("$.errorNum", is(1)));
        upload("/importcheck", "t.txt", template).andExpect(jsonPath("$.code", is(140092)));
        // Once the function is deleted the same zip imports it back; a second import is refused
        // with 140122, since the function exists again.
        send(post(URL + "/del"), "{'funcId':['%s']}", id);
        upload("/import", "f.zip", zip).andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].funcName", is(name)));
        upload("/import", "f.zip", zip).andExpect(status().isBadRequest()).andExpect(jsonPath("$.code", is(140122)));
    }
}
