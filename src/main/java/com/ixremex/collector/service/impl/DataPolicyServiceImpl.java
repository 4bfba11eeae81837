/*
 * Manages how data policies are bound to data sources and to collectors, across three
 * repositories: one policy relation per data source, one optional private policy per data source,
 * and any number of collector–policy relations carrying an enable flag and a policy name. Before a
 * new data source is bound, the licensed count is checked against a remote license service. A
 * collector's bindings can be imported from or exported to spreadsheet rows whose state column
 * maps through STATES. Every public method runs in a transaction that rolls back on any exception.
 * Policies themselves are deleted through IPolicyService when a private policy is replaced.
 */
package com.ixremex.collector.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.CollectorPolicyRelation;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DatasourcePrivatePolicy;
import com.ixremex.collector.repository.CollectorPolicyRelationRepository;
import com.ixremex.collector.repository.DatasourcePolicyRelationRepository;
import com.ixremex.collector.repository.DatasourcePrivatePolicyRepository;
import com.ixremex.collector.service.intf.IDataPolicyService;
import com.ixremex.collector.util.ExcelReaderUtil;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.PromptException;
import com.ixremex.common.utils.ImportPrompt;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.dataprocess.service.intf.IPolicyService;
import com.ixremex.dataprocess.service.vo.PolicyVO;
import com.ixremex.number.DatasourcePolicyNum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
@Transactional(rollbackFor = Exception.class)
public class DataPolicyServiceImpl implements IDataPolicyService {

    private static final Logger logger = LoggerFactory.getLogger(DataPolicyServiceImpl.class);

    /**
     * Per-id result code in the delete methods' maps; 0 there means the row was found and removed.
     */
    private static final int NOT_FOUND = 110000;

    /** A collector relation's state in the sheet; the index is its enable value. */
    private static final String[] STATES = {"停用", "启用"};

    /**
     * Address of the license-count service, passed to it as clientIP.
     */
    @Value("${license.num.server.ip}")
    private String serverIp;

    @Value("${license.num.server.port:6780}")
    private int serverPort;

    /**
     * Limit used when the license call throws; 500 unless configured.
     */
    @Value("${license.num.server.defaultNum:500}")
    private int licenseDefaultNum;

    @Autowired
    private IPolicyService policyService;

    @Autowired
    private CollectorPolicyRelationRepository collectorPolicyRelationRepository;

    @Autowired
    private DatasourcePolicyRelationRepository datasourcePolicyRelationRepository;

    @Autowired
    private DatasourcePrivatePolicyRepository datasourcePrivatePolicyRepository;

    @Override
    public Map<String, Object> startPolicy(List<String> policyIds) {
        // Enables every collector relation of each given policy, on all collectors; see setEnable.
        return setEnable(policyIds, 1);
    }

    @Override
    public Map<String, Object> stopPolicy(List<String> policyIds) {
        return setEnable(policyIds, 0);
    }

    @Override
    public DatasourcePolicyRelation findPolicyByDatasourceId(String datasourceId) {
        // Relations are keyed by data source id, so a data source has at most one bound policy.
        return datasourceId == null ? null : datasourcePolicyRelationRepository.findOne(datasourceId);
    }

    @Override
    public String addDatasourcePolicyRelation(String datasourceId, String policyId) throws BaseException {
        DatasourcePolicyRelation relation = new DatasourcePolicyRelation();
        relation.setDatasourceId(datasourceId);
        relation.setPolicyId(policyId);
        // Saving under a data source id that already has a relation replaces its policy; the key
        // is returned as the relation's id.
        return datasourcePolicyRelationRepository.save(relation).getDatasourceId();
    }

    @Override
    public String getPolicyId(String datasourceId) {
        DatasourcePolicyRelation relation = findPolicyByDatasourceId(datasourceId);
        return relation == null ? null : relation.getPolicyId();
    }

    @Override
    public void updateDatasourcePolicyRelation(String relationId, String policyId) {
        // saved first, so that deleting the private policy, with its bindings and private row, leaves the relation
        DatasourcePolicyRelation relation = datasourcePolicyRelationRepository.findOne(relationId);
        relation.setPolicyId(policyId);
        datasourcePolicyRelationRepository.save(relation);
        // Example: private policy p1 and new policy p2 delete p1 through the policy service;
        // switching to p1 itself keeps it.
        DatasourcePrivatePolicy privatePolicy = findPrivatePolicyByDatasourceId(relationId);
        if (privatePolicy != null && !privatePolicy.getPolicyId().equals(policyId)) {
            policyService.batchDelPolicies(Collections.singletonList(privatePolicy.getPolicyId()));
        }
    }

