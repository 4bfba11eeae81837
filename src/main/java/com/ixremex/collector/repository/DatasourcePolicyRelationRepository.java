/*
 * Repository for data source and policy links, keyed by data source id.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.DatasourcePolicyRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface DatasourcePolicyRelationRepository extends JpaRepository<DatasourcePolicyRelation, String> {

    List<DatasourcePolicyRelation> findByPolicyId(String policyId);

    /**
     * Bulk JPQL delete of every link to the policy; it runs directly in the database, so no entity
     * callbacks fire.
     */
    @Modifying
    @Query("delete from DatasourcePolicyRelation r where r.policyId = ?1")
    void deleteByPolicyId(String policyId);
}
