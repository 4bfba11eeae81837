/*
 * Plain Spring Data CRUD and paging repository for SafeLogCol, Long-keyed.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.SafeLogCol;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SafeLogColJpaRepository extends JpaRepository<SafeLogCol, Long> {
}
