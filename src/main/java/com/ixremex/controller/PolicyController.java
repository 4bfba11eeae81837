/*
 * Serves REST endpoints under /basp/api/v1/policies that list, quick-search, create, modify,
 * batch-delete and fetch data process policies, and that list where a policy is used. Each handler
 * hands its work to the injected IPolicyService, but create and modify first set the policy type
 * on the request themselves. Handlers that take a body record an audit event through LogUtils,
 * rethrow bean-validation errors, call the service, then write a success or failure log. Clients
 * send 1-based page numbers, which are converted to the service's 0-based index.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.ixremex.common.exception.MethodNotAllowedException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.service.intf.IPolicyService;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyRequest;
import com.ixremex.dataprocess.service.vo.PolicyUsedVO;
import com.ixremex.dataprocess.service.vo.PolicyVO;
import com.ixremex.request.CommonBatchActionRequest;
import com.ixremex.response.CommonCreateResponse;
import com.ixremex.response.CommonListResponse;
import com.ixremex.response.CommonQuickSearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/policies")
public class PolicyController {

	private static final Logger logger = LoggerFactory.getLogger(PolicyController.class);

	/**
	 * The only collaborator: every policy query and change goes through this service.
	 */
	@Autowired
	private IPolicyService policyService;

	/**
	 * 通过多个查询条件获获取数据处理策略列表
	 * 
	 * @param page
	 * @param size
	 * @param pickType
	 * @param labelId
	 * @param searchKey
	 * @param orderColumn
	 * @param order
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.GET)
	public CommonListResponse listPolicies(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false) Integer pickType, @RequestParam(required = false) String labelId,
			@RequestParam(required = false) String searchKey, @RequestParam(required = false) String orderColumn,
			@RequestParam(required = false, defaultValue = "ASC") String order) throws Exception {

		logger.info(
				"enter listPolicies, page={}, size={}, pickType={}, labelId={}, searchKey={}, orderColumn={}, order={}",
				page, size, pickType, labelId, searchKey, orderColumn, order);

		// The 1-based page becomes a 0-based index without clamping, so page=0 reaches the service
		// as -1. pickType and labelId go through as null when absent; no default is put in their
		// place.
		Page<PolicyVO> policies = policyService.listPoliciesByMultiConditions(page - 1, size, searchKey, pickType,
				labelId, order, orderColumn);
		CommonListResponse resp = new CommonListResponse();
		resp.setTotal(policies.getTotalElements());
		resp.setData(policies.getContent());
		logger.info("exit listPolicies, total={}", resp.getTotal());

		return resp;
	}

	/**
	 * 获取数据处理策略的快速搜索列表
	 * 
	 * @param policyName
	 * @param pickType
	 * @return
	 */
	@RequestMapping(path = "/quicksearch", method = RequestMethod.GET)
	public CommonListResponse quickSearch(String policyName, Integer pickType) {
		logger.info("enter quickSearch, policyName={}, pickType={}", policyName, pickType);
		List<Policy> policies = policyService.ListPoliciesByConditions(policyName, pickType);
		CommonListResponse resp = new CommonListResponse();
		// The commons-collections4 isEmpty is true for both null and an empty list, and either
		// case returns a response with no total or data set.
		if (CollectionUtils.isEmpty(policies)) {
			return resp;
		}

		// Each policy is reduced to its id and name, and total is the size of this unpaged list.
		List<CommonQuickSearchResult> data = new ArrayList<>(policies.size());
		CommonQuickSearchResult resultData = null;
		for (Policy policy : policies) {
			resultData = new CommonQuickSearchResult();
			resultData.setId(policy.getId());
			resultData.setName(policy.getName());
			data.add(resultData);
		}
		resp.setTotal(data.size());
		resp.setData(data);
		logger.info("exit quickSearch, total={}", resp.getTotal());
		return resp;
	}

	/**
	 * 新建数据列处理策略
	 * 
	 * @param request
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(method = RequestMethod.POST)
	public CommonCreateResponse createPolicy(@Valid @RequestBody CreateOrModifyPolicyRequest request,
			BindingResult bindingResult) throws Exception {

		logger.info("enter createPolicy, request={}", request);
		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("数据处理策略").append("-").append("新增").append("-").append(request.getName());
		LogUtils.addEventLog("add data process policy", "规则管理", "新增", detail.toString());
		// Because a BindingResult parameter is declared, @Valid failures do not throw on their own
		// and are rethrown here, after the audit event has been written.
		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
		// Every policy created through this endpoint gets type 0, whatever policyType the request
		// body carried.
		request.setPolicyType(0);
		String id = policyService.createPolicy(request);
		logger.info("exit createPolicy, new id={}", id);

		LogUtils.addSuccessLog();
		return new CommonCreateResponse(id);
	}

	/**
	 * 根据策略id编辑策略
	 * 
	 * @param id
	 * @param request
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(path = "/{id}", method = RequestMethod.PUT)
	public PolicyVO modifyPolicy(@PathVariable String id, @Valid @RequestBody CreateOrModifyPolicyRequest request,
			BindingResult bindingResult) throws Exception {

		logger.info("enter modifyPolicy, id={}, request={}", id, request);
		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("数据处理策略").append("-").append("修改").append("-").append(request.getName());
		LogUtils.addEventLog("modify data process policy", "规则管理", "修改", detail.toString());

		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
		// The stored policy is loaded first so its type can be copied onto the request. The type
		// therefore cannot be changed by a modify request, and an unknown id fails with
		// ObjectNotFoundException before modifyPolicy runs.
		PolicyVO originPolicy = policyService.getPolicyById(id);
		if (null == originPolicy) {
			logger.error("policy not exist, id={}", id);
			throw new ObjectNotFoundException(145001);
		}
		request.setPolicyType(originPolicy.getPolicyType());

		// The service applies the request to the policy with this id and returns the updated view
		// object.
		PolicyVO policy = policyService.modifyPolicy(id, request);
		logger.info("exit modifyPolicy, result={}", policy);

		LogUtils.addSuccessLog();
		return policy;

	}

	/**
	 * 根据数据处理策略id数组 批量删除数据处理策略
	 * 
	 * @param request
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(value = "/batchaction", method = RequestMethod.POST)
	public Map<String, String> batchAction(@Valid @RequestBody CommonBatchActionRequest request, BindingResult bindingResult)
			throws Exception {
		logger.info("enter batchAction, request={}", request);
		// Only the exact method value "delete" is accepted. Any other value, null included, ends
		// the request before any audit event.
		if (!StringUtils.equals("delete", request.getMethod())) {
			logger.error("method not support, method={}", request.getMethod());
			throw new MethodNotAllowedException(110005);
		}

		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("数据处理策略").append("-").append("删除").append("-").append(request.getIds());
		LogUtils.addEventLog("remove data process policies", "规则管理", "删除", detail.toString());

		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}

		// The service returns a map from policy id to integer code, and each code is turned into a
		// message with ErrorCodeUtils.
		Map<String, String> result = new HashMap<>(request.getIds().size());
		Map<String, Integer> serviceResult = policyService.batchDelPolicies(request.getIds());

		for (Map.Entry<String, Integer> entry : serviceResult.entrySet()) {
			result.put(entry.getKey(), ErrorCodeUtils.getErrorMsg(entry.getValue()));
		}

		logger.info("batchAction end, result={}", result);
		// The batch counts as successful only when every code is null or 0. One nonzero code, such
		// as {p1:0, p2:3}, is enough to write the failed log instead.
		boolean success = true;
		for (Integer code : serviceResult.values()) {
			if (null != code && code != 0) {
				success = false;
			}
		}

		if (success) {
			LogUtils.addSuccessLog();
		} else {
			LogUtils.addFailedLog("remove data process policies");
		}

		return result;
	}

	/**
	 * 根据条件获取数据处理策略应用列表
	 * @param page
	 * @param size
	 * @param policyId
	 * @param objType
	 * @param searchKey
	 * @return
	 */
	@RequestMapping(value = "/used", method = RequestMethod.GET)
	public CommonListResponse listPolicyUsed(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size, String policyId, String objType,
			String searchKey) {
		logger.info("enter listPolicyUsed, page={}, size={}, policyId={}, objType={}, searchKey={}", page, size,
				policyId, objType, searchKey);

		// Clamping keeps page=0 or below on the first page. For example, page=2 with size=10
		// requests items 10 to 19.
		Pageable pageable = new PageRequest((page - 1) < 0 ? 0 : page - 1, size);
		// policyId, objType and searchKey bind from query parameters of the same name and reach
		// the service as null when absent.
		Page<PolicyUsedVO> policyUseds = policyService.listPolicyUsedByConditions(pageable, policyId, objType,
				searchKey);
		CommonListResponse resp = new CommonListResponse();
		resp.setTotal(policyUseds.getTotalElements());
		resp.setData(policyUseds.getContent());
		logger.info("exit listPolicyUsed, total={}", resp.getTotal());
		System.out.print(JSON.toJSONString(resp));
		return resp;
	}

	/**
	 * 获取规则详细信息
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/{id}", method = RequestMethod.GET)
	public PolicyVO getPolicy(@PathVariable String id) throws Exception {
		logger.info("enter getPolicy, id={}", id);
		// The service's result is returned unchanged. Unlike modifyPolicy, there is no null check
		// here.
		PolicyVO rule = policyService.getPolicyById(id);
		logger.info("exit getPolicy, rule={}", rule);
		return rule;
	}
}
