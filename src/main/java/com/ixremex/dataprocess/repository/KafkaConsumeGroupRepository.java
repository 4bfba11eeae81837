/*
 * Spring Data repository for KafkaConsumeGroup, Long-keyed; lookup by consumeGroupName gives null
 * when absent.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.KafkaConsumeGroup;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KafkaConsumeGroupRepository extends JpaRepository<KafkaConsumeGroup, Long> {

    KafkaConsumeGroup findByConsumeGroupName(String consumeGroupName);
}
