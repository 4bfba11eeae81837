/*
 * Drives the xlsx import and export endpoints end to end. Each test downloads an import template,
 * fills rows below its seven leading rows with Apache POI, and uploads the file first to the
 * verify url and then with an option, checking the counts of success, error and conflict rows.
 * Exports are read back into sorted pipe-joined strings so they compare with the input rows
 * regardless of order. Database state is checked or altered directly through jdbc.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Collector configuration and data-processing policy import and export through xlsx templates, unparsed-log export.
 */
public class ImportAndExportTest extends LogSourceTestBase {

    /** Per source type: url prefix, create url, create body, key cells after the ip (a|b|..). */
    private static final String[][] SOURCES = {
        {"/syslog", "/createSyslog", "", ""},
        {"/netflow", "/createNetflow", "", ""},
        {"/snmplogs", "/snmplogs", ",'snmpCommunity':'pub'", "pub"},
        {"/textlogs", "/textlogs", ",'path':'/tmp','collectMode':1", "SFTP|/tmp|UTF-8"},
        {"/wmilogs", "/wmilogs", ",'osVersion':1,'logType':2", "1|2"},
        {"/dblogs", "/dblogs", ",'dbType':1,'dbName':'a','dataType':1,'sql':'select 1'", "1|0|a|1|select 1"}};

    private static String[] cells(String row) {
        return row.split("\\|", -1);
    }

    private static String row(String ip, String keys, String... rest) {
        return String.join("|", ip + (keys.isEmpty() ? "" : "|" + keys), String.join("|", rest));
    }