    @Override
    public Map<String, Object> checkLimitNum(String datasourceId) {
        boolean flag = true;
        int overLimit = 0;
        // Only a data source without a relation counts against the license; one already bound gets
        // flag true and num 0 without calling the service.
        if (findPolicyByDatasourceId(datasourceId) == null) {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            Map<String, Object> map = new HashMap<>();
            map.put("userName", "");
            // Outside a web request the attributes are null and the request entry is null.
            map.put("request", attributes == null ? null : attributes.getRequest());
            map.put("clientIP", serverIp);
            map.put("port", serverPort);
            try {
                overLimit = DatasourcePolicyNum.getOverLimit(map);
            } catch (Exception e) {
                overLimit = licenseDefaultNum;
                logger.error("请求证书数量接口错误！");
            }
            // Allowed while current relations stay below the limit: limit 500 with 499 relations
            // gives true, with 500 gives false.
            flag = overLimit > getDatasourcePolicyRelatinNum();
        }
        Map<String, Object> data = new HashMap<>();
        data.put("num", overLimit);
        data.put("flag", flag);
        return data;
    }

    @Override
    public Map<String, Integer> deleteDatasourceRelation(String datasourceId) {
        Map<String, Integer> map = new HashMap<>();
        // Deletes only an existing relation and reports 0, or NOT_FOUND when there was none.
        boolean exists = datasourcePolicyRelationRepository.exists(datasourceId);
        if (exists) {
            datasourcePolicyRelationRepository.delete(datasourceId);
        }
        map.put(datasourceId, exists ? 0 : NOT_FOUND);
        return map;
    }

    @Override
    public long getDatasourcePolicyRelatinNum() {
        return datasourcePolicyRelationRepository.count();
    }

    @Override
    public DatasourcePrivatePolicy findPrivatePolicyByDatasourceId(String datasourceId) {
        // Private policies are keyed by data source id, one per data source.
        return datasourceId == null ? null : datasourcePrivatePolicyRepository.findOne(datasourceId);
    }

    @Override
    public void addDatasourcePrivatePolicy(String datasourceId, String policyId) {
        DatasourcePrivatePolicy privatePolicy = new DatasourcePrivatePolicy();
        privatePolicy.setDatasourceId(datasourceId);
        privatePolicy.setPolicyId(policyId);
        // Saving again for the same data source replaces the recorded policy id.
        datasourcePrivatePolicyRepository.save(privatePolicy);
    }

    @Override
    public void deleteDatasourcePrivatePolicy(String datasourceId) {
        if (datasourcePrivatePolicyRepository.exists(datasourceId)) {
            datasourcePrivatePolicyRepository.delete(datasourceId);
        }
    }

    @Override
    public String addCollectorPolicyRelation(String collectorId, String policyId, String policyName) {
        CollectorPolicyRelation relation = new CollectorPolicyRelation();
        // Each add gets a random id, so adding the same collector and policy twice stores two
        // rows; lookups by that pair use only the first.
        relation.setId(UUID.randomUUID().toString());
        relation.setCollectorId(collectorId);
        return saveRelation(relation, policyId, policyName);
    }

    @Override
    public CollectorPolicyRelation findRelationByCollectorIdAndPolicyId(String collectorId, String policyId) {
        return collectorPolicyRelationRepository.findFirstByCollectorIdAndPolicyId(collectorId, policyId);
    }

    @Override
    public String updateCollectorPolicyRelation(String collectorId, String oldPolicyId, String policyId,
            String policyName) {
        CollectorPolicyRelation relation = findRelationByCollectorIdAndPolicyId(collectorId, oldPolicyId);
        // An update of a pair that is not bound adds a new relation instead of failing.
        return relation == null ? addCollectorPolicyRelation(collectorId, policyId, policyName)
                : saveRelation(relation, policyId, policyName);
    }

