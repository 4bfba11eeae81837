/*
 * Imports parse plugins from zip and XML uploads, then checks listing, public-plugin status,
 * priorities, export round trips, deletion and template downloads. Uploads, downloads and JSON
 * bodies use helpers imported from DataFieldTest. Imported jars are checked on disk in SAVE_DIR
 * and must be gone after delete. The flow test's steps depend on order: ids are looked up after
 * import, the export is re-imported after deletion, and the last delete removes the re-imported
 * copies.
 */
package com.ixremex.controller;

import static com.ixremex.controller.DataFieldTest.body;
import static com.ixremex.controller.DataFieldTest.download;
import static com.ixremex.controller.DataFieldTest.json;
import static com.ixremex.controller.DataFieldTest.upload;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ParsePluginTest extends WebTestBase {

    private static final String URL = "/basp/api/v1/parseplugin";

    /**
     * Directory under the base.dir system property where the test expects each imported jar as
     * <name>.jar.
     */
    private static final File SAVE_DIR = new File(System.getProperty("base.dir"), "target/run/parseplugin/save");

    /**
     * Builds a minimal plugin descriptor. extra is spliced in before the closing tag, which is how
     * callers add subnames, type, priority or desc.
     */
    private static String plugin(String name, String extra) {
        return "<ParsePlugin><!-- 插件 --><pluginName>" + name + "</pluginName><projVer>4071</projVer>"
                + "<pluginClasspath>com.example.Parser</pluginClasspath>" + extra + "</ParsePlugin>";
    }

    /**
     * Takes pairs: each even index is an entry name and the next index is its text, so the count
     * must be even.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The bytes are taken after the try block closes the stream, because closing writes the
        // zip's central directory.
        return out.toByteArray();
    }

    /**
     * Maps each entry name to its UTF-8 text in archive order. Reading the ZipInputStream to its
     * end stops at the end of the current entry.
     */
    private static Map<String, String> unzip(byte[] data) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                entries.put(e.getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private String id(String name, String type) throws Exception {
        // Asserts that exactly one plugin has this name and type, and returns the id of that row.
        return JsonPath.read(body(mvc.perform(get(URL).param("pluginName", name).param("pluginType", type))
                .andExpect(jsonPath("$.total", is(1)))), "$.data[0].id");
    }

    private byte[] export(String ids, String contentType) throws Exception {
        // ids is a comma-separated list. The expected content type is passed to download along
        // with the response.
        return download(mvc.perform(get(URL + "/export").param("pluginId", ids).header("User-Agent", "junit")),
                contentType);
    }

    @Test
    public void flowAndPublicPluginsFromZip() throws Exception {
        String flow = "flow" + System.nanoTime();
        String pub = "pub" + System.nanoTime();
        // One zip holds two plugins, each next to its jar. At the top level is a flow plugin with
        // an HTTP subname whose machine field is nested under device_ip. Under p/ is a plugin
        // typed 06 with priority 3.
        byte[] zip = zip(flow + ".xml", plugin(flow, "<subnameList><item><subname>HTTP</subname><fields>"
                + "<field><name>device_ip</name><type>struct</type></field><field><name>machine</name>"
                + "<type>string</type><parent>device_ip</parent></field></fields></item></subnameList>"),
                flow + ".jar", "flow jar", "p/" + pub + ".xml", plugin(pub, "<pluginType>06</pluginType>"
                + "<priority>3</priority>"), "p/" + pub + ".jar", "public jar");
        // The check finds no errors and no conflicts while both names are new.
        mvc.perform(upload(URL + "/importcheck", "p.zip", zip)).andExpect(jsonPath("$.errorNum", is(0)))
                .andExpect(jsonPath("$.conflictNum", is(0)));
        // Import stores both plugins. The value innerCmds returns around the request must contain
        // setlrestart.
        assertTrue(innerCmds(() -> mvc.perform(upload(URL + "/import", "p.zip", zip))
                .andExpect(jsonPath("$.total", is(2)))).contains("setlrestart"));
        assertTrue(new File(SAVE_DIR, flow + ".jar").isFile() && new File(SAVE_DIR, pub + ".jar").isFile());
        // Re-checking the same zip now finds both names taken.
        mvc.perform(upload(URL + "/importcheck", "p.zip", zip)).andExpect(jsonPath("$.conflictNum", is(2)));
        // The flow plugin, which has no pluginType, is found as type 05, and the other is found
        // under its 06.
        String flowId = id(flow, "05");
        String pubId = id(pub, "06");
        mvc.perform(get(URL + "/quicksearch").param("pluginName", flow))
                .andExpect(jsonPath("$.data[0].subname[0]", is("HTTP")));
        // Both fields of subname HTTP come back, and the second carries its parent.
        mvc.perform(get(URL + "/plugincol").param("pluginId", flowId).param("pluginSubname", "HTTP"))
                .andExpect(jsonPath("$.length()", is(2))).andExpect(jsonPath("$[1].parent", is("device_ip")));

        mvc.perform(get(URL + "/publicplugins").param("type", "log")).andExpect(jsonPath("$.data[*].id", hasItem(pubId)));
        // Turning status off hides the plugin from the log list but not from the all list.
        mvc.perform(json(put(URL), "{\"pluginId\":\"" + pubId + "\",\"status\":false}"))
                .andExpect(jsonPath("$.respCode", is(200)));
        mvc.perform(get(URL + "/publicplugins").param("type", "log"))
                .andExpect(jsonPath("$.data[*].id", not(hasItem(pubId))));
        mvc.perform(get(URL + "/publicplugins").param("type", "all")).andExpect(jsonPath("$.data[*].id", hasItem(pubId)));
        // An unknown plugin id answers respCode 101.
        mvc.perform(json(put(URL), "{\"pluginId\":\"nope\",\"status\":true}")).andExpect(jsonPath("$.respCode", is(101)));
        // priority is sent as the string 7 and read back as the number 7.
        mvc.perform(json(post(URL + "/priority"), "{\"plugins\":[{\"pluginName\":\"" + pub + "\",\"priority\":\"7\"}]}"))
                .andExpect(jsonPath("$.respCode", is(200)));
        mvc.perform(get(URL).param("pluginId", pubId)).andExpect(jsonPath("$.data[0].priority", is(7)));
        // Setting a priority on the type-05 flow plugin answers respCode 101.
        mvc.perform(json(post(URL + "/priority"), "{\"plugins\":[{\"pluginName\":\"" + flow + "\",\"priority\":\"1\"}]}"))
                .andExpect(jsonPath("$.respCode", is(101)));

        // Exporting both ids yields one zip, and each jar comes back with the text it was imported
        // with.
        byte[] exported = export(flowId + "," + pubId, "application/zip");
        Map<String, String> entries = unzip(exported);
        assertEquals("flow jar", entries.get(flow + ".jar"));
        assertEquals("public jar", entries.get(pub + ".jar"));
        // The exported zip passes the check like the original did and conflicts with both stored
        // plugins.
        mvc.perform(upload(URL + "/importcheck", "e.zip", exported)).andExpect(jsonPath("$.errorNum", is(0)))
                .andExpect(jsonPath("$.conflictNum", is(2)));
        mvc.perform(json(post(URL + "/del"), "{\"pluginId\":[\"" + flowId + "\",\"" + pubId + "\"]}"))
                .andExpect(jsonPath("$.deleted", is(2)));
        // Deleting removes both jars from SAVE_DIR.
        assertFalse(new File(SAVE_DIR, flow + ".jar").exists() || new File(SAVE_DIR, pub + ".jar").exists());
        // Re-importing the export brings back priority 7, the value set above, not the 3 from the
        // first zip.
        mvc.perform(upload(URL + "/import", "e.zip", exported)).andExpect(jsonPath("$.data[*].priority", hasItem(7)));
        // Clean-up; the ids are looked up afresh after the re-import.
        mvc.perform(json(post(URL + "/del"), "{\"pluginId\":[\"" + id(flow, "05") + "\",\"" + id(pub, "06") + "\"]}"));
    }

    @Test
    public void xmlPluginAndTemplates() throws Exception {
        String name = "xml" + System.nanoTime();
        String xml = plugin(name, "<desc>描述</desc>");
        // A bare XML upload without a jar is stored with subtype 04, and its zip export returns
        // the XML unchanged.
        mvc.perform(upload(URL + "/import", name + ".xml", xml.getBytes(StandardCharsets.UTF_8)))
                .andExpect(jsonPath("$.data[0].pluginSubtype", is("04")));
        String id = id(name, "04");
        assertEquals(xml, unzip(export(id, "application/zip")).get(name + ".xml"));
        // A truncated descriptor counts as one error in the check.
        mvc.perform(upload(URL + "/importcheck", "b.xml", "<ParsePlugin><desc>".getBytes()))
                .andExpect(jsonPath("$.errorNum", is(1)));
        // A .txt upload is refused with 140092, and an empty pluginName is refused with 140122.
        mvc.perform(upload(URL + "/import", "b.txt", "x".getBytes())).andExpect(jsonPath("$.code", is(140092)));
        mvc.perform(upload(URL + "/import", "c.xml", plugin("", "").getBytes())).andExpect(jsonPath("$.code", is(140122)));
        // Once plugin_type is set to 1 directly in the table, the same plugin exports as text/xml
        // instead of a zip.
        jdbc.update("update parse_plugin set plugin_type = 1 where id = ?", id);
        export(id, "text/xml");
        mvc.perform(json(post(URL + "/del"), "{\"pluginId\":[\"" + id + "\"]}")).andExpect(jsonPath("$.deleted", is(1)));

        // Pairs of template type and the name its workbook's first sheet must have.
        String[][] templates = {{"field", "DATAMANAGER_FIELD"}, {"kvmap", "DATAMANAGER_MAPPING"}, {"logtype", "LOGTYPE"}};
        for (String[] t : templates) {
            // Each spreadsheet template is opened with POI so its first sheet name can be
            // compared.
            byte[] book = download(mvc.perform(get(URL + "/download").param("templateType", t[0])
                    .header("User-Agent", "junit")), "application/vnd.ms-excel");
            try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(book))) {
                assertEquals(t[1], workbook.getSheetAt(0).getSheetName());
            }
        }
        // The plugin template comes back as XML, and an unknown type is a 400 with 140007.
        download(mvc.perform(get(URL + "/download").param("templateType", "plugin").header("User-Agent", "junit")),
                "text/xml");
        mvc.perform(get(URL + "/download").param("templateType", "foo")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code", is(140007)));
    }
}
