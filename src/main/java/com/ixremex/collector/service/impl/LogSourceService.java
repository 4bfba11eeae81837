/*
 * Generic base for the log-source configuration services. Each subclass passes its repository and
 * an entity factory and overrides the hooks cells, keyColumns, read and collectorTemplate.
 * Entities returned by add, modify, findById, list, page and getAllByCollectorId go through fill,
 * which adds the unparsed-log count and latest log time from ICommonService. Bulk operations
 * report per id through each: 0 when the id existed and was handled. Import checks the collector,
 * validates each row's ip, reads the subclass fields, matches an existing configuration on the
 * first keyColumns cells and then verifies, overwrites or inserts according to the option; export
 * writes the cells of the chosen configurations sorted by ip.
 */
package com.ixremex.collector.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.common.ValidatorUtils;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DatasourcePrivatePolicy;
import com.ixremex.collector.model.LogSource;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.repository.DatasourcePolicyRelationRepository;
import com.ixremex.collector.repository.LogSourceRepository;
import com.ixremex.collector.service.intf.ICommonService;
import com.ixremex.collector.service.intf.IDataPolicyService;
import com.ixremex.collector.service.intf.ILogSourceService;
import com.ixremex.collector.service.request.LogSourceRequest;
import com.ixremex.collector.service.vo.UnparsedLogVO;
import com.ixremex.collector.util.ExcelReaderUtil;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.PromptException;
import com.ixremex.common.utils.ImportPrompt;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.intf.IPolicyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * 六类日志源配置的服务共有的实现. 查询条件: 采集器 collectorId, ip 含 ip (或搜索词), 列 column (state 或 enable)
 * 等于 value; 为空的条件不限. 导入导出: 一个配置是模板的一行, 其列为 cells (A 列为 ip), 前 keyColumns 列相同的配置
 * 视为同一个.
 */
public abstract class LogSourceService<T extends LogSource> implements ILogSourceService<T> {

    private static final Logger logger = LoggerFactory.getLogger(LogSourceService.class);

    @Autowired
    private ICommonService commonService;

    @Autowired
    private CollectorRepository collectorRepository;

    @Autowired
    private DatasourcePolicyRelationRepository relationRepository;

    @Autowired
    private IKafkaService kafkaService;

    @Autowired
    private IDataPolicyService dataPolicyService;

    @Autowired
    private IPolicyService policyService;

    /**
     * The subclass's repository; all storage goes through it.
     */
    private final LogSourceRepository<T> repository;

    /**
     * Creates empty entities for add and for each import row.
     */
    private final Supplier<T> factory;

    protected LogSourceService(LogSourceRepository<T> repository, Supplier<T> factory) {
        this.repository = repository;
        this.factory = factory;
    }

    /**
     * 新增启用的配置; 采集器不存在时为 110000.
     */
    protected T add(LogSourceRequest request) throws ObjectNotFoundException {
        if (StringUtils.isBlank(request.getCollectorId()) || !collectorRepository.exists(request.getCollectorId())) {
            throw new ObjectNotFoundException(110000);
        }
        T log = factory.get();
        // The request's properties are copied first and the id is then replaced with a random
        // UUID, so callers never choose it.
        BeanUtils.copyProperties(request, log);
        log.setId(UUID.randomUUID().toString());
        return fill(repository.save(log));
    }

    /**
     * 配置不存在时为 110000.
     */
    protected T modify(LogSourceRequest request) throws ObjectNotFoundException {
        T log = findById(request.getId());
        if (log == null) {
            throw new ObjectNotFoundException(110000);
        }
        // id and collectorId are excluded, so a modify can neither re-key a configuration nor move
        // it to another collector.
        BeanUtils.copyProperties(request, log, "id", "collectorId");
        return fill(repository.save(log));
    }

    /**
     * 配置与其策略关系一同删除, 其私有策略也删除. 结果按 id: 0 成功, 110000 不存在.
     */
    protected Map<String, Object> delete(List<String> ids) {
        return each(ids, id -> {
            // The configuration is deleted first, then its private policy through the policy
            // service, then its policy relation; each runs only for ids that exist.
            repository.delete(id);
            DatasourcePrivatePolicy privatePolicy = dataPolicyService.findPrivatePolicyByDatasourceId(id);
            if (privatePolicy != null) {
                policyService.batchDelPolicies(Collections.singletonList(privatePolicy.getPolicyId()));
            }
            dataPolicyService.deleteDatasourceRelation(id);
        });
    }

    /**
     * 设置这些配置的 enable; 结果同 delete.
     */
    protected Map<String, Object> setEnable(List<String> ids, int enable) {
        return each(ids, id -> {
            T log = repository.findOne(id);
            // each runs this only for existing ids, so findOne finds the row.
            log.setEnable(enable);
            repository.save(log);
        });
    }

