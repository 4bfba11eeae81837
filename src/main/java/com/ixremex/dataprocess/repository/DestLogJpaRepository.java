/*
 * Spring Data repository for DestLog, String-keyed, with a single-result lookup by logName.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.DestLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DestLogJpaRepository extends JpaRepository<DestLog, String> {

    DestLog findByLogName(String logName);
}