    @Override
    public List<CollectorPolicyRelation> listDataPolicy(String collectorId, String policyName) {
        // Filters in memory: case-insensitive substring of the trimmed name, all relations for a
        // blank name, and a relation without a name never matches a given filter.
        return collectorPolicyRelationRepository.findByCollectorId(collectorId).stream()
                .filter(r -> StringUtils.isBlank(policyName)
                        || StringUtils.containsIgnoreCase(r.getPolicyName(), policyName.trim()))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Integer> deleteRelation(String collectorId, List<String> policyIds) {
        // LinkedHashMap keeps the result in the order of the given ids.
        Map<String, Integer> map = new LinkedHashMap<>();
        for (String policyId : policyIds) {
            CollectorPolicyRelation relation = findRelationByCollectorIdAndPolicyId(collectorId, policyId);
            if (relation != null) {
                collectorPolicyRelationRepository.delete(relation);
            }
            map.put(policyId, relation == null ? NOT_FOUND : 0);
        }
        return map;
    }

    @Override
    public JSONObject importCollectorPolicy(String collectorId, ENUM_IMPORT_OPTION option, byte[] data,
            Map<String, String> policyDict) throws ParameterInvalidException {
        Map<String, String> policyIds = new HashMap<>();
        // Inverts the dictionary to name → id so sheet rows can be matched by name; if two ids
        // share a name, only one of them is kept.
        policyDict.forEach((id, name) -> policyIds.put(name, id));
        return ImportPrompt.importRows(data, option, row -> {
            // Column A is the policy name, matched exactly after trimming.
            String name = ExcelReaderUtil.getCellValue(row, "A").trim();
            String policyId = policyIds.get(name);
            if (policyId == null) {
                throw new PromptException(1, "策略名称不存在", 1);
            }
            // Column B is mapped through STATES: "停用" gives 0, "启用" gives 1, anything else -1 and
            // a row error.
            int enable = ArrayUtils.indexOf(STATES, ExcelReaderUtil.getCellValue(row, "B").trim());
            if (enable < 0) {
                throw new PromptException(1, "状态须为启用或停用", 1);
            }
            CollectorPolicyRelation relation = findRelationByCollectorIdAndPolicyId(collectorId, policyId);
            // In verify mode an existing binding is a row error and nothing is written; in ignore
            // mode existing bindings are skipped; under any other option an existing binding is
            // updated and a missing one created.
            if (relation != null && option == ENUM_IMPORT_OPTION.verify) {
                throw new PromptException(1, "该配置已存在", 2);
            }
            if (option == ENUM_IMPORT_OPTION.verify || (relation != null && option == ENUM_IMPORT_OPTION.ignore)) {
                return;
            }
            if (relation == null) {
                relation = new CollectorPolicyRelation();
                relation.setId(UUID.randomUUID().toString());
                relation.setCollectorId(collectorId);
            }
            relation.setEnable(enable);
            // The name stored is the one from the sheet, which equals a dictionary name.
            saveRelation(relation, policyId, name);
        });
    }

    @Override
    public byte[] exportCollectorPolicy(XSSFWorkbook template, String collectorId, String policyName, String kvid)
            throws IOException {
        // kvid is a comma-separated list of policy ids; spaces around commas are dropped, so " a ,
        // b" gives [a, b]. A blank kvid exports every listed relation.
        List<String> ids = StringUtils.isBlank(kvid) ? null : Arrays.asList(kvid.trim().split("\\s*,\\s*"));
        List<List<String>> rows = new ArrayList<>();
        for (CollectorPolicyRelation relation : listDataPolicy(collectorId, policyName)) {
            // Relations whose policy no longer exists are skipped; the exported name is the
            // policy's current name, not the stored policyName.
            PolicyVO policy = policyService.getPolicyById(relation.getPolicyId());
            if (policy != null && (ids == null || ids.contains(policy.getId()))) {
                // enable indexes STATES, turning 0 and 1 back into the words the import accepts.
                rows.add(Arrays.asList(policy.getName(), STATES[relation.getEnable()]));
            }
        }
        return XlsxTemplate.write(template, rows);
    }

    /**
     * Shared by add, update and import; returns the stored relation's id.
     */
    private String saveRelation(CollectorPolicyRelation relation, String policyId, String policyName) {
        relation.setPolicyId(policyId);
        relation.setPolicyName(policyName);
        return collectorPolicyRelationRepository.save(relation).getId();
    }

    private Map<String, Object> setEnable(List<String> policyIds, int enable) {
        Map<String, Object> map = new HashMap<>();
        for (String policyId : policyIds) {
            // An id with no relations still reports 0, because saving an empty list changes
            // nothing.
            List<CollectorPolicyRelation> relations = collectorPolicyRelationRepository.findByPolicyId(policyId);
            relations.forEach(relation -> relation.setEnable(enable));
            collectorPolicyRelationRepository.save(relations);
            map.put(policyId, 0);
        }
        return map;
    }
}
