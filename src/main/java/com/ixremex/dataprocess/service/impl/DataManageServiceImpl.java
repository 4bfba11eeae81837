/*
 * Manages data fields and value mappings in the database, with xlsx import and export and a YAML
 * list of field types. A value mapping is a DataValueMapping header plus its ValueMappingDetail
 * rows, tied by kvid, and saveDetails replaces the whole set of rows on each call. Imports read
 * sheets through rows(), then either only report problems (check) or create through the same
 * create methods the web API uses. The class-level transaction rolls back on any exception, so a
 * failing import leaves the database as it was, though a written YAML file is not part of it.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ConflictException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE;
import com.ixremex.dataprocess.model.DataField;
import com.ixremex.dataprocess.model.DataValueMapping;
import com.ixremex.dataprocess.model.ValueMappingDetail;
import com.ixremex.dataprocess.repository.DataFieldRepository;
import com.ixremex.dataprocess.repository.DataValueMappingRepository;
import com.ixremex.dataprocess.repository.ValueMappingDetailRepository;
import com.ixremex.dataprocess.service.intf.IDataManageService;
import com.ixremex.dataprocess.service.request.DataFieldRequest;
import com.ixremex.dataprocess.service.request.DataFieldStats;
import com.ixremex.dataprocess.service.request.KVMapDetail;
import com.ixremex.dataprocess.service.request.KVMapRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * 字段与值映射表存于数据库; 导入导出用 XlsxTemplate 的 DATAMANAGER_FIELD / DATAMANAGER_MAPPING 页, 首行为表头.
 * 字段类型及时间模板在 base.dir/conf/service_config.yaml 的 fieldType 下.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class DataManageServiceImpl implements IDataManageService {

    private static final Logger logger = LoggerFactory.getLogger(DataManageServiceImpl.class);

    /**
     * Substring matching on every string property; null probe values are ignored, so a null kvname
     * matches every mapping.
     */
    private static final ExampleMatcher CONTAINING = ExampleMatcher.matching()
            .withStringMatcher(ExampleMatcher.StringMatcher.CONTAINING);

    @Autowired
    private DataFieldRepository fieldRepository;

    @Autowired
    private DataValueMappingRepository mappingRepository;

    @Autowired
    private ValueMappingDetailRepository detailRepository;

    /**
     * page 从 0 开始; 排序列须为 entity 的属性, 缺省为 defaultColumn.
     */
    static Pageable pageable(Class<?> entity, String orderColumn, String order, int page, int pageSize,
            String defaultColumn) throws ParameterInvalidException {
        String column = StringUtils.isBlank(orderColumn) ? defaultColumn : orderColumn;
        // fromStringOrNull accepts asc or desc in any case; null or anything else gives null and
        // then 110001, so order cannot be left out.
        Direction direction = Direction.fromStringOrNull(order);
        // Checked before order and column, so a bad page or size reports 140001 even when the
        // order is also wrong.
        if (page < 0 || pageSize < 1) {
            throw new ParameterInvalidException(140001);
        }
        if (direction == null || BeanUtils.getPropertyDescriptor(entity, column) == null) {
            throw new ParameterInvalidException(110001);
        }
        // Page is 0-based here, unlike the 1-based page in DataClearServiceImpl.
        return new PageRequest(page, pageSize, direction, column);
    }

    @Override
    public byte[] exportValueMapping(List<String> kvids) throws Exception {
        logger.info("enter exportValueMapping, kvids={}", kvids);
        // Null ids export every mapping sorted by kvname; a list loads only the ids that exist,
        // and unknown ones are skipped without error.
        List<DataValueMapping> mappings = kvids == null ? mappingRepository.findAll(new Sort("kvname"))
                : mappingRepository.findAll(kvids);
        if (mappings.isEmpty()) {
            // Nothing to export gives null, not an empty zip.
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // One workbook per mapping, each a zip entry named after kvname; ZipOutputStream
            // throws ZipException if two mappings share a name.
            for (DataValueMapping m : mappings) {
                XSSFWorkbook workbook = XlsxTemplate.getInstance().buildXlsx(ENUM_TEMPLATE_TYPE.DATAMANAGER_MAPPING);
                List<ValueMappingDetail> details = detailRepository.findByKvidOrderById(m.getKvid());
                // A mapping with no rows still gets one sheet row with empty key and value cells,
                // so importing it again recreates it empty.
                if (details.isEmpty()) {
                    details = Collections.singletonList(new ValueMappingDetail());
                }
                // Row 0 holds the template header; data starts at row 1.
                int r = 1;
                for (ValueMappingDetail d : details) {
                    // Eight columns in the order importValueMapping reads them back: kvname,
                    // kname, ktype, vname, vtype, description, key, value.
                    writeRow(workbook.getSheetAt(0), r++, m.getKvname(), m.getKname(), m.getKtype(), m.getVname(),
                            m.getVtype(), m.getDescription(), d.getKinfo(), d.getVinfo());
                }
                zip.putNextEntry(new ZipEntry(m.getKvname() + ".xlsx"));
                // toBytes also closes the workbook.
                zip.write(toBytes(workbook));
                zip.closeEntry();
            }
        }
        // Read only after try-with-resources has closed the ZipOutputStream, which writes the
        // zip's central directory; reading earlier would give an incomplete archive.
        return bytes.toByteArray();
    }

    @Override
    public List importValueMapping(byte[] data, boolean check) throws Exception {
        logger.info("enter importValueMapping, check={}", check);
        List<byte[]> books = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            // Each .xlsx entry is read to its end; other entries are skipped.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().endsWith(".xlsx")) {
                    books.add(IOUtils.toByteArray(zip));
                }
            }
        }
        // A plain .xlsx is itself a zip whose entries end in .xml, so it lands here too and is
        // read as one workbook, as is a zip holding no .xlsx.
        if (books.isEmpty()) {
            books.add(data);
        }
        List<BaseException> problems = new ArrayList<>();
        // Rows group by kvname in first-seen order across every workbook; header columns come from
        // the first row of each name, and later rows only add key/value pairs.
        Map<String, KVMapRequest> mappings = new LinkedHashMap<>();
        for (byte[] book : books) {
            for (Map.Entry<Integer, String[]> row : rows(book, 8).entrySet()) {
                String[] c = row.getValue();
                // In import mode this problem is never returned, so a row without a name is just
                // skipped.
                if (c[0].isEmpty()) {
                    problems.add(new ParameterInvalidException(110001, "第" + row.getKey() + "行: 值映射表名称不能为空"));
                    continue;
                }
                KVMapRequest kv = mappings.get(c[0]);
                if (kv == null) {
                    kv = new KVMapRequest();
                    kv.setKvname(c[0]);
                    kv.setKname(c[1]);
                    kv.setKtype(c[2]);
                    kv.setVname(c[3]);
                    kv.setVtype(c[4]);
                    kv.setDescription(c[5]);
                    kv.setMapInfo(new ArrayList<>());
                    mappings.put(c[0], kv);
                }
                // A row with an empty key adds no pair, and its value is dropped.
                if (!c[6].isEmpty()) {
                    kv.getMapInfo().add(new KVMapDetail(c[6], c[7]));
                }
            }
        }
        List<KVMapRequest> imported = new ArrayList<>();
        // Check mode only reports names already stored and writes nothing; import mode creates
        // each mapping through createDataValueMapping without looking its name up.
        for (KVMapRequest kv : mappings.values()) {
            if (!check) {
                imported.add(createDataValueMapping(kv));
            } else if (mappingRepository.findByKvname(kv.getKvname()) != null) {
                problems.add(new ConflictException(140024, "值映射表" + kv.getKvname() + "已存在"));
            }
        }
        // Check returns the BaseException problems; import returns the created KVMapRequests.
        return check ? problems : imported;
    }

    @Override
    public List importDataField(byte[] data, boolean check) throws Exception {
        logger.info("enter importDataField, check={}", check);
        List<BaseException> problems = new ArrayList<>();
        List<DataFieldRequest> imported = new ArrayList<>();
        Set<String> names = new HashSet<>();
        // Six columns: name, alias, field type, type, log id, description, the order
        // exportDataField writes.
        for (Map.Entry<Integer, String[]> row : rows(data, 6).entrySet()) {
            String[] c = row.getValue();
            String at = "第" + row.getKey() + "行: ";
            // Name and field type are required; a name repeated in the file is reported from its
            // second row on, and that row is skipped in both modes.
            if (c[0].isEmpty() || c[2].isEmpty()) {
                problems.add(new ParameterInvalidException(110001, at + "字段名称和字段类型不能为空"));
            } else if (!names.add(c[0])) {
                problems.add(new ParameterInvalidException(110001, at + "字段" + c[0] + "重复"));
            } else if (check) {
                if (fieldRepository.findByFieldName(c[0]) != null) {
                    problems.add(new ConflictException(140027, at + "字段" + c[0] + "已存在"));
                }
            } else {
                DataFieldRequest field = new DataFieldRequest();
                field.setFieldName(c[0]);
                field.setFieldAlias(c[1]);
                field.setFieldType(c[2]);
                field.setType(c[3]);
                // A blank log id is stored as null, not as an empty string.
                field.setLogId(StringUtils.trimToNull(c[4]));
                field.setDescription(c[5]);
                imported.add(createDataField(field));
            }
        }
        return check ? problems : imported;
    }

    @Override
    public byte[] exportDataField(List<String> fieldIds) throws Exception {
        logger.info("enter exportDataField, fieldIds={}", fieldIds);
        // Null ids export every field sorted by fieldName; a list loads only the ids that exist,
        // and nothing found gives null.
        List<DataField> fields = fieldIds == null ? fieldRepository.findAll(new Sort("fieldName"))
                : fieldRepository.findAll(fieldIds);
        if (fields.isEmpty()) {
            return null;
        }
        XSSFWorkbook workbook = XlsxTemplate.getInstance().buildXlsx(ENUM_TEMPLATE_TYPE.DATAMANAGER_FIELD);
        int r = 1;
        for (DataField f : fields) {
            writeRow(workbook.getSheetAt(0), r++, f.getFieldName(), f.getFieldAlias(), f.getFieldType(), f.getType(),
                    f.getLogId(), f.getDescription());
        }
        return toBytes(workbook);
    }

    @Override
    public List<Map<String, String>> getFieldTypes(String type) throws Exception {
        // Reads the YAML file on each call; a missing fieldType section or type, or a value that
        // is not a list, gives an empty list, and each entry becomes {name: text} via
        // String.valueOf.
        Object types = ((Map<?, ?>) loadConfig().getOrDefault("fieldType", Collections.emptyMap())).get(type);
        List<Map<String, String>> list = new ArrayList<>();
        if (types instanceof List) {
            for (Object item : (List<?>) types) {
                list.add(Collections.singletonMap("name", String.valueOf(item)));
            }
        }
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void updateFieldType(List<String> addTimes) throws Exception {
        logger.info("enter updateFieldType, addTimes={}", addTimes);
        Map<String, Object> config = loadConfig();
        // Creates fieldType and its TIME list when absent, so the first update works on an empty
        // file.
        Map<String, Object> types = (Map<String, Object>) config.computeIfAbsent("fieldType", k -> new LinkedHashMap<>());
        List<Object> times = (List<Object>) types.computeIfAbsent("TIME", k -> new ArrayList<>());
        // Blank patterns and ones already listed are skipped, so repeating a call adds nothing; a
        // null addTimes throws NullPointerException.
        for (String time : addTimes) {
            if (StringUtils.isNotBlank(time) && !times.contains(time)) {
                times.add(time);
            }
        }
        // Block style, with Unicode written as is, keeps the file readable and non-ASCII text
        // unescaped.
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        // Rewrites the whole file from the parsed map, so YAML comments and the original layout
        // are not kept.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(configFile()), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(config, writer);
        }
    }

    @Override
    public int deleteDataValueMapping(List<String> kvids) {
        logger.info("enter deleteDataValueMapping, kvids={}", kvids);
        int deleted = 0;
        // A null list or null ids are skipped, and unknown ids are neither deleted nor counted;
        // the result is how many mappings were removed.
        for (String kvid : kvids == null ? Collections.<String>emptyList() : kvids) {
            if (kvid != null && mappingRepository.exists(kvid)) {
                // Rows are deleted before the header, so no row is left pointing at a removed
                // kvid.
                detailRepository.deleteByKvid(kvid);
                mappingRepository.delete(kvid);
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public List<DataValueMapping> quickSearchValueMapping(String kvname) {
        DataValueMapping probe = new DataValueMapping();
        // A blank name becomes null and matches every mapping; otherwise a case-sensitive
        // substring of kvname, sorted by kvname.
        probe.setKvname(StringUtils.trimToNull(kvname));
        return mappingRepository.findAll(Example.of(probe, CONTAINING), new Sort("kvname"));
    }

    @Override
    public Page<KVMapRequest> findDataValueMappings(String kvname, String orderColumn, String order, int page,
            int pageSize) throws BaseException {
        DataValueMapping probe = new DataValueMapping();
        probe.setKvname(StringUtils.trimToNull(kvname));
        // Headers only: toRequest gets null details, so mapInfo is not filled from the detail
        // rows.
        return mappingRepository.findAll(Example.of(probe, CONTAINING),
                pageable(DataValueMapping.class, orderColumn, order, page, pageSize, "kvname"))
                .map(m -> toRequest(m, null));
    }

    @Override
    public KVMapRequest updateDataValueMapping(String kvid, KVMapRequest kvmap) throws BaseException {
        // Replaces the header, and all rows as well when mapInfo is not null.
        return updateMapping(kvid, kvmap, true);
    }

    @Override
    public KVMapRequest createDataValueMapping(KVMapRequest kvmap) {
        DataValueMapping mapping = new DataValueMapping();
        // A kvid in the request is ignored; the rows are tied to the kvid of the saved entity.
        BeanUtils.copyProperties(kvmap, mapping, "kvid");
        mapping = mappingRepository.saveAndFlush(mapping);
        return toRequest(mapping, saveDetails(mapping.getKvid(), kvmap.getMapInfo()));
    }

    @Override
    public List<KVMapDetail> findDataValueMappingsById(String kvid, String type, String name) {
        // An empty name keeps every row; otherwise type "key" searches kinfo only, "value"
        // searches vinfo only, and any other type, null included, searches both, as case-sensitive
        // substrings.
        return detailRepository.findByKvidOrderById(kvid).stream()
                .filter(d -> StringUtils.isEmpty(name) || !"value".equals(type) && StringUtils.contains(d.getKinfo(), name)
                        || !"key".equals(type) && StringUtils.contains(d.getVinfo(), name))
                .map(d -> new KVMapDetail(d.getKinfo(), d.getVinfo())).collect(Collectors.toList());
    }

    @Override
    public List<ValueMappingDetail> findDataByKvIdAndKinfos(String kvid, String kvInfos) {
        // A blank kvInfos returns every row; otherwise it is a comma list of exact keys, not
        // trimmed: "a, b" asks for "a" and " b".
        List<String> keys = StringUtils.isBlank(kvInfos) ? null : Arrays.asList(kvInfos.split(","));
        return detailRepository.findByKvidOrderById(kvid).stream()
                .filter(d -> keys == null || keys.contains(d.getKinfo())).collect(Collectors.toList());
    }

    @Override
    public KVMapRequest updateKvDef(KVMapRequest kvmap) throws BaseException {
        // Updates the header found by kvmap's own kvid and returns the stored rows unchanged.
        return updateMapping(kvmap.getKvid(), kvmap, false);
    }

    @Override
    public int deleteDataField(List<String> fieldIds) {
        logger.info("enter deleteDataField, fieldIds={}", fieldIds);
        int deleted = 0;
        // A null list or null ids are skipped, and unknown ids are neither deleted nor counted.
        for (String fieldId : fieldIds == null ? Collections.<String>emptyList() : fieldIds) {
            if (fieldId != null && fieldRepository.exists(fieldId)) {
                fieldRepository.delete(fieldId);
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public Page<DataField> quickSearchDataFields(String fieldName, String logId, String type) {
        DataField probe = new DataField();
        probe.setFieldName(StringUtils.trimToNull(fieldName));
        probe.setLogId(StringUtils.trimToNull(logId));
        probe.setType(StringUtils.trimToNull(type));
        // fieldName is a substring match while logId and type must match exactly; null probe
        // values are ignored, so all-blank input lists every field.
        ExampleMatcher matcher = ExampleMatcher.matching().withMatcher("fieldName", GenericPropertyMatchers.contains());
        // Not paged: every match goes into one PageImpl whose size equals its content.
        return new PageImpl<>(fieldRepository.findAll(Example.of(probe, matcher), new Sort("fieldName")));
    }

    @Override
    public Page<DataFieldRequest> findDataFields(String searchKey, String orderColumn, String order, int page,
            int pageSize) throws BaseException {
        DataField probe = new DataField();
        String key = StringUtils.trimToNull(searchKey);
        // One key probes name, alias and description with matchingAny, so a field matches when any
        // of them contains it; a blank key sets all three to null and imposes no condition.
        probe.setFieldName(key);
        probe.setFieldAlias(key);
        probe.setDescription(key);
        return fieldRepository.findAll(Example.of(probe, ExampleMatcher.matchingAny()
                .withStringMatcher(ExampleMatcher.StringMatcher.CONTAINING)),
                pageable(DataField.class, orderColumn, order, page, pageSize, "fieldName")).map(this::toRequest);
    }

    @Override
    public DataFieldRequest updateDataField(DataFieldRequest field, String fieldId) throws BaseException {
        DataField dataField = fieldRepository.findOne(fieldId);
        // Unknown fieldId gives 110000 and nothing is saved.
        if (dataField == null) {
            throw new ObjectNotFoundException(110000);
        }
        return saveField(field, dataField);
    }

    @Override
    public DataFieldRequest createDataField(DataFieldRequest field) {
        return saveField(field, new DataField());
    }

    @Override
    public DataFieldStats getDataFieldCount() {
        DataFieldStats stats = new DataFieldStats();
        stats.setTotal(fieldRepository.count());
        stats.setFieldTypes(new LinkedHashMap<>());
        for (Object[] row : fieldRepository.countByFieldType()) {
            // One entry per row of the grouped query; a null fieldType becomes a null key.
            stats.getFieldTypes().put((String) row[0], (Long) row[1]);
        }
        return stats;
    }

    private DataFieldRequest saveField(DataFieldRequest field, DataField dataField) {
        // fieldId is never copied, so an update keeps the stored id; every other property is
        // copied even when null, so an update clears what the request leaves out.
        BeanUtils.copyProperties(field, dataField, "fieldId");
        // A blank type defaults to DEST.
        if (StringUtils.isBlank(dataField.getType())) {
            dataField.setType("DEST");
        }
        return toRequest(fieldRepository.saveAndFlush(dataField));
    }

    private KVMapRequest updateMapping(String kvid, KVMapRequest kvmap, boolean withDetails) throws BaseException {
        // A null kvid counts as not found (110000) and never reaches findOne.
        DataValueMapping mapping = kvid == null ? null : mappingRepository.findOne(kvid);
        if (mapping == null) {
            throw new ObjectNotFoundException(110000);
        }
        BeanUtils.copyProperties(kvmap, mapping, "kvid");
        mapping = mappingRepository.saveAndFlush(mapping);
        // With details requested and mapInfo not null, every row is replaced, and an empty list
        // clears them; otherwise the stored rows are returned as they are.
        return toRequest(mapping, withDetails && kvmap.getMapInfo() != null ? saveDetails(kvid, kvmap.getMapInfo())
                : detailRepository.findByKvidOrderById(kvid));
    }

    private List<ValueMappingDetail> saveDetails(String kvid, List<KVMapDetail> mapInfo) {
        // Deletes every row of kvid, then inserts one row per pair in list order; a null mapInfo
        // leaves the mapping with no rows, and repeated keys are stored as given.
        detailRepository.deleteByKvid(kvid);
        return detailRepository.save(mapInfo == null ? Collections.<ValueMappingDetail>emptyList() : mapInfo.stream()
                .map(d -> new ValueMappingDetail(kvid, d.getKinfo(), d.getVinfo())).collect(Collectors.toList()));
    }

    private KVMapRequest toRequest(DataValueMapping mapping, List<ValueMappingDetail> details) {
        KVMapRequest kvmap = new KVMapRequest();
        BeanUtils.copyProperties(mapping, kvmap);
        // Null details leave mapInfo as the property copy set it.
        if (details != null) {
            kvmap.setMapInfo(details.stream().map(d -> new KVMapDetail(d.getKinfo(), d.getVinfo()))
                    .collect(Collectors.toList()));
        }
        return kvmap;
    }

    private DataFieldRequest toRequest(DataField field) {
        DataFieldRequest request = new DataFieldRequest();
        BeanUtils.copyProperties(field, request);
        return request;
    }

    /**
     * 首页第二行起的非空行, 键为行号 (从 1 起), 每行 n 格去掉首尾空白.
     */
    private static Map<Integer, String[]> rows(byte[] book, int n) throws ParameterInvalidException {
        Map<Integer, String[]> rows = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(book))) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String[] cells = new String[n];
                for (int c = 0; c < n; c++) {
                    // DataFormatter gives each cell's text as Excel shows it, so numbers keep
                    // their display form; a missing row or cell reads as "".
                    cells[c] = row == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
                }
                if (!StringUtils.join(cells).isEmpty()) {
                    rows.put(r + 1, cells);
                }
            }
        } catch (IOException | RuntimeException e) {
            logger.error("can't read xlsx", e);
            throw new ParameterInvalidException(122008);
        }
        return rows;
    }

    private static void writeRow(Sheet sheet, int r, String... values) {
        Row row = sheet.createRow(r);
        for (int c = 0; c < values.length; c++) {
            // A null value leaves no cell, which rows() reads back as "".
            if (values[c] != null) {
                row.createCell(c).setCellValue(values[c]);
            }
        }
    }

    private static byte[] toBytes(XSSFWorkbook workbook) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        workbook.write(bytes);
        // The workbook is closed here and cannot be used after this call.
        workbook.close();
        return bytes.toByteArray();
    }

    private static File configFile() {
        // Read from the base.dir system property on each call; if it is unset the path is relative
        // to the working directory.
        return new File(System.getProperty("base.dir"), "conf" + File.separator + "service_config.yaml");
    }

    private static Map<String, Object> loadConfig() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(configFile()), StandardCharsets.UTF_8)) {
            Map<String, Object> config = new Yaml().load(reader);
            // An empty YAML file loads as null and becomes an empty map; a missing file throws
            // FileNotFoundException.
            return config == null ? new LinkedHashMap<>() : config;
        }
    }
}
