/*
 * Spring Data repository for GroupRule, String-keyed, with Specification queries and a reverse
 * lookup of the group rules that hold a given rule.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.GroupRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface GroupRuleJpaRepository extends JpaRepository<GroupRule, String>, JpaSpecificationExecutor<GroupRule> {

    List<GroupRule> findByName(String name);

    /**
     * Group rules that hold the rule (a parse or enrich rule id).
     */
    @Query("select g from GroupRule g where g.parseRuleId = ?1 or g.enrichRuleId = ?1 order by g.name")
    List<GroupRule> findUsing(String ruleId);
}
