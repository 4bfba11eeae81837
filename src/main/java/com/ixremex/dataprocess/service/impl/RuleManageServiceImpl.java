/*
 * Exports and imports rules. Policies with their details and group rules use xlsx sheets, and
 * parse, filter and enrich rules use xml. Each export is zipped as a single entry. Export selects
 * entities by an optional id list and search, and reads their bean properties into maps of column
 * values, turning stored rule ids into rule names. Import reads items from the upload and fills
 * new entities through bean setters, turning rule names back into ids and checking names. It then
 * saves them, or in check mode returns only the problems found. Any problem stops that policy or
 * rule from being saved.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ConflictException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE;
import com.ixremex.dataprocess.model.EnrichRule;
import com.ixremex.dataprocess.model.FilterRule;
import com.ixremex.dataprocess.model.GroupRule;
import com.ixremex.dataprocess.model.ParseRule;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.model.PolicyDetail;
import com.ixremex.dataprocess.repository.EnrichRuleJpaRepository;
import com.ixremex.dataprocess.repository.FilterRuleJpaRepository;
import com.ixremex.dataprocess.repository.GroupRuleJpaRepository;
import com.ixremex.dataprocess.repository.ParseRuleJpaRepository;
import com.ixremex.dataprocess.repository.PolicyDetailJpaRepository;
import com.ixremex.dataprocess.repository.PolicyJpaRepository;
import com.ixremex.dataprocess.service.intf.IRuleManageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 规则的导入导出. The xlsx sheets (DATAPROCESS_POLICY, GROUP_RULE) hold a title and a header row, then
 * one rule a row; a policy takes one row per detail, repeating its own columns. The xml files hold
 * &lt;parserules&gt;&lt;parserule&gt;&lt;name&gt;..&lt;/name&gt;..&lt;/parserule&gt;&lt;/parserules&gt; (filterrule, enrichrule
 * likewise). Columns ending in "Rule" name the rule whose id is stored; an empty value is null.
 */
@Service
@Transactional(rollbackFor = Exception.class)
@SuppressWarnings("rawtypes")
public class RuleManageServiceImpl implements IRuleManageService {

    private static final Logger logger = LoggerFactory.getLogger(RuleManageServiceImpl.class);

    private static final int SHARED_POLICY = 0;

    /**
     * Index of the first data row. Rows 0 and 1 are the title and header, in both export and
     * import.
     */
    private static final int FIRST_ROW = 2;

    /**
     * A policy's own columns. On import they are read from the first row of its group.
     */
    private static final String[] POLICY_COLUMNS = {"name", "desc", "pickType", "matchType", "labelId"};

    /**
     * Columns of one detail. On import they are read from every row of the policy.
     */
    private static final String[] DETAIL_COLUMNS = {"encode", "groupRule", "destlogId", "parseRule", "filterRule",
            "enrichRule"};

    /**
     * Column order of the policy sheet: cell c holds POLICY_SHEET[c], the policy columns first.
     */
    private static final String[] POLICY_SHEET = (String[]) ArrayUtils.addAll(POLICY_COLUMNS,
            DETAIL_COLUMNS);

    /**
     * Column order of the group rule sheet. Its three Rule columns are stored as rule ids.
     */
    private static final String[] GROUP_SHEET = {"name", "desc", "labelId", "destlogId", "parseRule", "filterRule",
            "enrichRule"};

    /**
     * Child elements of a parserule element. They are written in this order and read back by name.
     */
    private static final String[] PARSE_FIELDS = {"name", "desc", "ruleType", "subType", "destlogId", "content"};

    /**
     * Child elements of a filterrule or enrichrule element.
     */
    private static final String[] RULE_FIELDS = {"name", "desc", "destlogId", "content"};

    private static final Sort BY_NAME = new Sort("name");

    @Autowired
    private PolicyJpaRepository policyRepository;

    @Autowired
    private PolicyDetailJpaRepository policyDetailRepository;

    @Autowired
    private GroupRuleJpaRepository groupRuleRepository;

    @Autowired
    private ParseRuleJpaRepository parseRuleRepository;

    @Autowired
    private FilterRuleJpaRepository filterRuleRepository;

    @Autowired
    private EnrichRuleJpaRepository enrichRuleRepository;

