/*
 * Service contract for parse rules: filtered and sorted paged search, lookup by id, create, modify
 * and batch delete, a paged list of the objects that use a rule, and regex helpers that work from
 * log samples and highlighted ranges.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.ParseRule;
import com.ixremex.dataprocess.service.request.CreateOrModifyParseRuleRequest;
import com.ixremex.dataprocess.service.request.GenRegexRequest;
import com.ixremex.dataprocess.service.request.GenRegexRequest.HighLight;
import com.ixremex.dataprocess.service.request.ParseRequest;
import com.ixremex.dataprocess.service.vo.ParseRuleUsedVO;
import com.ixremex.dataprocess.service.vo.ParseRuleVO;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IParseRuleService {

    /**
     * ruleType -1: any type.
     */
    Page<ParseRuleVO> listParseRulesByMultiConditions(int page, int size, String searchKey, int ruleType,
            String subType, String order, String orderColumn);

    /**
     * Takes a Spring Pageable for page and sort, unlike the separate page and size ints of the
     * search above.
     */
    Page<ParseRuleUsedVO> listParseRuleUsedByConditions(Pageable pageable, String parseRuleId, String objType,
            String searchKey);

    Map<String, Integer> batchDelParseRules(List<String> ids);

    String createParseRule(CreateOrModifyParseRuleRequest request) throws BaseException;

    ParseRuleVO modifyParseRule(String id, CreateOrModifyParseRuleRequest request) throws BaseException;

    List<ParseRule> ListParseRulesByConditions(String destlogId, String ruleName, Boolean containsNoDestlog);

    String genRegex(String sample, List<HighLight> highLights) throws BaseException;

    /**
     * Returns GenRegexRequest values, the same sample-plus-highlights shape that genRegex takes as
     * its two arguments.
     */
    List<GenRegexRequest> parse(ParseRequest request);

    ParseRuleVO getParseRuleById(String id);
}
