/*
 * Spring Data repository for ParseRule, String-keyed, with Specification queries; findByName lists
 * the rules of that exact name, or none.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.ParseRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ParseRuleJpaRepository extends JpaRepository<ParseRule, String>, JpaSpecificationExecutor<ParseRule> {

    List<ParseRule> findByName(String name);
}
