/*
 * Manages policies. Listings show shared policies (policyType 0) only, and a shared policy's name
 * is checked for uniqueness on create and modify. Batch deletion removes a policy's relations,
 * private-policy rows and details before the policy row. The usage report looks up each related
 * data source in six log-source services and each related collector, filters the entries, and
 * pages them in memory. Export writes one xlsx row per shared policy and one row per detail of a
 * private policy.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.collector.model.Collector;
import com.ixremex.collector.model.CollectorPolicyRelation;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.LogSource;
import com.ixremex.collector.repository.CollectorPolicyRelationRepository;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.repository.DatasourcePolicyRelationRepository;
import com.ixremex.collector.repository.DatasourcePrivatePolicyRepository;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.intf.ILogSourceService;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.model.PolicyDetail;
import com.ixremex.dataprocess.repository.PolicyDetailJpaRepository;
import com.ixremex.dataprocess.repository.PolicyJpaRepository;
import com.ixremex.dataprocess.service.intf.IPolicyService;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyRequest;
import com.ixremex.dataprocess.service.vo.PolicyUsedVO;
import com.ixremex.dataprocess.service.vo.PolicyVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据处理策略. Rule management lists only shared policies (policyType 0), and their names are
 * unique; a private policy belongs to its data source.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class PolicyServiceImpl implements IPolicyService {

    /**
     * policyType of a shared policy. The listings and the name check filter on this value.
     */
    private static final int SHARED_POLICY = 0;

    /**
     * Error code for a missing policy. It is used both in exceptions and as the value in
     * batchDelPolicies' result map.
     */
    private static final int POLICY_NOT_FOUND = 145001;

    /**
     * Type code given to collectors in the usage report. A data source instead gets its 0-based
     * position in the sources list of listPolicyUsedByConditions.
     */
    private static final String COLLECTOR = "6";

    /**
     * Declared as an Integer so that equals() can be called on it when getPolicyType() returns
     * null. A null type therefore counts as not private.
     */
    private static final Integer PRIVATE_POLICY = 1;

    @Autowired
    private PolicyJpaRepository policyRepository;

    @Autowired
    private PolicyDetailJpaRepository policyDetailRepository;

    @Autowired
    private DatasourcePolicyRelationRepository datasourcePolicyRelationRepository;

    @Autowired
    private CollectorPolicyRelationRepository collectorPolicyRelationRepository;

    @Autowired
    private DatasourcePrivatePolicyRepository datasourcePrivatePolicyRepository;

    @Autowired
    private CollectorRepository collectorRepository;

    @Autowired
    private RuleSupport ruleSupport;

    @Autowired
    private ISyslogLogService syslogLogService;

    @Autowired
    private ISnmpTrapLogService snmpTrapLogService;

    @Autowired
    private ITextLogService textLogService;

    @Autowired
    private IDbLogService dbLogService;

    @Autowired
    private IWmiLogService wmiLogService;

    @Autowired
    private INetflowLogService netflowLogService;

    @Override
    public Page<PolicyVO> listPoliciesByMultiConditions(int page, int size, String searchKey, Integer pickType,
            String labelId, String order, String orderColumn) {
        // The fixed shared type is always part of the filter, next to the optional search key,
        // pickType and labelId. Paging and sort come from RuleSupport.pageable using the caller's
        // order and column.
        return policyRepository.findAll(
                RuleSupport.where(searchKey, "policyType", SHARED_POLICY, "pickType", pickType, "labelId", labelId),
                RuleSupport.pageable(page, size, order, orderColumn)).map(p -> RuleSupport.copy(p, new PolicyVO()));
    }

    @Override
    public List<Policy> ListPoliciesByConditions(String policyName, Integer pickType) {
        // Unpaged form of the listing, sorted by name, without the label filter.
        return policyRepository.findAll(
                RuleSupport.where(policyName, "policyType", SHARED_POLICY, "pickType", pickType), new Sort("name"));
    }

    @Override
    public String createPolicy(CreateOrModifyPolicyRequest request) throws BaseException {
        // The request is copied into an entity first, so checkName sees the name and type that
        // will be saved.
        Policy policy = RuleSupport.copy(request, new Policy());
        checkName(policy);
        return policyRepository.save(policy).getId();
    }

    @Override
    public PolicyVO getPolicyById(String id) {
        Policy policy = policyRepository.findOne(id);
        // An unknown id returns null instead of throwing, unlike modifyPolicy.
        return policy == null ? null : RuleSupport.copy(policy, new PolicyVO());
    }

    @Override
    public PolicyVO modifyPolicy(String id, CreateOrModifyPolicyRequest request) throws BaseException {
        Policy policy = policyRepository.findOne(id);
        if (policy == null) {
            throw new ObjectNotFoundException(POLICY_NOT_FOUND);
        }
        // The request is copied onto the stored entity before checkName. The uniqueness check then
        // uses the new name together with this policy's own id.
        RuleSupport.copy(request, policy);
        checkName(policy);
        return RuleSupport.copy(policyRepository.save(policy), new PolicyVO());
    }

    /**
     * A policy goes with its details and its bindings (data-source and collector relations, private-policy rows);
     * the bindings are deleted in statements, so that a relation saved again under its id afterwards is inserted.
     * Each id maps to 0, or 145001 when there is no such policy.
     */
    @Override
    public Map<String, Integer> batchDelPolicies(List<String> ids) {
        Map<String, Integer> result = new LinkedHashMap<>();
        // Each id is handled on its own, and an unknown id does not stop the others. For example,
        // ids [a, x] with only a stored give {a=0, x=145001} in input order.
        for (String id : ids) {
            if (policyRepository.exists(id)) {
                datasourcePolicyRelationRepository.deleteByPolicyId(id);
                collectorPolicyRelationRepository.deleteByPolicyId(id);
                datasourcePrivatePolicyRepository.deleteByPolicyId(id);
                policyDetailRepository.deleteByPolicyId(id);
                policyRepository.delete(id);
                result.put(id, 0);
            } else {
                result.put(id, POLICY_NOT_FOUND);
            }
        }
        return result;
    }

    @Override
    public void modifyPolicy(String id, int matchType) throws BaseException {
        Policy policy = policyRepository.findOne(id);
        if (policy == null) {
            throw new ObjectNotFoundException(POLICY_NOT_FOUND);
        }
        policy.setMatchType(matchType);
        policyRepository.save(policy);
    }

    @Override
    public Page<PolicyUsedVO> listPolicyUsedByConditions(Pageable pageable, String policyId, String objType,
            String searchKey) {
        List<PolicyUsedVO> used = new ArrayList<>();
        // A service's position in this list is the type code reported for its sources: syslog 0,
        // snmp trap 1, text 2, db 3, wmi 4, netflow 5.
        List<ILogSourceService<? extends LogSource>> sources = Arrays.asList(syslogLogService, snmpTrapLogService,
                textLogService, dbLogService, wmiLogService, netflowLogService);
        for (DatasourcePolicyRelation relation : datasourcePolicyRelationRepository.findByPolicyId(policyId)) {
            // Every service is asked for the data source id, and each service that finds it adds
            // its own entry.
            for (int type = 0; type < sources.size(); type++) {
                LogSource source = sources.get(type).findById(relation.getDatasourceId());
                if (source != null) {
                    addUsed(used, source.getId(), source.getIp(), String.valueOf(type), objType, searchKey);
                }
            }
        }
        for (CollectorPolicyRelation relation : collectorPolicyRelationRepository.findByPolicyId(policyId)) {
            // A relation whose collector no longer exists is skipped.
            Collector collector = collectorRepository.findOne(relation.getCollectorId());
            if (collector != null) {
                addUsed(used, collector.getId(), collector.getName(), COLLECTOR, objType, searchKey);
            }
        }
        // The offset is clamped to the list size. For example, 7 entries with page size 5 give
        // entries 5 and 6 on page 1 and an empty page 2, with the total still 7.
        int from = Math.min(pageable.getOffset(), used.size());
        return new PageImpl<>(used.subList(from, Math.min(from + pageable.getPageSize(), used.size())), pageable,
                used.size());
    }

    @Override
    public Policy getPolicyByName(String name) {
        // Several policies can share a name. This returns the first one whose type is not private,
        // which includes a null type, or null if there is none.
        return policyRepository.findByName(name).stream().filter(p -> !PRIVATE_POLICY.equals(p.getPolicyType()))
                .findFirst().orElse(null);
    }

    @Override
    public Map<String, String> ListPolicyIdNameMapping() {
        Map<String, String> map = new LinkedHashMap<>();
        // Policies with blank names are left out, and the map keeps findAll's order.
        policyRepository.findAll().stream().filter(p -> StringUtils.isNotBlank(p.getName()))
                .forEach(p -> map.put(p.getId(), p.getName()));
        return map;
    }

    @Override
    public byte[] exportPolicy(XSSFWorkbook template, Map<String, List<String>> policyIdMap) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        for (List<String> source : policyIdMap.values()) {
            // Each value must hold at least one element. The last element is the policy id and the
            // rest start every row of that policy. For example, [k1, k2, id] gives rows that begin
            // k1, k2.
            List<String> keys = source.subList(0, source.size() - 1);
            Policy policy = policyRepository.findOne(source.get(source.size() - 1));
            // A policy that is not private gives one row: the keys, then its name.
            if (policy != null && !PRIVATE_POLICY.equals(policy.getPolicyType())) {
                rows.add(row(keys, policy.getName()));
            } else if (policy != null) {
                // A private policy gives one row per detail: the keys, an empty name cell, the
                // encoding (empty if null), then the rule names from RuleSupport.ruleNames. An id
                // with no stored policy adds no row.
                for (PolicyDetail detail : policyDetailRepository.findByPolicyId(policy.getId())) {
                    List<String> row = row(keys, "", StringUtils.defaultString(detail.getEncode()));
                    row.addAll(ruleSupport.ruleNames(detail));
                    rows.add(row);
                }
            }
        }
        return XlsxTemplate.write(template, rows);
    }

    /**
     * Builds a new list so that appending values does not change the caller's keys sublist.
     */
    private static List<String> row(List<String> keys, String... values) {
        List<String> row = new ArrayList<>(keys);
        row.addAll(Arrays.asList(values));
        return row;
    }

    /**
     * Adds the entry only if objType is blank or equals its type code, and searchKey is blank or
     * occurs in the name ignoring case. For example, objType "6" keeps only collectors.
     */
    private static void addUsed(List<PolicyUsedVO> used, String id, String name, String type, String objType,
            String searchKey) {
        if ((StringUtils.isBlank(objType) || type.equals(objType))
                && (StringUtils.isBlank(searchKey) || StringUtils.containsIgnoreCase(name, searchKey))) {
            used.add(new PolicyUsedVO(id, name, type));
        }
    }

    private void checkName(Policy policy) throws BaseException {
        // Only shared policies are checked. A private or null type skips the check.
        // RuleSupport.checkName gets the stored shared policies with this name and the policy's
        // own id.
        if (Integer.valueOf(SHARED_POLICY).equals(policy.getPolicyType())) {
            RuleSupport.checkName(policyRepository.findByNameAndPolicyType(policy.getName(), SHARED_POLICY),
                    Policy::getId, policy.getId());
        }
    }
}
