/*
 * Abstract Spring bean contract for Kafka consumer monitoring. Subclasses supply the
 * InitializingBean and DisposableBean lifecycle methods. They also supply offset collection across
 * topic partitions and consumer groups, a per-group/topic view, and status changes.
 */
package com.ixremex.service;

import com.ixremex.common.exception.BaspWebException;
import com.ixremex.response.CommonResponse;
import com.ixremex.service.kafka.ConsumerOffset;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.PartitionInfo;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class KafkaService implements InitializingBean, DisposableBean {

    /**
     * Takes partitions keyed by topic, the group ids, and the topics of each group.
     */
    public abstract List<ConsumerOffset> getAllOffsetInfos(Map<String, List<PartitionInfo>> topicPartitions,
                                                      Set<String> groupIds, Map<String, Set<String>> groupTopics) throws BaspWebException;

    public abstract CommonResponse getWebView(String groupId, String topic) throws BaspWebException;

    public abstract CommonResponse changeClearStatus(String groupId);

    public abstract void specialStatusChange(String groupId, String topic, int state);
}
