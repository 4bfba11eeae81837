/*
 * Creates, lists, modifies and deletes the details of a policy through the detail repository.
 * Every create and modify call first checks that the named policy exists, and a missing policy
 * throws ObjectNotFoundException(145001) before anything is saved. The name-based create turns
 * rule names into ids with RuleSupport. If an equal detail of the same policy is already stored,
 * it returns that detail instead of saving a second one.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.dataprocess.model.PolicyDetail;
import com.ixremex.dataprocess.repository.PolicyDetailJpaRepository;
import com.ixremex.dataprocess.repository.PolicyJpaRepository;
import com.ixremex.dataprocess.service.intf.IPolicyDetailService;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyDetailRequest;
import com.ixremex.dataprocess.service.vo.PolicyDetailVO;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据处理策略的规则, each belonging to an existing policy.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class PolicyDetailServiceImpl implements IPolicyDetailService {

    @Autowired
    private PolicyDetailJpaRepository policyDetailRepository;

    @Autowired
    private PolicyJpaRepository policyRepository;

    @Autowired
    private RuleSupport ruleSupport;

    @Override
    public Page<PolicyDetailVO> listPolicyDetailsByConditions(int page, int size, String policyId) {
        // Keeps the details whose policyId matches and passes no search key. Pages them sorted by
        // id ascending and copies each one into a new PolicyDetailVO.
        return policyDetailRepository.findAll(RuleSupport.where(null, "policyId", policyId),
                RuleSupport.pageable(page, size, "ASC", "id")).map(d -> RuleSupport.copy(d, new PolicyDetailVO()));
    }

    @Override
    public PolicyDetail createPolicyDetail(CreateOrModifyPolicyDetailRequest request) throws BaseException {
        checkPolicy(request.getPolicyId());
        return policyDetailRepository.save(RuleSupport.copy(request, new PolicyDetail()));
    }

    @Override
    public PolicyDetail createPolicyDetail(String policyId, String encode, String groupRule, String destLogName,
            String parseRuleName, String filterRuleName, String enrichRuleName) throws BaseException {
        checkPolicy(policyId);
        PolicyDetail detail = new PolicyDetail();
        detail.setPolicyId(policyId);
        // A blank encoding becomes null, so it compares equal to a stored detail whose encode is
        // null in the duplicate check below.
        detail.setEncode(StringUtils.trimToNull(encode));
        // Must run before the comparison, because the comparison looks at the rule ids that this
        // call sets.
        ruleSupport.setRuleIds(detail, groupRule, destLogName, parseRuleName, filterRuleName, enrichRuleName);
        // Compares every field except id. For example, two calls with the same arguments save
        // once, and the second call returns the row saved by the first.
        for (PolicyDetail same : policyDetailRepository.findByPolicyId(policyId)) {
            if (EqualsBuilder.reflectionEquals(same, detail, new String[] {"id"})) {
                return same;
            }
        }
        return policyDetailRepository.save(detail);
    }

    @Override
    public PolicyDetailVO modifyPolicyDetail(String id, CreateOrModifyPolicyDetailRequest request)
            throws BaseException {
        // The detail is looked up before the policy is checked, so a missing detail reports
        // RuleSupport.NOT_FOUND even when the policy is missing too.
        PolicyDetail detail = policyDetailRepository.findOne(id);
        if (detail == null) {
            throw new ObjectNotFoundException(RuleSupport.NOT_FOUND);
        }
        checkPolicy(request.getPolicyId());
        // Copies the request onto the stored entity, saves it, then copies the saved state into a
        // new VO.
        return RuleSupport.copy(policyDetailRepository.save(RuleSupport.copy(request, detail)), new PolicyDetailVO());
    }

    @Override
    public Map<String, Integer> batchDelPolicyDetails(List<String> ids) {
        return ruleSupport.delete(ids, policyDetailRepository, false);
    }

    /**
     * Callers run this before saving, so an unknown policyId leaves the repository unchanged.
     */
    private void checkPolicy(String policyId) throws ObjectNotFoundException {
        if (!policyRepository.exists(policyId)) {
            throw new ObjectNotFoundException(145001);
        }
    }
}
