/*
 * Plain Spring Data CRUD and paging repository for RuleItem, String-keyed.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.RuleItem;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RuleItemJpaRepository extends JpaRepository<RuleItem, String> {
}
