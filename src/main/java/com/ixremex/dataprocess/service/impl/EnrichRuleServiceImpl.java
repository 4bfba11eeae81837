/*
 * Serves the enrich rules held in EnrichRuleJpaRepository: paged and filtered listings, lookup by
 * id, create, modify, batch delete and the list of objects that use a rule. Entities go out as
 * EnrichRuleVO copies, except in ListEnrichRulesByConditions, which returns the entities
 * themselves. Create and modify both pass the rule stored under the requested name to
 * RuleSupport.checkName before saving. Modify loads the rule first, so an unknown id fails before
 * any name check. Each public method runs in a transaction that rolls back on any exception,
 * checked ones included.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.dataprocess.model.EnrichRule;
import com.ixremex.dataprocess.repository.EnrichRuleJpaRepository;
import com.ixremex.dataprocess.service.intf.IEnrichRuleService;
import com.ixremex.dataprocess.service.request.CreateOrModifyEnrichRuleRequest;
import com.ixremex.dataprocess.service.vo.EnrichRuleUsedVO;
import com.ixremex.dataprocess.service.vo.EnrichRuleVO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 富化规则.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class EnrichRuleServiceImpl implements IEnrichRuleService {

    @Autowired
    private EnrichRuleJpaRepository enrichRuleRepository;

    @Autowired
    private RuleSupport ruleSupport;

    @Override
    public Page<EnrichRuleVO> listEnrichRulesByMultiConditions(int page, int size, String searchKey, String order,
            String orderColumn) {
        // The page is mapped element by element, so the total count and paging data stay those of
        // the entity query.
        return enrichRuleRepository.findAll(RuleSupport.where(searchKey),
                RuleSupport.pageable(page, size, order, orderColumn)).map(r -> RuleSupport.copy(r, new EnrichRuleVO()));
    }

    @Override
    public List<EnrichRule> ListEnrichRulesByConditions(String destlogId, String ruleName) {
        // Returns entities, not views, sorted by name.
        return enrichRuleRepository.findAll(RuleSupport.where(ruleName, "destlogId", destlogId), new Sort("name"));
    }

    @Override
    public String createEnrichRule(CreateOrModifyEnrichRuleRequest request) throws BaseException {
        // null is passed where modify passes the rule's own id, since a new rule has none yet.
        RuleSupport.checkName(enrichRuleRepository.findByName(request.getName()), EnrichRule::getId, null);
        return enrichRuleRepository.save(RuleSupport.copy(request, new EnrichRule())).getId();
    }

    @Override
    public EnrichRuleVO modifyEnrichRule(String id, CreateOrModifyEnrichRuleRequest request) throws BaseException {
        EnrichRule rule = enrichRuleRepository.findOne(id);
        if (rule == null) {
            throw new ObjectNotFoundException(RuleSupport.NOT_FOUND);
        }
        RuleSupport.checkName(enrichRuleRepository.findByName(request.getName()), EnrichRule::getId, id);
        // The request is copied onto the loaded entity, so fields the copy does not touch keep
        // their stored values; the saved result is then copied into a fresh view.
        return RuleSupport.copy(enrichRuleRepository.save(RuleSupport.copy(request, rule)), new EnrichRuleVO());
    }

    @Override
    public Map<String, Integer> batchDelEnrichRules(List<String> ids) {
        return ruleSupport.delete(ids, enrichRuleRepository, true);
    }

    @Override
    public Page<EnrichRuleUsedVO> listEnrichRuleUsedByConditions(Pageable pageable, String enrichRuleId,
            String objType, String searchKey) {
        return ruleSupport.listUsed(enrichRuleId, objType, searchKey, pageable, EnrichRuleUsedVO::new);
    }

    @Override
    public EnrichRuleVO getEnrichRuleById(String id) {
        EnrichRule rule = enrichRuleRepository.findOne(id);
        // An unknown id yields null rather than the ObjectNotFoundException that modifyEnrichRule
        // throws.
        return rule == null ? null : RuleSupport.copy(rule, new EnrichRuleVO());
    }
}
