/*
 * Tests the data-management API for value mappings and data fields: create, search, page, update,
 * delete, export and import, plus field types and time templates. Static helpers build JSON and
 * multipart requests and in-memory xlsx workbooks, and read response bodies and downloads.
 * innerCmds, from the base class, runs an action and returns a result that the tests search for
 * dictRefresh, which tells mapping changes that refresh dictionaries from ones that do not. Names
 * carry System.nanoTime so that runs do not clash on unique names.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class DataFieldTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/datamanage";

    /**
     * A workbook with a header row, then one row per tab-separated string.
     */
    static byte[] xlsx(String... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("header");
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(r + 1);
                // Limit -1 keeps trailing empty strings, so "\t\tip" yields three cells: "", ""
                // and "ip"; every cell is written as text.
                String[] cells = rows[r].split("\t", -1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Body of an already performed request, read as a string.
     */
    static String body(ResultActions actions) throws Exception {
        return actions.andReturn().getResponse().getContentAsString();
    }

    static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Sends the bytes as a multipart part named file, with no content type of its own.
     */
    static MockHttpServletRequestBuilder upload(String url, String fileName, byte[] data) {
        return fileUpload(url).file(new MockMultipartFile("file", fileName, null, data));
    }

    /**
     * Fails unless the response is 200 with exactly the given content type, then returns the raw
     * bytes.
     */
    static byte[] download(ResultActions actions, String contentType) throws Exception {
        return actions.andExpect(status().isOk()).andExpect(content().contentType(contentType)).andReturn()
                .getResponse().getContentAsByteArray();
    }

    private String createMapping(String name) throws Exception {
        // Mapping with three pairs, keys 1, 2 and 3 mapped to one, two and three.
        String kv = "{\"kvname\":\"" + name + "\",\"kname\":\"code\",\"ktype\":\"string\",\"vname\":\"label\","
                + "\"vtype\":\"string\",\"mapInfo\":[{\"kinfo\":\"1\",\"vinfo\":\"one\"},"
                + "{\"kinfo\":\"2\",\"vinfo\":\"two\"},{\"kinfo\":\"3\",\"vinfo\":\"three\"}]}";
        // One-element array so that the lambda can hand out the new kvid, because locals captured
        // by a lambda must be effectively final.
        String[] kvid = new String[1];
        // Creating the mapping must trigger a dictRefresh.
        assertTrue(innerCmds(() -> kvid[0] = JsonPath.read(body(mvc.perform(json(post(URL + "/mappings"), kv))
                .andExpect(status().isOk()).andExpect(jsonPath("$.mapInfo.length()", is(3)))), "$.kvid"))
                .contains("dictRefresh"));
        // Creating the same name again is a conflict: 409 with 140024.
        mvc.perform(json(post(URL + "/mappings"), kv)).andExpect(status().isConflict())
                .andExpect(jsonPath("$.code", is(140024)));
        return kvid[0];
    }

    private String createField(String name) throws Exception {
        // New fields come back typed DEST; the fieldId of the response is returned.
        return JsonPath.read(body(mvc.perform(json(post(URL + "/fields"),
                "{\"fieldName\":\"" + name + "\",\"fieldAlias\":\"别名\",\"fieldType\":\"ip\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.type", is("DEST")))), "$.fieldId");
    }

    @Test
    public void valueMappingsAreSearchedChangedAndDeleted() throws Exception {
        String name = "kv" + System.nanoTime();
        String kvid = createMapping(name);
        // A body with only kname gives 400.
        mvc.perform(json(post(URL + "/mappings"), "{\"kname\":\"a\"}")).andExpect(status().isBadRequest());
        mvc.perform(get(URL + "/mappings").param("kvname", name)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].kvid", is(kvid)));
        // A non-numeric page gives 140001.
        mvc.perform(get(URL + "/mappings").param("page", "x")).andExpect(jsonPath("$.code", is(140001)));
        mvc.perform(get(URL + "/mappings/quicksearch").param("kvname", name)).andExpect(jsonPath("$.total", is(1)));
        // A value search for t matches two and three; page 2 of size 1 holds the second of these,
        // key 3.
        mvc.perform(get(URL + "/getById").param("kvid", kvid).param("type", "value").param("name", "t")
                .param("page", "2").param("pageSize", "1")).andExpect(jsonPath("$.total", is(2)))
                .andExpect(jsonPath("$.data[0].kinfo", is("3")));
        // Looks up only keys 1 and 3; the second result maps to three.
        mvc.perform(get(URL + "/getDetailInfo").param("kvid", kvid).param("kvInfos", "1,3"))
                .andExpect(jsonPath("$.total", is(2))).andExpect(jsonPath("$.data[1].vinfo", is("three")));
        // The update replaces the three pairs with the single given pair, 9 to nine, and changes
        // kname to id.
        mvc.perform(json(put(URL + "/mappings/" + kvid), "{\"kvname\":\"" + name + "\",\"kname\":\"id\","
                + "\"mapInfo\":[{\"kinfo\":\"9\",\"vinfo\":\"nine\"}]}")).andExpect(jsonPath("$.kname", is("id")))
                .andExpect(jsonPath("$.mapInfo.length()", is(1)));
        // updateKvDef renames the mapping, and with an empty mapInfo the pair 9 is still there
        // afterwards.
        mvc.perform(json(put(URL + "/updateKvDef/" + kvid), "{\"kvname\":\"" + name + "x\",\"mapInfo\":[]}"))
                .andExpect(jsonPath("$.kvname", is(name + "x"))).andExpect(jsonPath("$.mapInfo[0].kinfo", is("9")));
        // Updating an unknown kvid gives 404.
        mvc.perform(json(put(URL + "/mappings/nope"), "{\"kvname\":\"n\"}")).andExpect(status().isNotFound());
        mvc.perform(get(URL + "/mappings/searchDeatails").param("kvId", kvid)).andExpect(status().isOk());
        String del = "{\"kvid\":[\"" + kvid + "\"]}";
        // The first delete removes one mapping and triggers a dictRefresh; repeating it deletes
        // nothing and triggers none.
        assertTrue(innerCmds(() -> mvc.perform(json(post(URL + "/mappings/del"), del))
                .andExpect(jsonPath("$.deleted", is(1)))).contains("dictRefresh"));
        assertFalse(innerCmds(() -> mvc.perform(json(post(URL + "/mappings/del"), del))
                .andExpect(jsonPath("$.deleted", is(0)))).contains("dictRefresh"));
        // A bare array in place of the kvid object gives 140003.
        mvc.perform(json(post(URL + "/mappings/del"), "[]")).andExpect(jsonPath("$.code", is(140003)));
    }

    @Test
    public void valueMappingsExportAndImportAgain() throws Exception {
        String name = "kvx" + System.nanoTime();
        String kvid = createMapping(name);
        // Export of an existing mapping arrives as a zip; a User-Agent header is sent with the
        // request.
        byte[] zip = download(mvc.perform(get(URL + "/mappings/export").param("kvid", kvid)
                .header("User-Agent", "junit")), "application/zip");
        // Checking the zip while the mapping still exists finds no errors and one conflict naming
        // it.
        mvc.perform(upload(URL + "/mappings/importcheck", "m.zip", zip)).andExpect(jsonPath("$.errorNum", is(0)))
                .andExpect(jsonPath("$.conflictNum", is(1))).andExpect(jsonPath("$.conflicts[0]", containsString(name)));
        // The same bytes under a .txt name are refused with 140091, so the file name decides
        // whether the upload is accepted.
        mvc.perform(upload(URL + "/mappings/importcheck", "m.txt", zip)).andExpect(jsonPath("$.code", is(140091)));
        // Deleting first lets the import create the mapping anew.
        mvc.perform(json(post(URL + "/mappings/del"), "{\"kvid\":[\"" + kvid + "\"]}"));
        assertTrue(innerCmds(() -> mvc.perform(upload(URL + "/mappings/import", "m.zip", zip))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].kvname", is(name)))
                .andExpect(jsonPath("$.data[0].mapInfo[2].vinfo", is("three")))).contains("dictRefresh"));
        // A second import collides on the name with 140024, as a duplicate create does.
        mvc.perform(upload(URL + "/mappings/import", "m.zip", zip)).andExpect(jsonPath("$.code", is(140024)));
        mvc.perform(upload(URL + "/mappings/importcheck", "m.xlsx", xlsx("\tk\tstring\tv\tstring\t\t1\ta")))
                .andExpect(jsonPath("$.errorNum", is(1))).andExpect(jsonPath("$.errors[0]", containsString("第2行")));
        // A workbook with only the header row gives 140122.
        mvc.perform(upload(URL + "/mappings/import", "m.xlsx", xlsx())).andExpect(jsonPath("$.code", is(140122)));
        // An unknown kvid still downloads, but as an Excel file rather than a zip.
        download(mvc.perform(get(URL + "/mappings/export").param("kvid", "nope").header("User-Agent", "junit")),
                "application/vnd.ms-excel");
    }

    @Test
    public void fieldsAreSearchedChangedCountedAndDeleted() throws Exception {
        String name = "f" + System.nanoTime();
        String fieldId = createField(name);
        // The same fieldName again is a conflict: 409 with 140027.
        mvc.perform(json(post(URL + "/fields"), "{\"fieldName\":\"" + name + "\",\"fieldType\":\"ip\"}"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code", is(140027)));
        // A create without fieldType is refused with 400.
        mvc.perform(json(post(URL + "/fields"), "{\"fieldName\":\"x" + name + "\"}")).andExpect(status().isBadRequest());
        mvc.perform(get(URL + "/fields").param("searchKey", name).param("order", "DESC"))
                .andExpect(jsonPath("$.total", is(1))).andExpect(jsonPath("$.data[0].fieldId", is(fieldId)));
        // An unknown sort column gives 400.
        mvc.perform(get(URL + "/fields").param("orderColumn", "nope")).andExpect(status().isBadRequest());
        mvc.perform(get(URL + "/fields/quicksearch").param("fieldName", name)).andExpect(jsonPath("$.total", is(1)));
        // The new field is DEST, so a quick search restricted to SRC finds nothing.
        mvc.perform(get(URL + "/fields/quicksearch").param("fieldName", name).param("type", "SRC"))
                .andExpect(jsonPath("$.total", is(0)));
        // Changing the type to string and setting logId log1 lets the quick search by that logId
        // find the field.
        mvc.perform(json(put(URL + "/fields/" + fieldId), "{\"fieldName\":\"" + name + "\",\"fieldType\":\"string\","
                + "\"logId\":\"log1\"}")).andExpect(jsonPath("$.fieldType", is("string")));
        mvc.perform(get(URL + "/fields/quicksearch").param("fieldName", name).param("logId", "log1"))
                .andExpect(jsonPath("$.data[0].fieldId", is(fieldId)));
        mvc.perform(json(put(URL + "/fields/nope"), "{\"fieldName\":\"n\",\"fieldType\":\"ip\"}"))
                .andExpect(status().isNotFound());
        // The stats total must equal the row count of data_field, which includes fields left by
        // earlier runs.
        int total = JsonPath.read(body(mvc.perform(get(URL + "/stats"))), "$.total");
        assertEquals((long) total, (long) jdbc.queryForObject("select count(*) from data_field", Long.class));
        mvc.perform(get(URL + "/stats")).andExpect(jsonPath("$.fieldTypes.string").exists());
        mvc.perform(json(post(URL + "/fields/del"), "{\"fieldId\":[\"" + fieldId + "\"]}"))
                .andExpect(jsonPath("$.deleted", is(1)));
    }

    @Test
    public void fieldsExportAndImportAgain() throws Exception {
        String name = "fx" + System.nanoTime();
        String fieldId = createField(name);
        // Field export is an Excel file, which is uploaded again below.
        byte[] book = download(mvc.perform(get(URL + "/fields/export").param("fieldId", fieldId)
                .header("User-Agent", "junit")), "application/vnd.ms-excel");
        // Checking the file while the field still exists reports one conflict.
        mvc.perform(upload(URL + "/fields/importcheck", "f.xlsx", book)).andExpect(jsonPath("$.conflictNum", is(1)));
        // The workbook bytes under a .zip name are refused with 140128.
        mvc.perform(upload(URL + "/fields/importcheck", "f.zip", book)).andExpect(jsonPath("$.code", is(140128)));
        mvc.perform(json(post(URL + "/fields/del"), "{\"fieldId\":[\"" + fieldId + "\"]}"));
        mvc.perform(upload(URL + "/fields/import", "f.xlsx", book)).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].fieldAlias", is("别名")));
        mvc.perform(upload(URL + "/fields/import", "f.xlsx", book)).andExpect(jsonPath("$.code", is(140027)));
        // Three rows: one with an empty first column, then the same name twice; two of them are
        // counted as errors.
        mvc.perform(upload(URL + "/fields/importcheck", "f.xlsx", xlsx("\t\tip", "a" + name + "\t\tip",
                "a" + name + "\t\tip"))).andExpect(jsonPath("$.errorNum", is(2)));
        // A workbook with only the header row gives 140122.
        mvc.perform(upload(URL + "/fields/import", "f.xlsx", xlsx())).andExpect(jsonPath("$.code", is(140122)));
        // Bytes that are not a workbook give 122008.
        mvc.perform(upload(URL + "/fields/import", "f.xlsx", "no workbook".getBytes()))
                .andExpect(jsonPath("$.code", is(122008)));
    }

    @Test
    public void fieldTypesAndTimeTemplates() throws Exception {
        mvc.perform(get(URL + "/fields/type")).andExpect(jsonPath("$.data[*].name", hasItem("string")));
        // Type NONE matches no field types.
        mvc.perform(get(URL + "/fields/type").param("type", "NONE")).andExpect(jsonPath("$.total", is(0)));
        // The template update may write conf/service_config.yaml under base.dir, so its bytes are
        // saved first and written back in finally, even when an assertion fails.
        Path config = Paths.get(System.getProperty("base.dir"), "conf", "service_config.yaml");
        byte[] saved = Files.readAllBytes(config);
        // The quoted nanoTime literal makes the pattern unique, so hasItem can match only the
        // template this run added.
        String time = "yyyyMMdd'" + System.nanoTime() + "'";
        try {
            mvc.perform(json(post(URL + "/fieldType/update"), "[\"" + time + "\"]"))
                    .andExpect(jsonPath("$.result", is("success")));
            mvc.perform(get(URL + "/fields/type").param("type", "TIME"))
                    .andExpect(jsonPath("$.data[*].name", hasItem(time)));
        } finally {
            Files.write(config, saved);
        }
    }
}
