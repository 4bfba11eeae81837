/*
 * Exercises import and export for each rule kind through the REST API, using real database rows.
 * roundTrip snapshots rows by name, downloads a zip by id and runs importcheck on it, which must
 * report every rule as a conflict. It then deletes the rows, imports the zip and expects the same
 * rows back apart from id. Further tests cover bad XML entries, wrong file types and templates.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Rule import and export: each kind exported, checked against itself, deleted and imported again.
 */
public class RuleManageTest extends RuleTestBase {

    private static final String API = "/basp/api/v1/";

    /**
     * The left join gives one row per policy_detail, plus a single all-null-detail row for a
     * policy that has none. Ordering by name and encode makes the two snapshots compare equal
     * regardless of database order. The %s becomes the placeholder list built by rows().
     */
    private static final String POLICY_ROWS = "select p.*, d.encode, d.group_rule_id, d.destlog_id, d.parse_rule_id,"
            + " d.filter_rule_id, d.enrich_rule_id from policy p left join policy_detail d on d.policy_id = p.id"
            + " where p.name in (%s) order by p.name, d.encode";

    /**
     * The multipart part must be named "file". A null content type leaves the server to go by the
     * file name's extension, as the .xml and .xlsx cases rely on.
     */
    ResultActions upload(String kind, String action, String fileName, byte[] data) throws Exception {
        return mvc.perform(fileUpload(API + kind + "/" + action).file(new MockMultipartFile("file", fileName, null, data)));
    }

    /**
     * Only params[0] and params[1] are sent, as one query parameter, so callers pass exactly one
     * name and value.
     */
    ResultActions download(String url, String... params) throws Exception {
        return mvc.perform(get(API + url).header("User-Agent", "Mozilla").param(params[0], params[1]));
    }

    /**
     * Creates a filter rule by importing a one-rule XML file. The content holds an escaped < and a
     * newline, so the round trip covers both. The new id is then found by name, which assumes the
     * name is unique, as unique() makes it.
     */
    String filterRule(String name) throws Exception {
        String xml = "<filterrules><filterrule><name>%s</name><destlogId>log</destlogId><content>a &lt; 1\nb</content>"
                + "</filterrule></filterrules>";
        upload("filterrules", "import", "f.xml", String.format(xml, name).getBytes(StandardCharsets.UTF_8))
                .andExpect(jsonPath("$.total", is(1)));
        return jdbc.queryForObject("select id from filter_rule where name = ?", String.class, name);
    }

    /**
     * Builds one ? per name, e.g. two names give "in (?,?)", and binds the names to them. Removing
     * "id" from each row lets snapshots taken before and after an import match whether or not the
     * import keeps the ids.
     */
    List<Map<String, Object>> rows(String sql, String... names) {
        List<Map<String, Object>> rows = jdbc.queryForList(
                String.format(sql, String.join(",", Collections.nCopies(names.length, "?"))), (Object[]) names);
        rows.forEach(row -> row.remove("id"));
        return rows;
    }

    /**
     * Exports the rules (ids) by kvid, finds them all in conflict, deletes them and imports the export:
     * the rows read by sql are the same.
     */
    void roundTrip(String kind, String suffix, String sql, String table, String[] ids, String... names)
            throws Exception {
        // The snapshot must be taken before the rows are deleted.
        List<Map<String, Object>> before = rows(sql, names);
        // Ids are joined with commas into the single kvid parameter, e.g. {"a","b"} gives
        // kvid=a,b.
        byte[] zip = download(kind + "/export", "kvid", String.join(",", ids)).andExpect(status().isOk())
                .andExpect(content().contentType("application/zip")).andReturn().getResponse().getContentAsByteArray();
        // The exported rules still exist at this point, so each name must count as exactly one
        // conflict and none as an error.
        upload(kind, "importcheck", "x.zip", zip).andExpect(jsonPath("$.errorNum", is(0)))
                .andExpect(jsonPath("$.conflictNum", is(names.length)));
        for (String id : ids) {
            // Detail rows keyed by the id go first, then the row itself, so the import that
            // follows has to recreate everything from the zip.
            jdbc.update("delete from policy_detail where policy_id = ?", id);
            jdbc.update("delete from " + table + " where id = ?", id);
        }
        // Every name must come back, so total equals the number of names.
        upload(kind, "import", "x" + suffix, zip).andExpect(jsonPath("$.total", is(names.length)));
        assertEquals(before, rows(sql, names));
    }

    @Test
    public void parseFilterAndEnrichRulesRoundTrip() throws Exception {
        String p1 = unique("pr"), p2 = unique("pr"), f = unique("fr"), e = unique("er");
        // The JSON '\\n' reaches the server as an escaped newline. Together with <, > and &, this
        // makes the export escape XML and the import restore it. The second rule sets only name
        // and desc.
        String[] parse = {create(PARSE, "{'name':'%s','ruleType':2,'subType':'kv','destlogId':'l','content':'a<b>&c\\n d'}", p1),
                create(PARSE, "{'name':'%s','desc':'d'}", p2)};
        // Two rules are read back, so order by name keeps both snapshots in the same order.
        roundTrip("parserules", ".zip", "select * from parse_rule where name in (%s) order by name", "parse_rule", parse, p1, p2);
        // This filter rule is made through filterRule's XML import rather than create.
        roundTrip("filterrules", ".zip", "select * from filter_rule where name in (%s)", "filter_rule",
                new String[] {filterRule(f)}, f);
        String enrich = create(ENRICH, "{'name':'%s','destlogId':'l','content':'x=1'}", e);
        roundTrip("enrichrules", ".zip", "select * from enrich_rule where name in (%s)", "enrich_rule",
                new String[] {enrich}, e);
    }

