/*
 * Spring Data repository for collector and policy links, with derived finders by policy, by
 * collector, or by both.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.CollectorPolicyRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface CollectorPolicyRelationRepository extends JpaRepository<CollectorPolicyRelation, String> {

    List<CollectorPolicyRelation> findByPolicyId(String policyId);

    /**
     * Bulk JPQL delete that removes every link to the policy in one statement, without loading the
     * entities first.
     */
    @Modifying
    @Query("delete from CollectorPolicyRelation r where r.policyId = ?1")
    void deleteByPolicyId(String policyId);

    List<CollectorPolicyRelation> findByCollectorId(String collectorId);

    /**
     * Returns the first match, or null when the collector has no link to that policy.
     */
    CollectorPolicyRelation findFirstByCollectorIdAndPolicyId(String collectorId, String policyId);
}
