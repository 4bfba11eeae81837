/*
 * Spring Data repository for PolicyDetail, the rows of a policy linked to it by policyId.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.PolicyDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface PolicyDetailJpaRepository extends JpaRepository<PolicyDetail, String>, JpaSpecificationExecutor<PolicyDetail> {

    List<PolicyDetail> findByPolicyId(String policyId);

    /**
     * Derived delete: loads each detail of the policy and removes it one by one; it must run
     * inside a transaction.
     */
    void deleteByPolicyId(String policyId);
}
