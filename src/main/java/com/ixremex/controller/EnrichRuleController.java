/*
 * REST endpoints for enrich rules under /basp/api/v1/enrichrules, each turning query or body
 * parameters into one call on IEnrichRuleService and wrapping the result. The paged list endpoints
 * take a 1-based page from the client and pass a 0-based index to the service, returning the total
 * count plus the current page's content in a CommonListResponse. The write endpoints run in a
 * transaction that rolls back on any exception. They record an audit event through LogUtils before
 * checking validation, then add a success or failure log once the service call returns.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.MethodNotAllowedException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.model.EnrichRule;
import com.ixremex.dataprocess.service.intf.IEnrichRuleService;
import com.ixremex.dataprocess.service.request.CreateOrModifyEnrichRuleRequest;
import com.ixremex.dataprocess.service.vo.EnrichRuleUsedVO;
import com.ixremex.dataprocess.service.vo.EnrichRuleVO;
import com.ixremex.request.CommonBatchActionRequest;
import com.ixremex.response.CommonCreateResponse;
import com.ixremex.response.CommonListResponse;
import com.ixremex.response.CommonQuickSearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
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
@RequestMapping(value = {"/basp/api/v1/enrichrules"})
public class EnrichRuleController {
	private static final Logger logger = LoggerFactory.getLogger(EnrichRuleController.class);

	@Autowired
	private IEnrichRuleService enrichRuleService;

	// Every parameter is optional, so a bare GET returns the first ten rules in ascending order.
	// The page number is 1-based here and is shifted down by one before the service call, so
	// page=1 becomes index 0.
	@RequestMapping(method = RequestMethod.GET)
	public CommonListResponse listEnrichRules(
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false) String searchKey,
			@RequestParam(required = false) String orderColumn,
			@RequestParam(required = false, defaultValue = "ASC") String order)
			throws Exception {
		logger.info(
				"enter listEnrichRules, page={}, size={}, searchKey={}, orderColumn={}, order={}",
				page, size, searchKey, orderColumn, order);
		// 分页
		Page<EnrichRuleVO> ruleInfos = enrichRuleService.listEnrichRulesByMultiConditions(
				page - 1, size, searchKey, order, orderColumn);

		CommonListResponse resp = new CommonListResponse();
		// The total counts matches across all pages, not just the entries in the returned content.
		resp.setTotal(ruleInfos.getTotalElements());
		resp.setData(ruleInfos.getContent());
		logger.info("exit listEnrichRules, total={}", resp.getTotal());
		return resp;
	}

	// Neither parameter is annotated, so Spring binds each from the query parameter of the same
	// name and leaves it null when absent. Only id and name are copied into the results.
	@RequestMapping( path = "/quicksearch", method = RequestMethod.GET )
	public CommonListResponse quickSearch(String destlogId, String ruleName){
		logger.info("enter quickSearch, ruleName={}, destlogId={}", ruleName, destlogId);
		List<EnrichRule> ruleInfos = enrichRuleService.ListEnrichRulesByConditions(destlogId, ruleName);

		CommonListResponse resp = new CommonListResponse();
		// A null or empty service result returns a response with no data and the default total,
		// and the exit log is skipped.
		if(CollectionUtils.isEmpty(ruleInfos)){
			return resp;
		}
		List<CommonQuickSearchResult> data = new ArrayList<CommonQuickSearchResult>(ruleInfos.size());
		CommonQuickSearchResult resultData = null;
		for(EnrichRule rule : ruleInfos){
			resultData = new CommonQuickSearchResult();
			resultData.setId(rule.getId());
			resultData.setName(rule.getName());
			data.add(resultData);
		}

		// The total equals the number of matches here, because this lookup is not paged.
		resp.setTotal(data.size());
		resp.setData(data);
		logger.info("exit quickSearch, total={}", resp.getTotal());
		return resp;
	}

	// Validation errors are collected in bindingResult rather than thrown by Spring, so the method
	// raises them itself, after the audit event.
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(method = RequestMethod.POST)
	public CommonCreateResponse createEnrichRule(
			@Valid @RequestBody CreateOrModifyEnrichRuleRequest request,
			BindingResult bindingResult) throws Exception {
		logger.info("enter createEnrichRule, request={}", request);

		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("富化规则").append("-")
				.append("新增").append("-").append(request.getName());
		// The event is added before the validation check, so an invalid request still records an
		// add attempt naming request.getName().
		LogUtils.addEventLog("add enrich rule", "规则管理", "新增", detail.toString());

		if (bindingResult.hasErrors()) {
			// Rethrowing as MethodArgumentNotValidException passes the binding errors to the
			// application's @Valid error handling. The service call and addSuccessLog are then
			// skipped.
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
		String id = enrichRuleService.createEnrichRule(request);
		logger.info("exit createEnrichRule, new id={}", id);
		// The success log is added only after the service has returned an id without throwing.
		LogUtils.addSuccessLog();
		return new CommonCreateResponse(id);
	}

	// Same flow as creation: audit event, validation, then the service update. It returns the
	// updated rule exactly as the service builds it.
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(path = "/{id}", method = RequestMethod.PUT)
	public EnrichRuleVO modifyEnrichRule(
			@PathVariable String id,
			@Valid @RequestBody CreateOrModifyEnrichRuleRequest request,
			BindingResult bindingResult) throws Exception {
		logger.info("enter modifyEnrichRule, id={}, request={}", id, request);

		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("富化规则").append("-")
				.append("修改").append("-").append(request.getName());
		LogUtils.addEventLog("modify enrich rule", "规则管理", "修改", detail.toString());

		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
		EnrichRuleVO rule = enrichRuleService.modifyEnrichRule(id, request);
		logger.info("exit modifyEnrichRule, rule={}", rule);
		LogUtils.addSuccessLog();
		return rule;
	}

	// Only method "delete" is supported. Any other value is logged and rejected with
	// MethodNotAllowedException, and no audit event is recorded.
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(value = {"/batchaction"}, method = {RequestMethod.POST})
	public Map<String, String> batchAction(
			@Valid @RequestBody CommonBatchActionRequest request,
			BindingResult bindingResult) throws Exception {
		logger.info("enter batchAction, request={}", request);
		if (StringUtils.equals("delete", request.getMethod())) {
			StringBuilder detail = new StringBuilder();
			detail.append("规则管理").append("-").append("富化规则").append("-")
					.append("删除").append("-").append(request.getIds());
			LogUtils.addEventLog("remove enrich rules", "规则管理", "删除", detail.toString());

			if (bindingResult.hasErrors()) {
				throw new MethodArgumentNotValidException(null, bindingResult);
			}
			// Each id the service reports maps to the message ErrorCodeUtils gives for its code.
			// For example, {"a":0,"b":3} becomes two entries whose messages come from codes 0 and
			// 3.
			Map<String, String> result = new HashMap(request.getIds().size());
			Map<String, Integer> serviceResult = this.enrichRuleService.batchDelEnrichRules(request.getIds());

			for (Map.Entry<String, Integer> entry : serviceResult.entrySet()) {
				result.put(entry.getKey(), ErrorCodeUtils.getErrorMsg(entry.getValue().intValue()));
			}
			logger.info("batchAction end, result={}", result);

			// The batch counts as successful unless at least one code is non-null and non-zero. A
			// null code is treated like 0, and a single failing id makes the whole batch log a
			// failure.
			boolean success = true;
			for(Integer code : serviceResult.values()){
				if(null != code && code != 0){
					success = false;
				}
			}
			if(success){
				LogUtils.addSuccessLog();
			}
			else{
				LogUtils.addFailedLog("remove enrich rules");
			}
			return result;
		} else {
			logger.error("method not support, method={}", request.getMethod());
			throw new MethodNotAllowedException(110005);
		}
	}

	// enrichRuleId, objType and searchKey bind from optional query parameters. The page is clamped
	// so values of 0 or below become index 0, so page=0 and page=1 both return the first page.
	@RequestMapping(value = "/used", method = RequestMethod.GET)
	public CommonListResponse listEnrichRuleUsed(
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size, String enrichRuleId, String objType, String searchKey) {
		logger.info("enter listEnrichRuleUsed, page={}, size={}, enrichRuleId={}, objType={}, searchKey={}", page, size, enrichRuleId, objType, searchKey);
		// 分页
		Pageable pageable = new PageRequest((page-1 < 0 ? 0 : page-1), size);
		Page<EnrichRuleUsedVO> ruleInfos = enrichRuleService.listEnrichRuleUsedByConditions(pageable, enrichRuleId, objType, searchKey);

		CommonListResponse resp = new CommonListResponse();
		resp.setTotal(ruleInfos.getTotalElements());
		resp.setData(ruleInfos.getContent());
		logger.info("exit listFilterRuleUsed, total={}", resp.getTotal());
		return resp;
	}

	// Returns whatever the service returns for the id; what happens for an unknown id is decided
	// by the service.
	@RequestMapping( path = "/{id}", method = RequestMethod.GET )
	public EnrichRuleVO getEnrichRule(@PathVariable String id) throws Exception {
		logger.info("enter getEnrichRule, id={}", id);
		EnrichRuleVO rule = enrichRuleService.getEnrichRuleById(id);
		logger.info("exit getEnrichRule, rule={}", rule);
		return rule;
	}
}
