/*
 * Repository for private policies, keyed by data source id.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.DatasourcePrivatePolicy;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface DatasourcePrivatePolicyRepository extends JpaRepository<DatasourcePrivatePolicy, String> {

    /**
     * Removes all private policy rows that point at the policy id in one JPQL statement, without
     * loading the entities.
     */
    @Modifying
    @Query("delete from DatasourcePrivatePolicy r where r.policyId = ?1")
    void deleteByPolicyId(String policyId);
}
