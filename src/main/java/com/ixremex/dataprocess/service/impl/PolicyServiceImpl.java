package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.repository.PolicyDetailJpaRepository;
import com.ixremex.dataprocess.repository.PolicyJpaRepository;
import com.ixremex.dataprocess.service.intf.IPolicyService;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyRequest;
import com.ixremex.dataprocess.service.vo.PolicyUsedVO;
import com.ixremex.dataprocess.service.vo.PolicyVO;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    private static final int SHARED_POLICY = 0;

    private static final int POLICY_NOT_FOUND = 145001;

    @Autowired
    private PolicyJpaRepository policyRepository;

    @Autowired
    private PolicyDetailJpaRepository policyDetailRepository;

    @Override
    public Page<PolicyVO> listPoliciesByMultiConditions(int page, int size, String searchKey, Integer pickType,
            String labelId, String order, String orderColumn) {
        return policyRepository.findAll(
                RuleSupport.where(searchKey, "policyType", SHARED_POLICY, "pickType", pickType, "labelId", labelId),
                RuleSupport.pageable(page, size, order, orderColumn)).map(p -> RuleSupport.copy(p, new PolicyVO()));
    }

    @Override
    public List<Policy> ListPoliciesByConditions(String policyName, Integer pickType) {
        return policyRepository.findAll(
                RuleSupport.where(policyName, "policyType", SHARED_POLICY, "pickType", pickType), new Sort("name"));
    }

    @Override
    public String createPolicy(CreateOrModifyPolicyRequest request) throws BaseException {
        Policy policy = RuleSupport.copy(request, new Policy());
        checkName(policy);
        return policyRepository.save(policy).getId();
    }

    @Override
    public PolicyVO getPolicyById(String id) {
        Policy policy = policyRepository.findOne(id);
        return policy == null ? null : RuleSupport.copy(policy, new PolicyVO());
    }

    @Override
    public PolicyVO modifyPolicy(String id, CreateOrModifyPolicyRequest request) throws BaseException {
        Policy policy = policyRepository.findOne(id);
        if (policy == null) {
            throw new ObjectNotFoundException(POLICY_NOT_FOUND);
        }
        RuleSupport.copy(request, policy);
        checkName(policy);
        return RuleSupport.copy(policyRepository.save(policy), new PolicyVO());
    }

    /**
     * A policy goes with its details. Each id maps to 0, or 145001 when there is no such policy.
     */
    @Override
    public Map<String, Integer> batchDelPolicies(List<String> ids) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String id : ids) {
            if (policyRepository.exists(id)) {
                policyDetailRepository.deleteByPolicyId(id);
                policyRepository.delete(id);
                result.put(id, 0);
            } else {
                result.put(id, POLICY_NOT_FOUND);
            }
        }
        return result;
    }

    /**
     * The objects a policy is applied to are the data sources and collectors bound to it; no such
     * binding is stored with the policies, so the list is empty.
     */
    @Override
    public Page<PolicyUsedVO> listPolicyUsedByConditions(Pageable pageable, String policyId, String objType,
            String searchKey) {
        return new PageImpl<>(Collections.<PolicyUsedVO>emptyList(), pageable, 0);
    }

    private void checkName(Policy policy) throws BaseException {
        if (Integer.valueOf(SHARED_POLICY).equals(policy.getPolicyType())) {
            RuleSupport.checkName(policyRepository.findByNameAndPolicyType(policy.getName(), SHARED_POLICY),
                    Policy::getId, policy.getId());
        }
    }
}
