/*
 * Exposes REST endpoints under /basp/api/v1/grouprules that create, modify, fetch, page through,
 * quick-search and batch-delete combination rules, and list where a rule is used. Each handler
 * logs on entry, delegates to IGroupRuleService and wraps the result in a response object. The
 * writing handlers run inside a transaction that rolls back on any exception. They record an
 * operation event through LogUtils first and close it with a success or failure log. Read-only
 * handlers skip LogUtils entirely.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.MethodNotAllowedException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.model.GroupRule;
import com.ixremex.dataprocess.service.intf.IGroupRuleService;
import com.ixremex.dataprocess.service.request.CreateOrModifyGroupRuleRequest;
import com.ixremex.dataprocess.service.vo.GroupRuleUsedVO;
import com.ixremex.dataprocess.service.vo.GroupRuleVO;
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
 * 组合规则控制器
 */
@RestController
@EnableAutoConfiguration
@RequestMapping(value = "/basp/api/v1/grouprules")
public class GroupRuleController {
    private static final Logger logger = LoggerFactory.getLogger(GroupRuleController.class);

    @Autowired
    private IGroupRuleService groupRuleService;

    /**
     * 创建组合规则
     */
    @Transactional(rollbackFor = Exception.class)
    @RequestMapping(method = RequestMethod.POST)
    public CommonCreateResponse createGroupRule(@Valid @RequestBody CreateOrModifyGroupRuleRequest request,
            BindingResult bindingResult) throws Exception {
        // The event log is added before the validation check, so a rejected request still leaves
        // an event entry without a matching success log.
        logger.info("enter createGroupRule, request={}", request);
        StringBuilder detail = new StringBuilder();
        detail.append("规则管理").append("-").append("组合规则").append("-").append("新增").append("-").append(request.getName());
        LogUtils.addEventLog("add group rule", "规则管理", "新增", detail.toString());
        // Because a BindingResult parameter is declared, Spring does not raise validation errors
        // itself; this check rethrows them so the request is still rejected before the service
        // runs.
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        String id = groupRuleService.createGroupRule(request);
        logger.info("exit createGroupRule, new id={}", id);
        // The success log is reached only when the service returns normally; any exception skips
        // it and rolls back the transaction.
        LogUtils.addSuccessLog();
        return new CommonCreateResponse(id);
    }

    /**
     * 修改组合规则
     */
    @Transactional(rollbackFor = Exception.class)
    @RequestMapping(path = "/{id}", method = RequestMethod.PUT)
    public GroupRuleVO modifyGroupRule(@PathVariable String id,
            @Valid @RequestBody CreateOrModifyGroupRuleRequest request, BindingResult bindingResult) throws Exception {
        logger.info("enter modifyGroupRule, id={}, request={}", id, request);
        StringBuilder detail = new StringBuilder();
        detail.append("规则管理").append("-").append("组合规则").append("-").append("修改").append("-").append(request.getName());
        LogUtils.addEventLog("modify group rule", "规则管理", "修改", detail.toString());
        // The same order as in creation applies: the event is logged first, then validation
        // failures abort before the service is called.
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        GroupRuleVO rule = groupRuleService.modifyGroupRule(id, request);
        logger.info("exit modifyGroupRule, rule={}", rule);
        LogUtils.addSuccessLog();
        return rule;
    }

    /**
     * 获取组合规则
     */
    @RequestMapping(path = "/{id}", method = RequestMethod.GET)
    public GroupRuleVO getGroupRule(@PathVariable String id) throws Exception {
        logger.info("enter getGroupRule, id={}", id);
        GroupRuleVO rule = groupRuleService.getGroupRuleById(id);
        logger.info("exit getGroupRule, rule={}", rule);
        return rule;
    }

