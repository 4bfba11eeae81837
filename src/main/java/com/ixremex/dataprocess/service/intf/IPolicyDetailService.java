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

    PolicyDetailVO modifyPolicyDetail(String id, CreateOrModifyPolicyDetailRequest request) throws BaseException;

    Map<String, Integer> batchDelPolicyDetails(List<String> ids);
}
