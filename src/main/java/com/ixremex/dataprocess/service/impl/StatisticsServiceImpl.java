/*
 * Gathers four counts into one RuleCount: policies of type 0, and all parse, group and enrich
 * rules. Each count comes from its own repository as a separate query.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.dataprocess.repository.EnrichRuleJpaRepository;
import com.ixremex.dataprocess.repository.GroupRuleJpaRepository;
import com.ixremex.dataprocess.repository.ParseRuleJpaRepository;
import com.ixremex.dataprocess.repository.PolicyJpaRepository;
import com.ixremex.dataprocess.service.intf.IStatisticsService;
import com.ixremex.dataprocess.service.vo.RuleCount;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Counts the rules of each kind; policies are the shared ones rule management lists.
 */
@Service
public class StatisticsServiceImpl implements IStatisticsService {

    @Autowired
    private PolicyJpaRepository policyRepository;

    @Autowired
    private ParseRuleJpaRepository parseRuleRepository;

    @Autowired
    private GroupRuleJpaRepository groupRuleRepository;

    @Autowired
    private EnrichRuleJpaRepository enrichRuleRepository;

    @Override
    public RuleCount getRuleCounts() {
        // The arguments must follow RuleCount's constructor order: policy, parse, group, then
        // enrich. Only policies with policyType 0 are counted, while the other three counts take
        // every row of their table.
        return new RuleCount(policyRepository.countByPolicyType(0), parseRuleRepository.count(),
                groupRuleRepository.count(), enrichRuleRepository.count());
    }
}