    /**
     * A rule read from an upload: where it stands (for the messages) and its values by column.
     */
    private static class Item {
        /**
         * Position used as the prefix of problem messages: the 1-based sheet row for xlsx, the
         * 1-based rule index for xml.
         */
        final String where;
        /**
         * The xlsx reader stores non-empty cells only. The xml reader can store an empty string,
         * which fill treats as null.
         */
        final Map<String, String> values = new HashMap<>();

        Item(String where) {
            this.where = where;
        }
    }

    /**
     * Appends the items of one file to the shared list, so all files of a zip add up to one list.
     */
    private interface FileReader {
        void read(byte[] file, List<Item> items) throws Exception;
    }

    @Override
    public byte[] exportPolicy(Integer pickType, String label, String searchKey, String kvid) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        // Selects shared policies only, filtered by kvid, search key, pickType and label, and
        // sorted by name.
        for (Policy policy : policyRepository.findAll(
                select(kvid, searchKey, "policyType", SHARED_POLICY, "pickType", pickType, "labelId", label), BY_NAME)) {
            Map<String, String> values = values(policy, POLICY_COLUMNS);
            List<PolicyDetail> details = policyDetailRepository.findByPolicyId(policy.getId());
            // A policy without details still gets one row that holds only its own columns.
            if (details.isEmpty()) {
                rows.add(values);
            }
            for (PolicyDetail detail : details) {
                Map<String, String> row = values(detail, DETAIL_COLUMNS);
                // The two column sets don't overlap, so each row holds the detail and the policy.
                // For example, a policy with two details gives two rows that repeat name, desc,
                // pickType, matchType and labelId.
                row.putAll(values);
                rows.add(row);
            }
        }
        return exportXlsx(ENUM_TEMPLATE_TYPE.DATAPROCESS_POLICY, POLICY_SHEET, rows);
    }

    @Override
    public byte[] exportGroupRule(String label, String searchKey, String kvid) throws Exception {
        return exportXlsx(ENUM_TEMPLATE_TYPE.GROUP_RULE, GROUP_SHEET,
                rows(groupRuleRepository.findAll(select(kvid, searchKey, "labelId", label), BY_NAME), GROUP_SHEET));
    }

    @Override
    public byte[] exportParseRule(Integer ruleType, String searchKey, String kvid) throws Exception {
        // A ruleType of -1 is replaced by null before filtering, so -1 and null select the same
        // rules.
        Integer type = Integer.valueOf(-1).equals(ruleType) ? null : ruleType;
        return exportXml("parserule", PARSE_FIELDS,
                rows(parseRuleRepository.findAll(select(kvid, searchKey, "ruleType", type), BY_NAME), PARSE_FIELDS));
    }

    @Override
    public byte[] exportFilterRule(String searchKey, String kvid) throws Exception {
        return exportXml("filterrule", RULE_FIELDS,
                rows(filterRuleRepository.findAll(select(kvid, searchKey), BY_NAME), RULE_FIELDS));
    }

    @Override
    public byte[] exportEnrichRule(String searchKey, String kvid) throws Exception {
        return exportXml("enrichrule", RULE_FIELDS,
                rows(enrichRuleRepository.findAll(select(kvid, searchKey), BY_NAME), RULE_FIELDS));
    }

    /**
     * The rows of one policy (same name) make it and its details; a row with no detail column adds no
     * detail. A policy with a problem in any row is not imported.
     */
    @Override
    public List importPolicy(byte[] data, boolean checkOnly) throws BaseException {
        List<Item> items;
        try {
            items = read(data, ".xlsx", xlsx(ENUM_TEMPLATE_TYPE.DATAPROCESS_POLICY, POLICY_SHEET));
        } catch (BaseException e) {
            if (checkOnly) {
                throw e;
            }
            throw new ParameterInvalidException(140106);
        }
        Map<String, List<Item>> policies = new LinkedHashMap<>();
        // Rows are grouped by name in first-appearance order, even when they are not adjacent.
        // Rows without a name form the "" group, which fill rejects for its blank name.
        for (Item item : items) {
            policies.computeIfAbsent(StringUtils.defaultString(item.values.get("name")), k -> new ArrayList<>())
                    .add(item);
        }
        List<Object> result = new ArrayList<>();
        for (List<Item> rows : policies.values()) {
            Policy policy = new Policy();
            policy.setPolicyType(SHARED_POLICY);
            // The policy columns come from the group's first row. Duplicates inside the upload
            // were already merged by the grouping, so the fresh set and byName only catch a shared
            // policy already stored under that name.
            BaseException problem = fill(policy, rows.get(0), POLICY_COLUMNS, new HashSet<>(),
                    name -> policyRepository.findByNameAndPolicyType(name, SHARED_POLICY));
            List<PolicyDetail> details = new ArrayList<>();
            for (Item row : rows) {
                // After the first problem, later rows are not filled. Details get no byName, so
                // only their formats and rule references are checked.
                if (problem == null && hasAny(row, DETAIL_COLUMNS)) {
                    PolicyDetail detail = new PolicyDetail();
                    details.add(detail);
                    problem = fill(detail, row, DETAIL_COLUMNS, null, null);
                }
            }
            // In check mode each policy adds its problem or null, and problems() drops the nulls.
            // In import mode a policy with a problem is skipped.
            if (checkOnly || problem != null) {
                result.add(problem);
                continue;
            }
            // The policy is saved before its details, so they take its id as their policyId.
            policyRepository.save(policy);
            details.forEach(detail -> detail.setPolicyId(policy.getId()));
            policyDetailRepository.save(details);
            result.add(policy);
        }
        return problems(result, checkOnly);
    }

    @Override
    public List importGroupRule(byte[] data, boolean checkOnly) throws BaseException {
        return importRules(read(data, ".xlsx", xlsx(ENUM_TEMPLATE_TYPE.GROUP_RULE, GROUP_SHEET)), checkOnly,
                GroupRule::new, GROUP_SHEET, groupRuleRepository::findByName, groupRuleRepository);
    }

    @Override
    public List importParseRule(byte[] data, boolean checkOnly) throws BaseException {
        return importRules(read(data, ".xml", xml("parserule", PARSE_FIELDS)), checkOnly, ParseRule::new,
                PARSE_FIELDS, parseRuleRepository::findByName, parseRuleRepository);
    }

    @Override
    public List importFilterRule(byte[] data, boolean checkOnly) throws BaseException {
        return importRules(read(data, ".xml", xml("filterrule", RULE_FIELDS)), checkOnly, FilterRule::new,
                RULE_FIELDS, filterRuleRepository::findByName, filterRuleRepository);
    }

    @Override
    public List importEnrichRule(byte[] data, boolean checkOnly) throws BaseException {
        return importRules(read(data, ".xml", xml("enrichrule", RULE_FIELDS)), checkOnly, EnrichRule::new,
                RULE_FIELDS, enrichRuleRepository::findByName, enrichRuleRepository);
    }

    /**
     * Common import for the group, parse, filter and enrich rules. names collects every name seen
     * so far in this upload, so a later item that repeats a name conflicts.
     */
    private <T> List importRules(List<Item> items, boolean checkOnly, Supplier<T> factory, String[] columns,
            Function<String, List<?>> byName, JpaRepository<T, String> repository) {
        List<Object> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Item item : items) {
            T rule = factory.get();
            BaseException problem = fill(rule, item, columns, names, byName);
            // Traced example: three items where the second repeats the first's name. Import mode
            // saves items 1 and 3 and returns them. Check mode saves nothing and returns only item
            // 2's conflict.
            result.add(checkOnly || problem != null ? problem : repository.save(rule));
        }
        return problems(result, checkOnly);
    }

    /**
     * Check mode keeps the problems, import mode the imported rules.
     */
    private static List problems(List<Object> result, boolean checkOnly) {
        // An entry stays when it is non-null and its being a BaseException equals checkOnly. For
        // example, [rule, null, problem] gives [problem] in check mode and [rule] otherwise.
        result.removeIf(item -> item == null || checkOnly != item instanceof BaseException);
        return result;
    }

    /**
     * Sets the item's values on target; the first problem found, or null. With byName, the name must be
     * given, at most 32 characters, and neither stored (byName) nor earlier in the upload (names).
     */
    private BaseException fill(Object target, Item item, String[] columns, Set<String> names,
            Function<String, List<?>> byName) {
        // BeanWrapper converts each string to the property's type. A failed conversion or an
        // unknown property throws BeansException, which becomes a format problem naming the column
        // and value.
        BeanWrapper bean = new BeanWrapperImpl(target);
        for (String column : columns) {
            // Empty strings count as missing, so setters receive null and not "".
            String value = StringUtils.isEmpty(item.values.get(column)) ? null : item.values.get(column);
            try {
                // A Rule column holds a rule name. The id of the first rule with that name is set
                // on the column + "Id" property; for example, parseRule "p1" sets parseRuleId to
                // p1's id. An empty Rule column leaves that property unset.
                if (!column.endsWith("Rule")) {
                    bean.setPropertyValue(column, value);
                } else if (value != null) {
                    List<?> rules = findByName(column, value);
                    if (rules.isEmpty()) {
                        return invalid(item, "引用的规则不存在: " + value);
                    }
                    bean.setPropertyValue(column + "Id", new BeanWrapperImpl(rules.get(0)).getPropertyValue("id"));
                }
            } catch (BeansException e) {
                return invalid(item, column + "格式错误: " + value);
            }
        }
        // Details pass no byName, so they get no name check.
        if (byName == null) {
            return null;
        }
        // The name is read back from the bean, so it is the value the setter actually stored.
        String name = (String) bean.getPropertyValue("name");
        if (StringUtils.isBlank(name) || name.length() > 32) {
            return invalid(item, "名称不能为空且不能超过32个字符");
        }
        // A name repeated within the upload conflicts before the repository is asked. A first-seen
        // name is recorded in names whether or not it is already stored.
        if (!names.add(name) || !byName.apply(name).isEmpty()) {
            return new ConflictException(140153, item.where + ": 名称" + name + "已存在");
        }
        return null;
    }

    /**
     * All field and reference problems share code 140003, prefixed with the item's position.
     */
    private static BaseException invalid(Item item, String msg) {
        return new ParameterInvalidException(140003, item.where + ": " + msg);
    }

    private static boolean hasAny(Item item, String[] columns) {
        for (String column : columns) {
            if (StringUtils.isNotEmpty(item.values.get(column))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the repository for a Rule column. enrichRule and any other column fall to the
     * default branch.
     */
    private List<?> findByName(String column, String name) {
        switch (column) {
        case "groupRule":
            return groupRuleRepository.findByName(name);
        case "parseRule":
            return parseRuleRepository.findByName(name);
        case "filterRule":
            return filterRuleRepository.findByName(name);
        default:
            return enrichRuleRepository.findByName(name);
        }
    }

    /**
     * Same dispatch as findByName, but by id. Export uses it to turn stored ids back into names.
     */
    private Object findOne(String column, String id) {
        switch (column) {
        case "groupRule":
            return groupRuleRepository.findOne(id);
        case "parseRule":
            return parseRuleRepository.findOne(id);
        case "filterRule":
            return filterRuleRepository.findOne(id);
        default:
            return enrichRuleRepository.findOne(id);
        }
    }

    /**
     * The selected ids (kvid, if given) among those whose name contains searchKey and whose fields
     * equal the values (see RuleSupport.where).
     */
    private static <T> Specification<T> select(String kvid, String searchKey, Object... fieldValues) {
        // A blank kvid gives a null predicate, which the and-composition leaves out. Otherwise the
        // ids are split on commas; for example, "a,b" keeps only ids a and b.
        Specification<T> ofIds = (root, query, cb) -> StringUtils.isBlank(kvid) ? null
                : root.get("id").in((Object[]) kvid.split(","));
        return Specifications.where(RuleSupport.<T>where(searchKey, fieldValues)).and(ofIds);
    }

    /**
     * One map per rule, in the order the rules were found.
     */
    private List<Map<String, String>> rows(List<?> rules, String[] columns) {
        List<Map<String, String>> rows = new ArrayList<>();
        rules.forEach(rule -> rows.add(values(rule, columns)));
        return rows;
    }

    /**
     * The source's values by column, a "Rule" column holding the name of the rule.
     */
    private Map<String, String> values(Object source, String[] columns) {
        BeanWrapper bean = new BeanWrapperImpl(source);
        Map<String, String> values = new HashMap<>();
        for (String column : columns) {
            // A Rule column reads the column + "Id" property. The stored id is then replaced by
            // the referenced rule's name, or dropped if that rule no longer exists.
            Object value = bean.getPropertyValue(column.endsWith("Rule") ? column + "Id" : column);
            if (value != null && column.endsWith("Rule")) {
                Object rule = findOne(column, (String) value);
                value = rule == null ? null : new BeanWrapperImpl(rule).getPropertyValue("name");
            }
            // A null value gets no entry, so the writers leave that cell or element out.
            if (value != null) {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    private static byte[] exportXlsx(ENUM_TEMPLATE_TYPE type, String[] columns, List<Map<String, String>> rows)
            throws Exception {
        // With no matching rows, the export returns null instead of an empty file.
        if (rows.isEmpty()) {
            return null;
        }
        // Rows are written into sheet 0 of the template from FIRST_ROW on, cell c taking
        // columns[c]. The workbook is zipped as the type's lower-case name plus .xlsx, for example
        // group_rule.xlsx.
        try (XSSFWorkbook workbook = XlsxTemplate.getInstance().buildXlsx(type)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(FIRST_ROW + r);
                for (int c = 0; c < columns.length; c++) {
                    if (rows.get(r).get(columns[c]) != null) {
                        row.createCell(c).setCellValue(rows.get(r).get(columns[c]));
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return zip(type.name().toLowerCase() + ".xlsx", out.toByteArray());
        }
    }

    private static byte[] exportXml(String tag, String[] fields, List<Map<String, String>> rules) throws Exception {
        if (rules.isEmpty()) {
            return null;
        }
        // Builds a root named tag + "s" with one tag element per rule. Each element gets a child
        // for every non-null field, in fields order. The indented xml is zipped as tag + ".xml".
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) document.appendChild(document.createElement(tag + "s"));
        for (Map<String, String> rule : rules) {
            Element element = (Element) root.appendChild(document.createElement(tag));
            for (String field : fields) {
                if (rule.get(field) != null) {
                    element.appendChild(document.createElement(field)).setTextContent(rule.get(field));
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return zip(tag + ".xml", out.toByteArray());
    }

    /**
     * Puts one file into a new zip as its only entry. Closing the stream before toByteArray
     * finishes the archive.
     */
    private static byte[] zip(String name, byte[] file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(file);
        }
        return out.toByteArray();
    }

    /**
     * The items of every file of the upload: the entries of a zip named *suffix, else the upload itself
     * (an xlsx is a zip too, with no such entry). An upload that can't be read is 122008.
     */
    private static List<Item> read(byte[] data, String suffix, FileReader reader) throws BaseException {
        List<Item> items = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            // Each matching entry is read whole. Directories and entries with other names are
            // skipped.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (!entry.isDirectory() && entry.getName().endsWith(suffix)) {
                    files.add(IOUtils.toByteArray(zip));
                }
            }
            // With no matching entry, the upload itself goes to the reader as the only file.
            if (files.isEmpty()) {
                files.add(data);
            }
            for (byte[] file : files) {
                reader.read(file, items);
            }
        } catch (Exception e) {
            logger.warn("can't read the import file", e);
            throw new ParameterInvalidException(122008);
        }
        return items;
    }

    private static FileReader xlsx(ENUM_TEMPLATE_TYPE type, String[] columns) {
        return (file, items) -> {
            DataFormatter formatter = new DataFormatter();
            try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file))) {
                // The sheet is looked up by the template type's name, so the upload must keep that
                // sheet name.
                Sheet sheet = workbook.getSheet(type.name());
                // getLastRowNum is inclusive, hence <=.
                for (int r = FIRST_ROW; r <= sheet.getLastRowNum(); r++) {
                    // Reported as 1-based, so sheet row index 2 appears as row 3.
                    Item item = new Item("第" + (r + 1) + "行");
                    // The loop condition skips a missing row. DataFormatter gives each cell's
                    // displayed text, and an empty string for a missing cell.
                    for (int c = 0; sheet.getRow(r) != null && c < columns.length; c++) {
                        String value = formatter.formatCellValue(sheet.getRow(r).getCell(c));
                        if (!value.isEmpty()) {
                            item.values.put(columns[c], value);
                        }
                    }
                    // A row with no non-empty cell in the mapped columns is dropped and is not an
                    // item.
                    if (!item.values.isEmpty()) {
                        items.add(item);
                    }
                }
            }
        };
    }

    private static FileReader xml(String tag, String[] fields) {
        return (file, items) -> {
            // Every element named tag anywhere in the document is a rule. Each field keeps the
            // text of the first descendant element with that name.
            NodeList rules = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(file)).getElementsByTagName(tag);
            for (int i = 0; i < rules.getLength(); i++) {
                Item item = new Item("第" + (i + 1) + "条");
                for (String field : fields) {
                    NodeList values = ((Element) rules.item(i)).getElementsByTagName(field);
                    if (values.getLength() > 0) {
                        item.values.put(field, values.item(0).getTextContent());
                    }
                }
                // Unlike the xlsx reader, this adds a rule element with no fields as an item too,
                // which then fails the name check on import.
                items.add(item);
            }
        };
    }
}
