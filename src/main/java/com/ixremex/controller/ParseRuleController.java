/*
 * Serves REST endpoints under /basp/api/v1/parserules that list, search, create, modify,
 * batch-delete and fetch parse rules, and that build a regex from a sample or parse samples. Each
 * handler logs entry and exit, hands all work to the injected IParseRuleService, and wraps the
 * result in a list response, a create response or a small map. Handlers that take a request body
 * follow one order: record an audit event through LogUtils.addEventLog, rethrow bean-validation
 * errors, call the service, then record a success or failure log. Clients send 1-based page
 * numbers, which are converted to the service's 0-based index.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.MethodNotAllowedException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.model.ParseRule;
import com.ixremex.dataprocess.service.intf.IParseRuleService;
import com.ixremex.dataprocess.service.request.CreateOrModifyParseRuleRequest;
import com.ixremex.dataprocess.service.request.GenRegexRequest;
import com.ixremex.dataprocess.service.request.ParseRequest;
import com.ixremex.dataprocess.service.vo.ParseRuleUsedVO;
import com.ixremex.dataprocess.service.vo.ParseRuleVO;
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

/**
 * Every mapping below is relative to this base path; list, create, fetch and modify share the base
 * or /{id} path and differ only by HTTP method.
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/parserules")
public class ParseRuleController {

	private static final Logger logger = LoggerFactory.getLogger(ParseRuleController.class);

	/**
	 * The only collaborator: every query and change goes through this service, and the controller
	 * keeps no other state.
	 */
	@Autowired
	private IParseRuleService parseRuleService;

	/**
	 * 获取解析规则列表
	 * 
	 * @param page
	 * @param size
	 * @param searchKey
	 * @param ruleType
	 * @param subType
	 * @param orderColumn
	 * @param order
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.GET)
	public CommonListResponse listParseRule(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false) String searchKey, @RequestParam(required = false) Integer ruleType,
			@RequestParam(required = false) String subType, @RequestParam(required = false) String orderColumn,
			@RequestParam(required = false, defaultValue = "ASC") String order) throws Exception {

		logger.info(
				"enter listParseRule, page={}, size={}, searchKey={}, ruleType={}, subType={}, order={}, orderColumn={}",
				page, size, searchKey, ruleType, subType, order, orderColumn);
		// A missing ruleType is replaced by -1, so the service always receives a non-null value.
		if (null == ruleType) {
			ruleType = -1;
		}

		// The 1-based client page becomes a 0-based index: page=1 asks for index 0. Unlike
		// listParseRuleUsed there is no clamping, so page=0 reaches the service as -1.
		Page<ParseRuleVO> ruleInfos = parseRuleService.listParseRulesByMultiConditions(page - 1, size, searchKey,
				ruleType, subType, order, orderColumn);
		CommonListResponse resp = new CommonListResponse();
		// Total is the match count across all pages, while data holds only the items of the
		// requested page.
		resp.setTotal(ruleInfos.getTotalElements());
		resp.setData(ruleInfos.getContent());
		logger.info("exit listParseRule, total={}", resp.getTotal());
		return resp;
	}

	/**
	 * The three unannotated String parameters bind from query parameters of the same name and are
	 * null when absent.
	 */
	@RequestMapping(value = "/used", method = RequestMethod.GET)
	public CommonListResponse listParseRuleUsed(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size, String parseRuleId, String objType,
			String searchKey) {
		logger.info("enter listParseRuleUsed, page={}, size={}, parseRuleId={}, objType={}, searchKey={}", page, size,
				parseRuleId, objType, searchKey);
		// Clamping keeps page=0 or a negative page on the first page. For example, page=3 with
		// size=10 requests items 20 to 29. A size below 1 makes the PageRequest constructor throw.
		Pageable pageable = new PageRequest((page - 1) < 0 ? 0 : page - 1, size);
		Page<ParseRuleUsedVO> ruleInfos = parseRuleService.listParseRuleUsedByConditions(pageable, parseRuleId, objType,
				searchKey);
		CommonListResponse resp = new CommonListResponse();
		resp.setTotal(ruleInfos.getTotalElements());
		resp.setData(ruleInfos.getContent());
		logger.info("exit listParseRuleUsed, total={}", resp.getTotal());
		return resp;
	}

	/**
	 * 批量删除解析规则
	 * 
	 * @param request
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(value = "/batchaction", method = RequestMethod.POST)
	public Map<String, String> batchAction(@Valid @RequestBody CommonBatchActionRequest request,
			BindingResult bindingResult) throws Exception {

		logger.info("enter batchAction, request={}", request);
		// Only the exact method value "delete" is accepted. Any other value, null included, ends
		// the request before an audit event is written.
		if (!StringUtils.equals("delete", request.getMethod())) {
			logger.error("method not support, method={}", request.getMethod());
			throw new MethodNotAllowedException(110005);
		}

		// The audit detail joins module, object, action and the requested id list with hyphens.
		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("删除").append("-")
				.append(request.getIds());
		LogUtils.addEventLog("remove parse rules", "规则管理", "删除", detail.toString());

		// Declaring a BindingResult parameter stops Spring from throwing on @Valid failures, so
		// the errors are rethrown here. This comes after the audit event, so a rejected request
		// still leaves an event entry.
		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}

		// The service returns a map from id to integer code, and each code is turned into a
		// message with ErrorCodeUtils.
		Map<String, String> result = new HashMap<>(request.getIds().size());
		Map<String, Integer> serviceResult = parseRuleService.batchDelParseRules(request.getIds());

		for (Map.Entry<String, Integer> entry : serviceResult.entrySet()) {
			result.put(entry.getKey(), ErrorCodeUtils.getErrorMsg(entry.getValue()));
		}

		logger.info("batchAction end, result={}", result);

		// The batch counts as successful only when every code is null or 0. For example, codes
		// {a:0, b:7} give a failed log, while an empty map gives a success log.
		boolean success = true;
		for (Integer code : serviceResult.values()) {
			if (null != code && code != 0) {
				success = false;
			}
		}

		if (success) {
			LogUtils.addSuccessLog();
		} else {
			LogUtils.addFailedLog("remove parse rules");
		}

		return result;
	}

	/**
	 * 新增解析规则
	 * 
	 * @param request
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(method = RequestMethod.POST)
	public CommonCreateResponse createParseRule(@Valid @RequestBody CreateOrModifyParseRuleRequest request,
			BindingResult bindingResult) throws Exception {

		logger.info("enter createParseRule, request={}", request);

		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("新增").append("-").append(request.getName());
		LogUtils.addEventLog("add parse rule", "规则管理", "新增", detail.toString());
		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}

		// With rollbackFor = Exception.class, any exception from the service, checked ones
		// included, marks the transaction for rollback, and it reaches the caller.
		String id = parseRuleService.createParseRule(request);
		logger.info("exit createParseRule, new id={}", id);

		LogUtils.addSuccessLog();
		return new CommonCreateResponse(id);
	}

	/**
	 * 根据规则id编辑规则
	 * 
	 * @param id
	 * @param request
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(path = "/{id}", method = RequestMethod.PUT)
	public ParseRuleVO modifyParseRule(@PathVariable String id,
			@Valid @RequestBody CreateOrModifyParseRuleRequest request, BindingResult bindingResult) throws Exception {

		logger.info("enter modifyParseRule, id={}, request={}", id, request);
		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("修改").append("-").append(request.getName());
		LogUtils.addEventLog("modify parse rule", "规则管理", "修改", detail.toString());

		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}

		// The path id selects the rule and the body carries the new values; the service returns
		// the updated view object.
		ParseRuleVO rule = parseRuleService.modifyParseRule(id, request);
		logger.info("exit modifyParseRule, rule={}", rule);

		LogUtils.addSuccessLog();
		return rule;

	}

	/**
	 * 获取解析规则快速搜索的列表
	 * 
	 * @param destlogId
	 * @param ruleName
	 * @param containsNoDestlog
	 * @return
	 */
	@RequestMapping(path = "/quicksearch", method = RequestMethod.GET)
	public CommonListResponse quickSearch(String destlogId, String ruleName, Boolean containsNoDestlog) {
		logger.info("enter quickSearch, ruleName={}, destlogId={}, containsNoDestlog={}", ruleName, destlogId,
				containsNoDestlog);
		// All three filters are optional and go to the service unchanged, so absent ones arrive as
		// null.
		List<ParseRule> ruleInfos = parseRuleService.ListParseRulesByConditions(destlogId, ruleName, containsNoDestlog);
		CommonListResponse resp = new CommonListResponse();
		// A null or empty result returns a response with no total or data set and skips the exit
		// log.
		if (CollectionUtils.isEmpty(ruleInfos)) {
			return resp;
		}
		// Each rule is reduced to its id and name. Total is the size of this unpaged list, not a
		// database count.
		List<CommonQuickSearchResult> data = new ArrayList<>(ruleInfos.size());
		CommonQuickSearchResult resultData = null;
		for (ParseRule rule : ruleInfos) {
			resultData = new CommonQuickSearchResult();
			resultData.setId(rule.getId());
			resultData.setName(rule.getName());
			data.add(resultData);
		}
		resp.setTotal(data.size());
		resp.setData(data);
		logger.info("exit listParseRule, total={}", resp.getTotal());
		return resp;
	}

	@RequestMapping(value = "/genregex", method = RequestMethod.POST)
	public Map<String, String> genRegex(@Valid @RequestBody GenRegexRequest request, BindingResult bindingResult)
			throws Exception {

		logger.info("enter genRegex, request={}", request);
		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("生成正则表达式").append("-").append(request.getSample());
		LogUtils.addEventLog("generate regex", "规则管理", "生成正则表达式", detail.toString());

		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}

		// The service builds the regex from the sample text and its highlighted parts. The result
		// is returned as a one-entry map under the key "regex".
		String regex = parseRuleService.genRegex(request.getSample(), request.getHighLights());
		Map<String, String> result = new HashMap<>(1);
		result.put("regex", regex);

		logger.info("exit genRegex, result={}", request);
		LogUtils.addSuccessLog();
		return result;
	}

	@RequestMapping(value = "/parse", method = RequestMethod.POST)
	public Map<String, List<GenRegexRequest>> parse(@Valid @RequestBody ParseRequest request,
			BindingResult bindingResult) throws Exception {
		logger.info("enter parse, request={}", request);

		StringBuilder detail = new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("解析样本").append("-")
				.append(request.getSamples());
		LogUtils.addEventLog("parse samples", "规则管理", "解析样本", detail.toString());

		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}

		// The service's list of GenRegexRequest items is returned under the single key "result".
		List<GenRegexRequest> result = parseRuleService.parse(request);
		Map<String, List<GenRegexRequest>> retMap = new HashMap<>(1);
		retMap.put("result", result);
		logger.info("exit parse, result={}", retMap);

		LogUtils.addSuccessLog();
		return retMap;
	}

	/**
	 * 获取规则详细信息
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/{id}", method = RequestMethod.GET)
	public ParseRuleVO getParseRule(@PathVariable String id) throws Exception {
		logger.info("enter getParseRule, id={}", id);
		// The service's result is returned as is; this method adds no not-found check of its own.
		ParseRuleVO rule = parseRuleService.getParseRuleById(id);
		logger.info("exit getParseRule, rule={}", rule);
		return rule;
	}
}
