/*
 * Spring Data repository for FilterRule, String-keyed, with Specification queries; findByName
 * lists the rules of that exact name, or none.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.FilterRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface FilterRuleJpaRepository extends JpaRepository<FilterRule, String>, JpaSpecificationExecutor<FilterRule> {

    List<FilterRule> findByName(String name);
}
