package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.PolicyDetail;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyDetailRequest;
import com.ixremex.dataprocess.service.vo.PolicyDetailVO;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

public interface IPolicyDetailService {

    Page<PolicyDetailVO> listPolicyDetailsByConditions(int page, int size, String policyId);

    PolicyDetail createPolicyDetail(CreateOrModifyPolicyDetailRequest request) throws BaseException;

    /**
     * Adds a detail to the policy with its rules and log type given by name (blank: none), unless the policy
     * already has the same one; 145001 when there is no such policy.
     */
    PolicyDetail createPolicyDetail(String policyId, String encode, String groupRule, String destLogName,
            String parseRuleName, String filterRuleName, String enrichRuleName) throws BaseException;

    PolicyDetailVO modifyPolicyDetail(String id, CreateOrModifyPolicyDetailRequest request) throws BaseException;

    Map<String, Integer> batchDelPolicyDetails(List<String> ids);
}
