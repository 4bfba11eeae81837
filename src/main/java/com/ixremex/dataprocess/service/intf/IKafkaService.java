package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.request.KafkaPartition;

import org.springframework.data.domain.Page;

public interface IKafkaService {

    /**
     * 向数据处理服务下发内部指令.
     */
    void sendInnerCmd(InnerCmd cmd) throws BaseException;

    /**
     * page 从 0 开始; searchKey 为 topic 名称的子串, 为空时列出全部.
     */
    Page<KafkaPartition> listKafkaTopics(String searchKey, int page, int pageSize) throws BaseException;

    /**
     * 把 topic 的分区数增加到 partition.getPartitions(), 返回修改后的 topic.
     */
    Object alterKafkaTopicPartition(String topicName, KafkaPartition partition) throws BaseException;
}
