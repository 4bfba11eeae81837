/*
 * Spring Data repository for KafkaGroupTopicConfig; the lookup needs both the group and the topic
 * name to match and gives null otherwise.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.KafkaGroupTopicConfig;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KafkaGroupTopicConfigRepository extends JpaRepository<KafkaGroupTopicConfig, Long> {

    KafkaGroupTopicConfig findByConsumeGroupNameAndTopicName(String consumeGroupName, String topicName);
}