    protected List<T> list(String collectorId, String ip, String column, String value) {
        List<T> list = repository.findAll(where(collectorId, ip, column, value));
        // fill makes two ICommonService calls per returned entity.
        list.forEach(this::fill);
        return list;
    }

    protected Page<T> page(Pageable pageable, String collectorId, String ip, String column, String value) {
        Page<T> page = repository.findAll(where(collectorId, ip, column, value), pageable);
        page.getContent().forEach(this::fill);
        return page;
    }

    /**
     * 启用状态 status 的条件值: -1 为不限.
     */
    protected static String status(int status) {
        // Example: -1 gives null, leaving enable unfiltered; 1 gives "1".
        return status == -1 ? null : String.valueOf(status);
    }

    @Override
    public T findById(String id) {
        T log = id == null ? null : repository.findOne(id);
        return log == null ? null : fill(log);
    }

    @Override
    public List<T> getAllByCollectorId(String collectorId) {
        List<T> list = repository.findByCollectorId(collectorId);
        list.forEach(this::fill);
        return list;
    }

    @Override
    public long getTotalNum(String collectorId) {
        // A blank collector id counts configurations of every collector.
        return StringUtils.isBlank(collectorId) ? repository.count() : repository.countByCollectorId(collectorId);
    }

    @Override
    public int getUnparsedLogNum(T log) {
        return commonService.getUnparsedLogNum(log.getId());
    }

    @Override
    public List<UnparsedLogVO> getUnparsedLogDetail(String id, String encode) throws ParameterInvalidException {
        return commonService.getUnparsedLogDetail(id, encode);
    }

    @Override
    public Map<String, Object> clearUnparsedLog(List<String> ids) {
        return each(ids, commonService::clearUnparsedLog);
    }

    @Override
    public void updateAllStore(String id, int allStore) {
        // An unknown or null id is silently ignored.
        T log = id == null ? null : repository.findOne(id);
        if (log != null) {
            log.setAllStore(allStore);
            repository.save(log);
        }
    }

    /**
     * The configuration's cells in its import/export templates; the ip alone unless a type has more.
     */
    protected String[] cells(T log) {
        // Any override must keep the ip as the first cell, since import reads column A as the ip
        // and compares rows by their leading cells.
        return new String[] {log.getIp()};
    }

    /**
     * The leading cells that tell a configuration in an import.
     */
    protected int keyColumns() {
        // Must not exceed the length of cells, because same takes a sublist of that length.
        return 1;
    }

    /**
     * Sets the configuration's own fields (besides the ip) from an import row.
     */
    protected void read(T log, Map<String, String> row) throws PromptException {
    }

    /**
     * The COLLECTOR_* template of the type's configurations.
     */
    protected ENUM_TEMPLATE_TYPE collectorTemplate() {
        return null;
    }

    /**
     * The code in a template cell: a non-negative integer; -1 for anything else.
     */
    protected static int code(String text) {
        // At most nine digits, so parseInt cannot overflow: "123456789" gives 123456789 while
        // "1234567890", signs, decimals and blanks give -1.
        return text.trim().matches("\\d{1,9}") ? Integer.parseInt(text.trim()) : -1;
    }

    /**
     * The code in the row's column (named name in messages); an error when it is not one.
     */
    protected static int code(Map<String, String> row, String column, String name) throws PromptException {
        return checked(code(ExcelReaderUtil.getCellValue(row, column)), name);
    }

    /**
     * A negative code, which code returns for unreadable text, becomes a row error naming the
     * field.
     */
    protected static int checked(int code, String name) throws PromptException {
        if (code < 0) {
            throw new PromptException(1, name + "不正确", 1);
        }
        return code;
    }

    /**
     * The row's column, trimmed (named name in messages); an error when it is blank.
     */
    protected static String text(Map<String, String> row, String column, String name) throws PromptException {
        // A blank cell becomes a row error naming the field.
        String text = ExcelReaderUtil.getCellValue(row, column).trim();
        if (text.isEmpty()) {
            throw new PromptException(1, name + "必填", 1);
        }
        return text;
    }

    /**
     * The id of the collector's first configuration whose first n cells are those of probe; null for none.
     */
    protected String find(String collectorId, T probe, int n) {
        // Linear search over all of the collector's configurations; the first match in repository
        // order wins.
        T log = same(collectorId, probe, n);
        return log == null ? null : log.getId();
    }