    private static XSSFWorkbook workbook(byte[] data) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(data));
    }

    /** The template at url with these rows (cells split on |) from row 8 on. */
    private byte[] sheet(String url, String... rows) throws Exception {
        // The template's own rows end at index 6, as the templates test checks. Data therefore
        // starts at index 7, which is sheet row 8 in the row numbers the import reports.
        XSSFWorkbook wb = workbook(download(url));
        for (int r = 0; r < rows.length; r++) {
            XSSFRow row = wb.getSheetAt(0).createRow(7 + r);
            String[] values = cells(rows[r]);
            for (int c = 0; c < values.length; c++) {
                row.createCell(c).setCellValue(values[c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /** The data rows (from row 8 on, cells joined by |, trailing empty cells dropped), sorted. */
    private static List<String> rows(byte[] data) throws Exception {
        XSSFSheet sheet = workbook(data).getSheetAt(0);
        List<String> rows = new ArrayList<>();
        // Reads from index 7, where sheet writes data. Every row up to the last must exist, since
        // getRow is used without a null check.
        for (int r = 7; r <= sheet.getLastRowNum(); r++) {
            List<String> values = new ArrayList<>();
            for (int c = 0; c < sheet.getRow(r).getLastCellNum(); c++) {
                // DataFormatter renders each cell as its displayed text, so numeric and string
                // cells compare alike.
                values.add(new DataFormatter().formatCellValue(sheet.getRow(r).getCell(c)));
            }
            // Stripping trailing pipes drops blank trailing cells, so an exported row matches the
            // shorter string that built the import row.
            rows.add(String.join("|", values).replaceAll("\\|+$", ""));
        }
        // Sorting removes any dependence on export order; callers compare against sorted expected
        // lists.
        Collections.sort(rows);
        return rows;
    }

    private byte[] download(String url, String... params) throws Exception {
        return mvc.perform(get(API + url).header("User-Agent", "junit").params(params(params)))
                .andExpect(status().isOk()).andExpect(header().string("content-disposition", containsString(".xlsx")))
                .andReturn().getResponse().getContentAsByteArray();
    }

    private static LinkedMultiValueMap<String, String> params(String... pairs) {
        LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        // pairs holds names and values alternately; an odd count runs past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) {
            map.add(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Imports file at url (option null: the verify url); expects these counts of success, errors and conflicts. */
    private ResultActions upload(String url, String collector, Integer option, byte[] file, int success, int errors,
            int conflicts) throws Exception {
        // With option null the request goes to the verify url, and option is sent as the text
        // null. Otherwise the number is sent as given.
        return mvc.perform(fileUpload(API + url + (option == null ? "verify" : "")).file(new MockMultipartFile("file",
                "a.xlsx", null, file)).param("collectorId", collector).param("option", String.valueOf(option)))
                .andExpect(jsonPath("$.successNum", is(success))).andExpect(jsonPath("$.errorNum", is(errors)))
                .andExpect(jsonPath("$.conflictNum", is(conflicts)));
    }

    private String id(String table, String collector, String ip) {
        // queryForObject fails unless exactly one row matches, so collector and ip must pick a
        // single configuration.
        return jdbc.queryForObject("select id from " + table + " where collector_id = ? and ip = ?", String.class,
                collector, ip);
    }

    @Test
    public void templatesHoldSevenRowsWithTheColumnsTheImportsRead() throws Exception {
        String[][] templates = {{"/dblogs/collector", "IP地址|数据库类型|数据库版本|数据库名|数据类型|SQL"},
            {"/snmplogs/collector", "IP地址|Community"}, {"/text/collector", "IP地址|采集方式|目录|字符集"},
            {"/wmi/collector", "IP地址|操作系统版本|WMI日志类型"}, {"/thirdpart/datapolicys", "策略名称|状态"},
            {"/flowrate/datapolicys", "策略名称|状态"}, {"/wmilogs/datapolicys", "IP地址|操作系统版本|WMI日志类型|策略名称"},
            {"/textlogs/datapolicys", "IP地址|采集方式|目录|字符集|策略名称"}, {"/syslog/datapolicys", "IP地址|策略名称"},
            {"/snmplogs/datapolicys", "IP地址|Community|策略名称"}, {"/netflow/datapolicys", "IP地址|策略名称"},
            {"/dblogs/datapolicys", "IP地址|数据库类型|数据库版本|数据库名|数据类型|SQL|策略名称"}};
        for (String[] t : templates) {
            // Each template must have nothing below its seventh row. That row's cells, joined with
            // a trailing pipe, must begin with the expected column names.
            XSSFSheet sheet = workbook(download(t[0] + "/importTemplate")).getSheetAt(0);
            assertEquals(6, sheet.getLastRowNum());
            StringBuilder header = new StringBuilder();
            sheet.getRow(6).forEach(cell -> header.append(cell.getStringCellValue()).append('|'));
            // The trailing pipe makes a cut-off last column name fail, and t[0] names the template
            // in a failure.
            assertEquals(t[0], true, header.toString().startsWith(t[1] + "|"));
        }
    }

    @Test
    public void collectorConfigurationsImportAndExport() throws Exception {
        // template, url, table, two rows, a bad row, the first row changed in a column that isn't a key
        String[][] types = {
            {"/dblogs/collector", "/dblogs/collector", "db_log", "10.0.0.1|1|2|a|1|select 1", "10.0.0.2|2|0|b|0",
                "10.0.0.3|x|0|c|0", "10.0.0.1|1|2|a|1|select 1"},
            {"/snmplogs/collector", "/snmplogs/collector", "snmp_trap_log", "10.0.0.1|public", "10.0.0.2|private",
                "10.0.0.3|", "10.0.0.1|other"},
            {"/text/collector", "/textlogs/collector", "text_log", "10.0.0.1|FTP|/var/log|UTF-8",
                "10.0.0.2|本地采集|/tmp|GB2312", "10.0.0.3|HTTP|/tmp|UTF-8", "10.0.0.1|FTP|/var/log|GB2312"},
            {"/wmi/collector", "/wmilogs/collector", "wmi_log", "10.0.0.1|1|2", "10.0.0.2|3|0", "10.0.0.3|1|y",
                "10.0.0.1|5|6"}};
        for (String[] t : types) {
            String c = collector(unique("14.")), url = t[1] + "/import";
            byte[] file = sheet(t[0] + "/importTemplate", t[3], t[4], t[5], "300.0.0.1" + t[4].substring(8));
            // Verify only: two valid rows, two errors and a total of 4. The first error message
            // refers to row 10, where t[5] sits.
            upload(url, c, null, file, 2, 2, 0).andExpect(jsonPath("$.total", is(4)))
                    .andExpect(jsonPath("$.errors[0]", containsString("第10行")));
            upload(url, c, 1, file, 2, 2, 0);
            assertEquals(Arrays.asList(t[3], t[4]), rows(download(t[1] + "/export", "collectorId", c)));
            // With idList only the listed ids are exported. The unknown id x and the space after
            // the comma leave just the second row.
            assertEquals(Arrays.asList(t[4]), rows(download(t[1] + "/export", "collectorId", c, "idList",
                    "x, " + id(t[2], c, "10.0.0.2"))));
            // Verifying again now reports both valid rows as conflicts, while option 1 still
            // counts them as successes.
            upload(url, c, null, file, 0, 2, 2);
            upload(url, c, 1, file, 2, 2, 0);
            // Option 2 with the changed first row counts one success and sends ruleRefresh. The
            // export then shows t[6] in place of t[3], under the same ip.
            expectCmd("ruleRefresh", () -> upload(url, c, 2, sheet(t[0] + "/importTemplate", t[6]), 1, 0, 0));
            assertEquals(Arrays.asList(t[6], t[4]), rows(download(t[1] + "/export", "collectorId", c)));
        }
        // An empty file for collector id no answers code 110000.
        mvc.perform(fileUpload(API + "/wmilogs/collector/import").file("file", new byte[0]).param("collectorId", "no")
                .param("option", "1")).andExpect(jsonPath("$.code", is(110000)));
    }

    @Test
    public void dataSourcePoliciesImportExportAndReimport() throws Exception {
        String log = unique("log"), other = unique("log"), parse = unique("pr"), otherParse = unique("pr"),
                filter = unique("fr"), enrich = unique("er"), group = unique("gr"), shared = unique("p"), moved = unique("p");
        // Two destination logs, each with its own parse rule, let a row pair a log with the other
        // log's parse rule. Filter, enrich and group rules are inserted directly into their
        // tables.
        jdbc.update("insert into dest_log (id, log_name) values (?, ?), (?, ?)", log, log, other, other);
        jdbc.update("insert into parse_rule (id, name, destlog_id) values (?, ?, ?), (?, ?, ?)", parse, parse, log,
                otherParse, otherParse, other);
        jdbc.update("insert into filter_rule (id, name, destlog_id) values (?, ?, ?)", filter, filter, log);
        jdbc.update("insert into enrich_rule (id, name, destlog_id) values (?, ?, ?)", enrich, enrich, log);
        jdbc.update("insert into group_rule (id, name) values (?, ?)", group, group);
        String sharedId = create(POLICIES, "{'name':'%s'}", shared), movedId = create(POLICIES, "{'name':'%s'}", moved);
        for (int type = 0; type < SOURCES.length; type++) {
            String[] s = SOURCES[type];
            String c = collector(unique("15.")), keys = s[3], url = s[0] + "/datapolicys/import";
            String a = create(API + s[1], "{'collectorId':'%s','ip':'10.0.0.1'%s}", c, s[2]);
            String b = create(API + s[1], "{'collectorId':'%s','ip':'10.0.0.2'%s}", c, s[2]);
            // Sheet rows 8 to 12: a names the shared policy; b gets a private policy with log,
            // parse, filter and enrich rules, then a group rule on a second row; next comes an
            // unknown ip; last is a with the other log's parse rule.
            String[] rows = {row("10.0.0.1", keys, shared), row("10.0.0.2", keys, "", "UTF-8", "", log, parse, filter, enrich),
                row("10.0.0.2", keys, "", "", group), row("10.9.9.9", keys, shared),
                row("10.0.0.1", keys, "", "", "", log, otherParse)};
            byte[] file = sheet(s[0] + "/datapolicys/importTemplate", rows);
            // Rows 11 and 12 are the two errors, reported in sheet order.
            upload(url, c, null, file, 3, 2, 0).andExpect(jsonPath("$.total", is(5)))
                    .andExpect(jsonPath("$.errors[0]", is("第11行: 数据源不存在")))
                    .andExpect(jsonPath("$.errors[1]", is("第12行: 解析规则与日志类型不相关。")));
            expectCmd("setlrestart", () -> upload(url, c, 1, file, 3, 2, 0));
            assertEquals(sharedId, jdbc.queryForObject("select policy_id from datasource_policy_relation where datasource_id = ?", String.class, a));
            String own = jdbc.queryForObject("select policy_id from datasource_private_policy where datasource_id = ?", String.class, b);
            // The expected pick_type is the type-th character of 162354. For example, syslog (type
            // 0) expects 1,1 and dblogs (type 5) expects 1,4.
            assertEquals("1," + "162354".charAt(type), jdbc.queryForObject(
                    "select policy_type || ',' || pick_type from policy where id = ?", String.class, own));
            // the policies of this import only: an existing private policy is now a conflict, ignore leaves it
            upload(url, c, null, file, 1, 2, 2).andExpect(jsonPath("$.conflicts[0]", is("第9行: 该配置已存在")));
            // Option 1 now counts two successes and one conflict, and b's private policy still
            // holds two details.
            upload(url, c, 1, file, 2, 2, 1);
            assertEquals(2, (int) jdbc.queryForObject("select count(*) from policy_detail where policy_id = ?", Integer.class, own));
            List<String> expected = Arrays.asList(rows[0], rows[1], rows[2]);
            // Arrays.asList gives a fixed-size list that still allows sort; null sorts in natural
            // order, as rows does.
            expected.sort(null);
            byte[] exported = download(s[0] + "/datapolicys/export", "collectorId", c, "datasourceIdList", a + ", " + b);
            assertEquals(expected, rows(exported));
            // read back: a moved to another policy, b without one
            jdbc.update("update datasource_policy_relation set policy_id = ? where datasource_id = ?", movedId, a);
            jdbc.update("delete from datasource_policy_relation where datasource_id = ?", b);
            jdbc.update("delete from datasource_private_policy where datasource_id = ?", b);
            // Re-importing the export with option 2 restores both bindings: all three rows succeed
            // and a fresh export equals the earlier one.
            upload(url, c, 2, exported, 3, 0, 0);
            assertEquals(rows(exported), rows(download(s[0] + "/datapolicys/export", "collectorId", c)));
            // Removes this type's relations so the whole-table relation count, which the licence
            // test reads, does not grow with each loop.
            jdbc.update("delete from datasource_policy_relation where datasource_id in (?, ?)", a, b);
        }
    }

    @Test
    public void noNewPolicyBeyondTheLicenceLimit() throws Exception {
        String c = collector(unique("16.")), fake = unique("fake"), shared = unique("p"), group = unique("gr");
        create(API + "/createSyslog", "{'collectorId':'%s','ip':'10.0.0.1'}", c);
        create(POLICIES, "{'name':'%s'}", shared);
        jdbc.update("insert into group_rule (id, name) values (?, ?)", group, group);
        // Tops datasource_policy_relation up to 500 rows with fake datasource ids. For example,
        // with 497 rows present it inserts 3; with 500 or more the loop does nothing.
        int missing = 500 - jdbc.queryForObject("select count(*) from datasource_policy_relation", Integer.class);
        for (int i = 0; i < missing; i++) {
            jdbc.update("insert into datasource_policy_relation (datasource_id, policy_id) values (?, 'x')", fake + i);
        }
        try {
            // Both rows, one naming the shared policy and one with a group rule in the fourth
            // cell, get the same limit error.
            upload("/syslog/datapolicys/import", c, null, sheet("/syslog/datapolicys/importTemplate",
                    "10.0.0.1|" + shared, "10.0.0.1|||" + group), 0, 2, 0)
                    .andExpect(jsonPath("$.errors[0]", is("第8行: 已达到license限制，无法导入。")))
                    .andExpect(jsonPath("$.errors[1]", is("第9行: 已达到license限制，无法导入。")));
        } finally {
            // Removes the fake rows even when an expectation fails, so later tests see the
            // original count.
            jdbc.update("delete from datasource_policy_relation where datasource_id like ?", fake + "%");
        }
    }

    @Test
    public void collectorPoliciesOfThirdPartyAndFlowRateCollectors() throws Exception {
        String c = collector(unique("17.")), p1 = unique("p"), p2 = unique("p");
        String id2 = create(POLICIES, "{'name':'%s'}", p2);
        create(POLICIES, "{'name':'%s'}", p1);
        // Four rows: p1 with one status value, p2 with the other, a policy name that doesn't
        // exist, and p1 with a status outside those two. That gives two successes and two errors.
        byte[] file = sheet("/thirdpart/datapolicys/importTemplate", p1 + "|启用", p2 + "|停用", "no" + p1 + "|启用",
                p1 + "|开");
        upload("/thirdpart/datapolicys/import", c, null, file, 2, 2, 0);
        expectCmd("setlrestart", () -> upload("/thirdpart/datapolicys/import", c, 1, file, 2, 2, 0));
        byte[] exported = download("/thirdpart/datapolicys/export", "collectorId", c);
        assertEquals(Arrays.asList(p1 + "|启用", p2 + "|停用"), rows(exported));
        // The thirdpart export, verified at the flowrate url for the same collector, reports both
        // rows as conflicts.
        upload("/flowrate/datapolicys/import", c, null, exported, 0, 0, 2);
        // Option 2 with p2 and the first status counts one success, and the kvid filter then
        // exports only p2 with that status.
        upload("/flowrate/datapolicys/import", c, 2, sheet("/flowrate/datapolicys/importTemplate", p2 + "|启用"), 1, 0, 0);
        assertEquals(Arrays.asList(p2 + "|启用"), rows(download("/flowrate/datapolicys/export", "collectorId", c,
                "kvid", "x, " + id2)));
    }

    @Test
    public void unparsedLogsExportedWithTheirTimes() throws Exception {
        // Formats the expected time in the JVM's default zone, with the pattern the export is
        // expected to show.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1500000000000L));
        for (String[] s : SOURCES) {
            String id = create(API + s[1], "{'collectorId':'%s','ip':'10.0.0.1'%s}", collector(unique("18.")), s[2]);
            // Content is stored as GBK bytes and exported with encode GBK, so the text must come
            // back unchanged.
            unparsed(id, 1500000000000L, "未解析的日志", "GBK");
            XSSFSheet sheet = workbook(download(s[0] + "/unparsered/export", "dataSourceId", id, "encode", "GBK"))
                    .getSheetAt(0);
            // Row 1 carries the collect time in cell 0 and the content in cell 1.
            assertEquals(time + "|未解析的日志", sheet.getRow(1).getCell(0).getStringCellValue() + "|"
                    + sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }
}
