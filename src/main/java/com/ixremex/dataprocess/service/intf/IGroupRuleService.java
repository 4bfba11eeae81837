/*
 * Contract for group rules: create, modify, lookup by id, paged listing, lookup by log type and
 * name, batch delete, and a paged list of the objects that use a rule.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.GroupRule;
import com.ixremex.dataprocess.service.request.CreateOrModifyGroupRuleRequest;
import com.ixremex.dataprocess.service.vo.GroupRuleUsedVO;
import com.ixremex.dataprocess.service.vo.GroupRuleVO;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IGroupRuleService {

    String createGroupRule(CreateOrModifyGroupRuleRequest request) throws BaseException;

    GroupRuleVO modifyGroupRule(String id, CreateOrModifyGroupRuleRequest request) throws BaseException;

    GroupRuleVO getGroupRuleById(String id);

    /**
     * Unlike the enrich-rule listing, this one also filters by labelId.
     */
    Page<GroupRuleVO> listGroupRulesByMultiConditions(int page, int size, String labelId, String searchKey,
            String order, String orderColumn);

    List<GroupRule> ListGroupRulesByConditions(String destlogId, String ruleName);

    /**
     * Takes a list of ids and returns an Integer for each String key.
     */
    Map<String, Integer> batchDelGroupRules(List<String> ids);

    /**
     * Narrows the users of one group rule by objType and by searchKey in their name.
     */
    Page<GroupRuleUsedVO> listGroupRuleUsedByConditions(Pageable pageable, String groupRuleId, String objType,
            String searchKey);
}
