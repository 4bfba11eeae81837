/*
 * Contract for enrich rules: paged listing, lookup by log type and name, create, modify, batch
 * delete, lookup by id, and a paged list of the objects that use a rule.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.EnrichRule;
import com.ixremex.dataprocess.service.request.CreateOrModifyEnrichRuleRequest;
import com.ixremex.dataprocess.service.vo.EnrichRuleUsedVO;
import com.ixremex.dataprocess.service.vo.EnrichRuleVO;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IEnrichRuleService {

    /**
     * Takes raw page, size and sort arguments, while listEnrichRuleUsedByConditions takes a ready
     * Pageable.
     */
    Page<EnrichRuleVO> listEnrichRulesByMultiConditions(int page, int size, String searchKey, String order,
            String orderColumn);

    List<EnrichRule> ListEnrichRulesByConditions(String destlogId, String ruleName);

    /**
     * Create returns a String, while modify returns the whole rule view.
     */
    String createEnrichRule(CreateOrModifyEnrichRuleRequest request) throws BaseException;

    EnrichRuleVO modifyEnrichRule(String id, CreateOrModifyEnrichRuleRequest request) throws BaseException;

    Map<String, Integer> batchDelEnrichRules(List<String> ids);

    /**
     * Narrows the users of one rule by objType and by searchKey in their name.
     */
    Page<EnrichRuleUsedVO> listEnrichRuleUsedByConditions(Pageable pageable, String enrichRuleId, String objType,
            String searchKey);

    EnrichRuleVO getEnrichRuleById(String id);
}
