/*
 * Sends internal command strings to the topic basp_inner_cmd and lists topics or raises their
 * partition counts through an AdminClient. Both clients are built in afterPropertiesSet from
 * config.kafka.brokerlist, with SASL/GSSAPI settings when kerberos.open is 1, and are closed in
 * destroy, so every method depends on initialisation having run. Each Kafka call is awaited with
 * get(), and failures are turned into the service's own exceptions.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.ServerException;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.request.KafkaPartition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * 内部指令写入 topic basp_inner_cmd (conf/topic.yaml 在启动时创建), 数据处理服务从中读取; topic 的查询与扩分区经 Kafka AdminClient.
 */
@Service
public class KafkaServiceImpl implements IKafkaService, InitializingBean, DisposableBean {

    public static final String INNER_CMD_TOPIC = "basp_inner_cmd";

    private static final Logger logger = LoggerFactory.getLogger(KafkaServiceImpl.class);

    @Value("${config.kafka.brokerlist}")
    private String kafkaString;

    @Value("${kerberos.open}")
    private int kerberos;

    /**
     * Built in afterPropertiesSet and closed in destroy; null before initialisation.
     */
    private KafkaProducer<String, String> producer;

    private AdminClient adminClient;

    @Override
    public void sendInnerCmd(InnerCmd cmd) throws BaseException {
        logger.info("enter sendInnerCmd, cmd={}", cmd.getCmd());
        try {
            // get() blocks until the broker acknowledges the record, so a failed send surfaces
            // here instead of in the background; the record carries no key.
            producer.send(new ProducerRecord<String, String>(INNER_CMD_TOPIC, cmd.getCmd())).get();
        } catch (Exception e) {
            logger.error("send inner cmd " + cmd.getCmd() + " failed", e);
            // Any failure, a timeout bounded by max.block.ms included, is logged and reported as
            // ServerException(101).
            throw new ServerException(101);
        }
    }

    @Override
    public Page<KafkaPartition> listKafkaTopics(String searchKey, int page, int pageSize) throws BaseException {
        logger.info("enter listKafkaTopics, searchKey={}, page={}, pageSize={}", searchKey, page, pageSize);
        // page is 0-based; a negative page or a size below 1 is refused before any broker call.
        if (page < 0 || pageSize < 1) {
            throw new ParameterInvalidException(110001);
        }
        List<String> names = new ArrayList<>();
        try {
            // A null searchKey keeps all topics; otherwise the match is a case-sensitive
            // substring.
            for (String name : adminClient.listTopics().names().get()) {
                if (searchKey == null || name.contains(searchKey)) {
                    names.add(name);
                }
            }
            // Sorting all matching names first keeps paging stable across calls.
            Collections.sort(names);
            List<KafkaPartition> content = new ArrayList<>();
            // Clamped so that a page past the end gives an empty sublist: with 25 names and
            // pageSize 10, page 2 covers 20..25 (5 topics), and page 3 starts at 25 and is empty.
            int from = Math.min(page * pageSize, names.size());
            List<String> pageNames = names.subList(from, Math.min(from + pageSize, names.size()));
            // Only the names on this page are described, not every topic.
            for (TopicDescription desc : adminClient.describeTopics(pageNames).all().get().values()) {
                content.add(toPartition(desc));
            }
            // The values of the returned map carry no order guarantee, so the page is sorted by
            // name again.
            content.sort((a, b) -> a.getTopicName().compareTo(b.getTopicName()));
            // The total is the count of all matching names, not of this page.
            return new PageImpl<>(content, new PageRequest(page, pageSize), names.size());
        } catch (InterruptedException | ExecutionException e) {
            logger.error("list kafka topics failed", e);
            throw new ServerException(101);
        }
    }

    @Override
    public Object alterKafkaTopicPartition(String topicName, KafkaPartition partition) throws BaseException {
        logger.info("enter alterKafkaTopicPartition, topic={}, partition={}", topicName, partition);
        try {
            // increaseTo sets the new total partition count, not a number to add.
            adminClient.createPartitions(Collections.singletonMap(topicName,
                    NewPartitions.increaseTo(partition.getPartitions()))).all().get();
            // The topic is described again after the change, so the caller sees the new counts.
            return toPartition(adminClient.describeTopics(Collections.singleton(topicName)).all().get().get(topicName));
        } catch (ExecutionException e) {
            // The admin client wraps failures in ExecutionException, and the cause tells an
            // unknown topic apart from other refusals.
            if (e.getCause() instanceof UnknownTopicOrPartitionException) {
                throw new ObjectNotFoundException(110000);
            }
            // Kafka can only add partitions: a count not above the current one is refused here.
            throw new ParameterInvalidException(110001, e.getCause().getMessage());
        } catch (InterruptedException e) {
            throw new ServerException(101);
        }
    }

    private KafkaPartition toPartition(TopicDescription desc) {
        KafkaPartition partition = new KafkaPartition();
        partition.setTopicName(desc.name());
        partition.setPartitions(desc.partitions().size());
        // The replication factor is read from the first partition's replica list; a topic with no
        // partitions reports 0.
        partition.setReplicationFactor(desc.partitions().isEmpty() ? 0 : desc.partitions().get(0).replicas().size());
        return partition;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaString);
        // Only the value 1 switches on Kerberos (GSSAPI over SASL_PLAINTEXT); any other value
        // connects without these settings.
        if (kerberos == 1) {
            properties.put("sasl.kerberos.service.name", "kafka");
            properties.put("sasl.mechanism", "GSSAPI");
            properties.put("security.protocol", "SASL_PLAINTEXT");
        }
        // The admin client is created before the producer-only settings below are added, so only
        // the producer receives them; both share the broker and security settings.
        adminClient = AdminClient.create(properties);
        // Caps at 10 seconds how long send may block waiting for metadata or buffer space.
        properties.put("max.block.ms", "10000");
        properties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producer = new KafkaProducer<String, String>(properties);
    }

    @Override
    public void destroy() throws Exception {
        // The producer is closed first, which flushes records still buffered, then the admin
        // client.
        producer.close();
        adminClient.close();
    }
}
