/*
 * Serves the group rules stored in GroupRuleJpaRepository with the same create, modify, lookup,
 * listing, batch delete and usage operations as the other rule services, all resting on
 * RuleSupport. The multi-condition listing narrows by labelId as well as by the search key.
 * ListGroupRulesByConditions narrows by destlogId and returns entities sorted by name instead of
 * GroupRuleVO copies. A name check runs before every save, and each public method runs in a
 * transaction rolled back on any exception.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.dataprocess.model.GroupRule;
import com.ixremex.dataprocess.repository.GroupRuleJpaRepository;
import com.ixremex.dataprocess.service.intf.IGroupRuleService;
import com.ixremex.dataprocess.service.request.CreateOrModifyGroupRuleRequest;
import com.ixremex.dataprocess.service.vo.GroupRuleUsedVO;
import com.ixremex.dataprocess.service.vo.GroupRuleVO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 组合规则.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class GroupRuleServiceImpl implements IGroupRuleService {

    @Autowired
    private GroupRuleJpaRepository groupRuleRepository;

    @Autowired
    private RuleSupport ruleSupport;

    @Override
    public String createGroupRule(CreateOrModifyGroupRuleRequest request) throws BaseException {
        // For a new rule no own id is given to the name check, where modifyGroupRule gives the id
        // being changed.
        RuleSupport.checkName(groupRuleRepository.findByName(request.getName()), GroupRule::getId, null);
        return groupRuleRepository.save(RuleSupport.copy(request, new GroupRule())).getId();
    }

    @Override
    public GroupRuleVO modifyGroupRule(String id, CreateOrModifyGroupRuleRequest request) throws BaseException {
        // Loading first makes an unknown id fail with ObjectNotFoundException before the name is
        // checked or anything is saved.
        GroupRule rule = groupRuleRepository.findOne(id);
        if (rule == null) {
            throw new ObjectNotFoundException(RuleSupport.NOT_FOUND);
        }
        RuleSupport.checkName(groupRuleRepository.findByName(request.getName()), GroupRule::getId, id);
        return RuleSupport.copy(groupRuleRepository.save(RuleSupport.copy(request, rule)), new GroupRuleVO());
    }

    @Override
    public GroupRuleVO getGroupRuleById(String id) {
        GroupRule rule = groupRuleRepository.findOne(id);
        // Returns null for an unknown id instead of throwing.
        return rule == null ? null : RuleSupport.copy(rule, new GroupRuleVO());
    }

    @Override
    public Page<GroupRuleVO> listGroupRulesByMultiConditions(int page, int size, String labelId, String searchKey,
            String order, String orderColumn) {
        // labelId is handed to the specification next to the search key; each entity of the page
        // is then copied into a GroupRuleVO.
        return groupRuleRepository.findAll(RuleSupport.where(searchKey, "labelId", labelId),
                RuleSupport.pageable(page, size, order, orderColumn)).map(r -> RuleSupport.copy(r, new GroupRuleVO()));
    }

    @Override
    public List<GroupRule> ListGroupRulesByConditions(String destlogId, String ruleName) {
        return groupRuleRepository.findAll(RuleSupport.where(ruleName, "destlogId", destlogId), new Sort("name"));
    }

    @Override
    public Map<String, Integer> batchDelGroupRules(List<String> ids) {
        // The counts map comes from RuleSupport.delete, called with the same true flag as the
        // other rule services.
        return ruleSupport.delete(ids, groupRuleRepository, true);
    }

    @Override
    public Page<GroupRuleUsedVO> listGroupRuleUsedByConditions(Pageable pageable, String groupRuleId, String objType,
            String searchKey) {
        return ruleSupport.listUsed(groupRuleId, objType, searchKey, pageable, GroupRuleUsedVO::new);
    }
}