    /**
     * 组合规则列表
     */
    @RequestMapping(method = RequestMethod.GET)
    public CommonListResponse listGroupRules(@RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false) String labelId,
            @RequestParam(required = false) String searchKey,
            @RequestParam(required = false) String orderColumn,
            @RequestParam(required = false, defaultValue = "ASC") String order) throws Exception {
        logger.info("enter listGroupRules, page={}, size={}, labelId={}, searchKey={}, order={}, orderColumn={}", page,
                size, labelId, searchKey, order, orderColumn);
        // Clients send a 1-based page number while the service takes a 0-based index, so page=1,
        // size=10 asks the service for index 0 with 10 rows.
        Page<GroupRuleVO> ruleInfos =
                groupRuleService.listGroupRulesByMultiConditions(page - 1, size, labelId, searchKey, order, orderColumn);
        CommonListResponse resp = new CommonListResponse();
        resp.setTotal(ruleInfos.getTotalElements());
        resp.setData(ruleInfos.getContent());
        logger.info("exit listGroupRules, total={}", resp.getTotal());
        return resp;
    }

    /**
     * 获取组合规则快速预览
     */
    @RequestMapping(path = "/quicksearch", method = RequestMethod.GET)
    public CommonListResponse quickSearch(String destlogId, String ruleName) {
        // Both parameters are unannotated, so they bind from same-named request parameters and are
        // null when absent.
        logger.info("enter quickSearch, ruleName={}, destlogId={}", ruleName, destlogId);

        List<GroupRule> ruleInfos = groupRuleService.ListGroupRulesByConditions(destlogId, ruleName);
        CommonListResponse resp = new CommonListResponse();
        // On a null or empty result the response is returned without total or data being set.
        if (CollectionUtils.isEmpty(ruleInfos)) {
            return resp;
        }

        List<CommonQuickSearchResult> data = new ArrayList<>(ruleInfos.size());
        CommonQuickSearchResult resultData = null;
        for (GroupRule rule : ruleInfos) {
            resultData = new CommonQuickSearchResult();
            resultData.setId(rule.getId());
            resultData.setName(rule.getName());
            data.add(resultData);
        }
        // The total is the number of matches returned here, since quick search is not paged.
        resp.setTotal(data.size());
        resp.setData(data);
        logger.info("exit quickSearch, total={}", resp.getTotal());
        return resp;
    }

    /**
     * 批量处理
     */
    @Transactional(rollbackFor = Exception.class)
    @RequestMapping(value = "/batchaction", method = RequestMethod.POST)
    public Map<String, String> batchAction(@Valid @RequestBody CommonBatchActionRequest request,
            BindingResult bindingResult) throws Exception {
        logger.info("enter batchAction, request={}", request);

        // Only the "delete" action is handled; any other method value reaches the else branch and
        // fails with error code 110005.
        if (StringUtils.equals("delete", request.getMethod())) {
            StringBuilder detail = new StringBuilder();
            detail.append("规则管理").append("-").append("组合规则").append("-").append("删除").append("-").append(request.getIds());
            LogUtils.addEventLog("remove group rules", "规则管理", "删除", detail.toString());
            // Validation is checked only inside the delete branch, after the event log is written.
            if (bindingResult.hasErrors()) {
                throw new MethodArgumentNotValidException(null, bindingResult);
            }
            // The service reports one integer code per id, and each code is turned into its
            // message text for the caller.
            Map<String, String> result = new HashMap<>(request.getIds().size());
            Map<String, Integer> serviceResult = groupRuleService.batchDelGroupRules(request.getIds());
            for (Map.Entry<String, Integer> entry : serviceResult.entrySet()) {
                result.put(entry.getKey(), ErrorCodeUtils.getErrorMsg(entry.getValue()));
            }
            logger.info("batchAction end, result={}", result);
            boolean success = true;
            // A null or 0 code counts as success, and any other code marks the whole batch failed;
            // for codes {a:0, b:3} the failure log is written, although the per-id map is still
            // returned.
            for (Integer code: serviceResult.values()) {
                if (null != code &&  0 != code) {
                    success = false;
                }
            }
            if (success) {
                LogUtils.addSuccessLog();
            } else {
                LogUtils.addFailedLog("remove group rules");
            }
            return result;
        } else {
            logger.error("method not support, method={}", request.getMethod());
            throw new MethodNotAllowedException(110005);
        }
    }

    /**
     * 规则使用情况列表
     */
    @RequestMapping(value = "/used", method = RequestMethod.GET)
    public CommonListResponse listGroupRuleUsed(@RequestParam(required = false, defaultValue = "1") int page,
        @RequestParam(required = false, defaultValue = "10") int size, String groupRuleId, String objType, String searchKey) {
        logger.info("enter listGroupRuleUsed, page={}, size={}, groupRuleId={}, objType={}, searchKey={}", page, size,
                groupRuleId, objType, searchKey);
        // The 1-based page is clamped so it never goes below index 0: page=0 and page=1 both give
        // index 0, and page=3 gives index 2.
        Pageable pageable = new PageRequest(page - 1 < 0 ? 0 : (page - 1), size);
        Page<GroupRuleUsedVO> ruleInfos =
                groupRuleService.listGroupRuleUsedByConditions(pageable, groupRuleId, objType, searchKey);
        CommonListResponse resp = new CommonListResponse();
        resp.setTotal(ruleInfos.getTotalElements());
        resp.setData(ruleInfos.getContent());
        logger.info("exit listFilterRuleUsed, total={}", resp.getTotal());
        return resp;
    }
}
