package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.ConflictException;
import com.ixremex.dataprocess.model.GroupRule;
import com.ixremex.dataprocess.model.DestLog;
import com.ixremex.dataprocess.model.EnrichRule;
import com.ixremex.dataprocess.model.FilterRule;
import com.ixremex.dataprocess.model.ParseRule;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.model.PolicyDetail;
import com.ixremex.dataprocess.repository.DestLogJpaRepository;
import com.ixremex.dataprocess.repository.EnrichRuleJpaRepository;
import com.ixremex.dataprocess.repository.FilterRuleJpaRepository;
import com.ixremex.dataprocess.repository.GroupRuleJpaRepository;
import com.ixremex.dataprocess.repository.ParseRuleJpaRepository;
import com.ixremex.dataprocess.repository.PolicyJpaRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Component;

/**
 * 规则服务的共用部分: 分页与过滤条件, 名称冲突, 规则的使用情况 (引用它的策略及组合规则) 与批量删除.
 */
@Component
public class RuleSupport {

    static final String POLICY = "policy";

    static final String GROUP_RULE = "grouprule";

    static final int NOT_FOUND = 110000;

    static final int IN_USE = 145002;

    @Autowired
    private PolicyJpaRepository policyRepository;

    @Autowired
    private GroupRuleJpaRepository groupRuleRepository;

    @Autowired
    private DestLogJpaRepository destLogRepository;

    @Autowired
    private ParseRuleJpaRepository parseRuleRepository;

    @Autowired
    private FilterRuleJpaRepository filterRuleRepository;

    @Autowired
    private EnrichRuleJpaRepository enrichRuleRepository;

    interface UsedFactory<V> {
        V create(String objId, String objName, String objType);
    }

    /**
     * A 0-based page; a negative index gives the first page. Sorted by orderColumn, else by name.
     */
    static Pageable pageable(int page, int size, String order, String orderColumn) {
        return new PageRequest(Math.max(page, 0), size, Sort.Direction.fromString(order),
                StringUtils.isBlank(orderColumn) ? "name" : orderColumn);
    }

    /**
     * The name contains searchKey (ignoring case) and each field (name, value pairs) equals its
     * value; a null or blank searchKey or value sets no condition.
     */
    static <T> Specification<T> where(String searchKey, Object... fieldValues) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotBlank(searchKey)) {
                String pattern = "%" + searchKey.toLowerCase().replaceAll("[\\\\%_]", "\\\\$0") + "%";
                predicates.add(cb.like(cb.lower(root.<String>get("name")), pattern, '\\'));
            }
            for (int i = 0; i < fieldValues.length; i += 2) {
                Object value = fieldValues[i + 1];
                if (value != null && !"".equals(value)) {
                    predicates.add(cb.equal(root.get((String) fieldValues[i]), value));
                }
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    static <T> T copy(Object source, T target) {
        BeanUtils.copyProperties(source, target);
        return target;
    }

    /**
     * Another object (an id other than the given one, null for a new object) with the name is a
     * conflict.
     */
    static <T> void checkName(List<T> sameName, Function<T, String> idOf, String id) throws ConflictException {
        for (T other : sameName) {
            if (!idOf.apply(other).equals(id)) {
                throw new ConflictException(140153);
            }
        }
    }

    /**
     * The policies whose details name the rule and the group rules holding it, of objType (blank:
     * both) and with searchKey in their name, by name.
     */
    <V> Page<V> listUsed(String ruleId, String objType, String searchKey, Pageable pageable, UsedFactory<V> factory) {
        List<V> used = new ArrayList<>();
        if (StringUtils.isBlank(objType) || POLICY.equals(objType)) {
            for (Policy policy : policyRepository.findUsing(ruleId)) {
                if (StringUtils.isBlank(searchKey) || StringUtils.containsIgnoreCase(policy.getName(), searchKey)) {
                    used.add(factory.create(policy.getId(), policy.getName(), POLICY));
                }
            }
        }
        if (StringUtils.isBlank(objType) || GROUP_RULE.equals(objType)) {
            for (GroupRule rule : groupRuleRepository.findUsing(ruleId)) {
                if (StringUtils.isBlank(searchKey) || StringUtils.containsIgnoreCase(rule.getName(), searchKey)) {
                    used.add(factory.create(rule.getId(), rule.getName(), GROUP_RULE));
                }
            }
        }
        int from = Math.min(pageable.getOffset(), used.size());
        return new PageImpl<>(used.subList(from, Math.min(from + pageable.getPageSize(), used.size())), pageable,
                used.size());
    }

    /**
     * Each id maps to 0 when deleted, NOT_FOUND when missing, IN_USE when checkUse and a policy or
     * group rule still uses it.
     */
    Map<String, Integer> delete(List<String> ids, JpaRepository<?, String> repository, boolean checkUse) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String id : ids) {
            if (!repository.exists(id)) {
                result.put(id, NOT_FOUND);
            } else if (checkUse && (!policyRepository.findUsing(id).isEmpty()
                    || !groupRuleRepository.findUsing(id).isEmpty())) {
                result.put(id, IN_USE);
            } else {
                repository.delete(id);
                result.put(id, 0);
            }
        }
        return result;
    }

    /**
     * The names of a policy detail's group rule, log type, parse, filter and enrich rule ("" for none).
     */
    List<String> ruleNames(PolicyDetail detail) {
        return Arrays.asList(name(groupRuleRepository, detail.getGroupRuleId(), GroupRule::getName),
                name(destLogRepository, detail.getDestlogId(), DestLog::getLogName),
                name(parseRuleRepository, detail.getParseRuleId(), ParseRule::getName),
                name(filterRuleRepository, detail.getFilterRuleId(), FilterRule::getName),
                name(enrichRuleRepository, detail.getEnrichRuleId(), EnrichRule::getName));
    }

    /**
     * Sets the detail's rule ids from these names (the first rule of a name; none for a blank or unknown one).
     */
    void setRuleIds(PolicyDetail detail, String groupRule, String destLog, String parseRule, String filterRule,
            String enrichRule) {
        detail.setGroupRuleId(first(groupRuleRepository.findByName(groupRule), GroupRule::getId));
        DestLog log = destLogRepository.findByLogName(destLog);
        detail.setDestlogId(log == null ? null : log.getId());
        detail.setParseRuleId(first(parseRuleRepository.findByName(parseRule), ParseRule::getId));
        detail.setFilterRuleId(first(filterRuleRepository.findByName(filterRule), FilterRule::getId));
        detail.setEnrichRuleId(first(enrichRuleRepository.findByName(enrichRule), EnrichRule::getId));
    }

    private static <T> String name(JpaRepository<T, String> repository, String id, Function<T, String> nameOf) {
        T rule = StringUtils.isBlank(id) ? null : repository.findOne(id);
        return rule == null ? "" : nameOf.apply(rule);
    }

    private static <T> String first(List<T> rules, Function<T, String> idOf) {
        return rules.isEmpty() ? null : idOf.apply(rules.get(0));
    }
}
