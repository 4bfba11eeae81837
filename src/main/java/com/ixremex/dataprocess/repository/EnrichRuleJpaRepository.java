/*
 * Spring Data repository for EnrichRule, String-keyed, with Specification queries; findByName
 * lists the rules of that exact name, or none.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.EnrichRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface EnrichRuleJpaRepository extends JpaRepository<EnrichRule, String>, JpaSpecificationExecutor<EnrichRule> {

    List<EnrichRule> findByName(String name);
}
