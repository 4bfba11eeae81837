/*
 * Exposes REST endpoints under /basp/api/v1/policydetails for listing, creating, modifying and
 * batch-deleting policy details, each delegating to IPolicyDetailService. The write endpoints
 * follow one pattern: add an event log entry through LogUtils, reject the request if bean
 * validation failed, call the service, then mark the log as successful. Create, modify and batch
 * delete run in a transaction that rolls back on any Exception, so a service failure leaves no
 * partial writes. Listing converts the client's 1-based page number to the 0-based index the
 * service takes.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.MethodNotAllowedException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.model.PolicyDetail;
import com.ixremex.dataprocess.service.intf.IPolicyDetailService;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyDetailRequest;
import com.ixremex.dataprocess.service.vo.PolicyDetailVO;
import com.ixremex.request.CommonBatchActionRequest;
import com.ixremex.response.CommonCreateResponse;
import com.ixremex.response.CommonListResponse;

import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据处理规则Controller
 *
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/policydetails")
public class PolicyDetailController{

	private static final Logger logger = LoggerFactory.getLogger(PolicyDetailController.class);
	@Autowired
	private IPolicyDetailService policyDetailService;
	
	/**
	 * GET with optional page (default 1), size (default 10) and a policyId filter; the response
	 * carries the total match count and only the current page's rows.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public CommonListResponse listPolicyDetails(@RequestParam(required = false, defaultValue = "1") int page,
													 @RequestParam(required = false, defaultValue = "10") int size,
													 @RequestParam(required = false) String policyId) throws Exception {
		logger.info("enter listPolicyDetails, page={}, size={}, policyId={}", page, size, policyId);
		// page-1 turns the 1-based request page into a 0-based index, so page=1, size=10 asks the
		// service for rows 0 to 9.
		Page<PolicyDetailVO> policyDetails = policyDetailService.listPolicyDetailsByConditions(page-1, size, policyId);
		CommonListResponse resp = new CommonListResponse();
		resp.setTotal(policyDetails.getTotalElements());
		resp.setData(policyDetails.getContent());
		logger.info("exit listPolicyDetails, total={}", resp.getTotal());
		return resp;
	}
	
	/**
	 * rollbackFor=Exception.class widens Spring's default, which rolls back only on unchecked
	 * exceptions, so the checked exceptions this method declares also undo its work.
	 */
	@Transactional(rollbackFor=Exception.class)
	@RequestMapping(method = RequestMethod.POST)
	public CommonCreateResponse createPolicyDetail(@Valid @RequestBody CreateOrModifyPolicyDetailRequest request, BindingResult bindingResult) throws Exception {
		logger.info("enter createPolicyDetail, request={}", request);
		// The event detail joins module, section, action and the request's policy id with hyphens.
		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("数据处理策略").append("-").append("新增").append("-").append(request.getPolicyId());
		LogUtils.addEventLog("add data process policy detail", "规则管理", "新增", detail.toString());
		// Validation is checked only after the event log is added, so a rejected request still
		// leaves an event entry but never reaches addSuccessLog.
		if (bindingResult.hasErrors()) {
			// Rethrowing with a null MethodParameter turns the collected field errors into the
			// standard validation exception for the shared error handling.
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
        PolicyDetail policyDetail = policyDetailService.createPolicyDetail(request);
        logger.info("exit createPolicyDetail, new id={}", policyDetail.getId());
        LogUtils.addSuccessLog();
        return new CommonCreateResponse(policyDetail.getId());
	}
	
	@Transactional(rollbackFor=Exception.class)
	@RequestMapping(path = "/{id}", method = RequestMethod.PUT)
	public PolicyDetailVO modifyPoicyDetail(@PathVariable String id, @Valid @RequestBody CreateOrModifyPolicyDetailRequest request, BindingResult bindingResult) throws Exception {
        logger.info("enter modifyPoicyDetail, id={}, request={}", id, request);
        StringBuilder logDetail = new StringBuilder();
		logDetail.append("规则管理").append("-").append("数据处理策略").append("-").append("修改").append("-").append(id);
		LogUtils.addEventLog("modify data process policy detail", "规则管理", "修改", logDetail.toString());
		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
		PolicyDetailVO detail = policyDetailService.modifyPolicyDetail(id, request);
		logger.info("exit modifyPoicyDetail, result={}", detail);
		LogUtils.addSuccessLog();
		return detail;
	}
	
	/**
	 * The request's method field selects the action; only "delete" is handled, and any other value
	 * is rejected with MethodNotAllowedException.
	 */
	@Transactional(rollbackFor=Exception.class)
	@RequestMapping(value = "/batchaction", method = RequestMethod.POST)
	public Map<String,String> batchAction(@Valid @RequestBody CommonBatchActionRequest request, BindingResult bindingResult) throws Exception {
		
		logger.info("enter batchAction, request={}",request);
		  
		if (StringUtils.equals("delete", request.getMethod())) {
			StringBuilder logDetail = new StringBuilder();
			logDetail.append("规则管理").append("-").append("数据处理策略").append("-").append("删除").append("-").append(request.getIds());
			LogUtils.addEventLog("remove data process policy details", "规则管理", "删除", logDetail.toString());
			if (bindingResult.hasErrors()) {
				throw new MethodArgumentNotValidException(null, bindingResult);
			}
			// Maps each id returned by the service to a readable message from ErrorCodeUtils; the
			// map is presized to the number of requested ids.
			Map<String,String> result = new HashMap<String,String>(request.getIds().size());
			Map<String,Integer> serviceResult = policyDetailService.batchDelPolicyDetails(request.getIds());
			for(Map.Entry<String, Integer> entry : serviceResult.entrySet()){
				result.put(entry.getKey(), ErrorCodeUtils.getErrorMsg(entry.getValue()));
			}
			logger.info("batchAction end, result={}", result);
			// Overall success needs every non-null code to be 0, and a null code counts as
			// success: codes {a:0, b:null} log success, while {a:0, b:3} log failure.
			boolean success = true;
			for(Integer code : serviceResult.values()) {
				if ((null != code) && (code != 0)) {
					success = false;
				}
			}
			if (success) {
				LogUtils.addSuccessLog();
			} else {
				LogUtils.addFailedLog("remove data process policy details");
			}
			// The per-id map is returned even when some deletes failed, so the caller sees mixed
			// results rather than an exception.
			return result;
		}else{
			logger.error("method not support, method={}", request.getMethod());
			throw new MethodNotAllowedException(110005);
		}
	}
}
