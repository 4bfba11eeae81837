/*
 * Spring Data repository for Policy, with Specification queries, lookups by name and by name and
 * type, a count per type, and a reverse lookup through PolicyDetail.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.Policy;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface PolicyJpaRepository extends JpaRepository<Policy, String>, JpaSpecificationExecutor<Policy> {

    List<Policy> findByNameAndPolicyType(String name, Integer policyType);

    List<Policy> findByName(String name);

    long countByPolicyType(Integer policyType);

    /**
     * Policies with a detail that names the rule (a group, parse or enrich rule id).
     */
    @Query("select distinct p from Policy p, PolicyDetail d where d.policyId = p.id"
            + " and (d.groupRuleId = ?1 or d.parseRuleId = ?1 or d.enrichRuleId = ?1) order by p.name")
    List<Policy> findUsing(String ruleId);
}