    public JSONObject importCollectorConfig(String collectorId, ENUM_IMPORT_OPTION option, byte[] data)
            throws ParameterInvalidException {
        // Checked before any row is read, so an unknown collector rejects the whole file.
        if (StringUtils.isBlank(collectorId) || !collectorRepository.exists(collectorId)) {
            throw new ParameterInvalidException(110000);
        }
        // A one-element array so the row lambda can record that an existing configuration was
        // overwritten.
        boolean[] modified = {false};
        JSONObject result = ImportPrompt.importRows(data, option, row -> {
            T log = factory.get();
            log.setIp(ExcelReaderUtil.getCellValue(row, "A").trim());
            if (!ValidatorUtils.isIP(log.getIp())) {
                throw new PromptException(1, "IP地址格式不正确", 1);
            }
            read(log, row);
            // The probe has an ip and subclass fields but no id or collectorId; it is compared
            // with existing configurations on the key cells only.
            T old = same(collectorId, log, keyColumns());
            // verify reports existing rows and inserts nothing; coverage rereads the row onto the
            // existing entity, keeping its id; every other option inserts only new rows and leaves
            // existing ones unchanged.
            if (old != null && option == ENUM_IMPORT_OPTION.verify) {
                throw new PromptException(1, "该配置已存在", 2);
            } else if (old != null && option == ENUM_IMPORT_OPTION.coverage) {
                read(old, row);
                repository.save(old);
                modified[0] = true;
            } else if (old == null && option != ENUM_IMPORT_OPTION.verify) {
                log.setId(UUID.randomUUID().toString());
                log.setCollectorId(collectorId);
                repository.save(log);
            }
        });
        // A rule refresh is sent once per import, and only when an existing configuration was
        // overwritten; a send failure is logged and does not fail the import.
        if (modified[0]) {
            try {
                kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
            } catch (BaseException e) {
                logger.error("can't send ruleRefresh", e);
            }
        }
        return result;
    }

    public byte[] exportCollectorConfig(String collectorId, List<String> ids) throws IOException {
        // Uses the subclass's collectorTemplate; the base returns null, so a subclass that exports
        // overrides it.
        return XlsxTemplate.write(XlsxTemplate.getInstance().buildXlsx(collectorTemplate()), select(collectorId, ids)
                .stream().map(log -> Arrays.asList(cells(log))).collect(Collectors.toList()));
    }

    @Override
    public Map<String, List<String>> findPolicyIdByDatasourceIdList(String collectorId, List<String> ids) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (T log : select(collectorId, ids)) {
            // The relation is keyed by the configuration id; configurations without a bound policy
            // are left out, and each row is the cells followed by the policy id.
            DatasourcePolicyRelation relation = relationRepository.findOne(log.getId());
            if (relation != null) {
                List<String> row = new ArrayList<>(Arrays.asList(cells(log)));
                row.add(relation.getPolicyId());
                map.put(log.getId(), row);
            }
        }
        return map;
    }

    /**
     * The collector's configurations with these ids (all when ids is null), by ip.
     */
    private List<T> select(String collectorId, List<String> ids) {
        // Ids are trimmed before matching; null ids select every configuration of the collector.
        List<String> trimmed = ids == null ? null : ids.stream().map(String::trim).collect(Collectors.toList());
        return repository.findByCollectorId(collectorId).stream()
                .filter(log -> trimmed == null || trimmed.contains(log.getId()))
                .sorted(Comparator.comparing(log -> StringUtils.defaultString(log.getIp()))).collect(Collectors.toList());
    }

    private T same(String collectorId, T probe, int n) {
        // The key is the probe's first n cells, compared as lists of strings.
        List<String> key = Arrays.asList(cells(probe)).subList(0, n);
        return repository.findByCollectorId(collectorId).stream()
                .filter(log -> Arrays.asList(cells(log)).subList(0, n).equals(key)).findFirst().orElse(null);
    }

    private Map<String, Object> each(List<String> ids, Consumer<String> action) {
        Map<String, Object> map = new HashMap<>();
        for (String id : ids) {
            // Result map is a HashMap, so its order does not follow the given ids.
            boolean exists = repository.exists(id);
            if (exists) {
                action.accept(id);
            }
            map.put(id, exists ? 0 : 110000);
        }
        return map;
    }

    private Specification<T> where(String collectorId, String ip, String column, String value) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotBlank(collectorId)) {
                predicates.add(cb.equal(root.get("collectorId"), collectorId));
            }
            if (StringUtils.isNotBlank(ip)) {
                predicates.add(cb.like(root.<String>get("ip"), "%" + ip.trim() + "%"));
            }
            if (StringUtils.isNotBlank(value)) {
                // value must be an integer string; it is compared as an Integer on the named
                // column.
                predicates.add(cb.equal(root.get(column), Integer.valueOf(value.trim())));
            }
            // With no predicates the empty conjunction matches every row.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private T fill(T log) {
        // Both values are looked up by the configuration's id.
        log.setUnparsedLog(commonService.getUnparsedLogNum(log.getId()));
        log.setLatestLogTime(commonService.getLatestTime(log.getId()));
        return log;
    }
}