    @Test
    public void groupRulesAndPoliciesRoundTripWithTheirRulesByName() throws Exception {
        String parse = create(PARSE, "{'name':'%s'}", unique("pr"));
        String filter = filterRule(unique("fr"));
        String enrich = create(ENRICH, "{'name':'%s'}", unique("er"));
        String name = unique("gr");
        // The group rule refers to the three rules just created, so its export and import must
        // carry those references.
        String group = create(GROUP, "{'name':'%s','desc':'d','labelId':'lb','destlogId':'l','parseRuleId':'%s',"
                + "'filterRuleId':'%s','enrichRuleId':'%s'}", name, parse, filter, enrich);
        roundTrip("grouprules", ".zip", "select * from group_rule where name in (%s)", "group_rule",
                new String[] {group}, name);
        // The group row was deleted and imported again, so its id is read anew by name before the
        // policy details refer to it.
        group = jdbc.queryForObject("select id from group_rule where name = ?", String.class, name);

        String p1 = unique("pol"), p2 = unique("pol");
        // One policy gets two details: a GBK one that points at the group rule and a UTF-8 one
        // that points at the three rules directly. The second policy, p2, has no details, so
        // POLICY_ROWS yields a single row with null detail columns for it.
        String policy = create(POLICIES, "{'name':'%s','desc':'d','pickType':3,'matchType':1,'labelId':'lb'}", p1);
        create(DETAILS, "{'policyId':'%s','encode':'GBK','groupRuleId':'%s'}", policy, group);
        create(DETAILS, "{'policyId':'%s','encode':'UTF-8','destlogId':'l','parseRuleId':'%s','filterRuleId':'%s',"
                + "'enrichRuleId':'%s'}", policy, parse, filter, enrich);
        String empty = create(POLICIES, "{'name':'%s'}", p2);
        roundTrip("policies", ".zip", POLICY_ROWS, "policy", new String[] {policy, empty}, p1, p2);
    }

    @Test
    public void problemsAreCheckedAndOnlyGoodRulesImported() throws Exception {
        String name = unique("pr");
        // Four entries: a named rule, a second entry with the same name, one with no name, and one
        // with a different name but a non-numeric ruleType.
        byte[] xml = String.format("<parserules><parserule><name>%1$s</name></parserule><parserule><name>%1$s</name>"
                + "</parserule><parserule><desc>d</desc></parserule><parserule><name>%1$sx</name><ruleType>x</ruleType>"
                + "</parserule></parserules>", name).getBytes(StandardCharsets.UTF_8);
        // importcheck expects two errors and one conflict. The conflict is reported for the second
        // entry, whose name repeats the first.
        upload("parserules", "importcheck", "p.xml", xml).andExpect(jsonPath("$.errorNum", is(2)))
                .andExpect(jsonPath("$.conflictNum", is(1)))
                .andExpect(jsonPath("$.conflicts[0]", is("第2条: 名称" + name + "已存在")));
        // Only the first entry is imported, so total is 1 and data[0] carries its name.
        upload("parserules", "import", "p.xml", xml).andExpect(jsonPath("$.total", is(1)))
                .andExpect(jsonPath("$.data[0].name", is(name)));
        // The same file imported again, once the first rule exists, is expected to give a
        // different error code.
        upload("parserules", "import", "p.xml", xml).andExpect(jsonPath("$.code", is(140122)));
        // The remaining calls send XML bytes under other extensions or to other kinds. Each must
        // answer with its own error code.
        upload("parserules", "import", "p.xlsx", xml).andExpect(jsonPath("$.code", is(140092)));
        upload("policies", "importcheck", "p.xml", xml).andExpect(jsonPath("$.code", is(140091)));
        upload("policies", "import", "p.xlsx", xml).andExpect(jsonPath("$.code", is(140106)));
        upload("grouprules", "importcheck", "g.xlsx", xml).andExpect(jsonPath("$.code", is(122008)));
    }

    @Test
    public void templatesAndExportsOfNothingGiveTheTemplates() throws Exception {
        // Types 1 and 2 must come as Excel, types 3 to 5 as XML.
        for (int type = 1; type <= 5; type++) {
            download("template/download", "type", String.valueOf(type)).andExpect(status().isOk())
                    .andExpect(content().contentType(type < 3 ? "application/vnd.ms-excel" : "text/xml"));
        }
        // openFiles from the base class must report no open handle on the XML template after the
        // downloads.
        assertEquals(0, openFiles("rule_template.xml"));
        // A searchKey that matches nothing still produces a file: the parse rule export starts as
        // an XML document and the policy export is Excel.
        download("parserules/export", "searchKey", unique("none"))
                .andExpect(content().string(startsWith("<?xml")));
        download("policies/export", "searchKey", unique("none"))
                .andExpect(content().contentType("application/vnd.ms-excel"));
    }
}
