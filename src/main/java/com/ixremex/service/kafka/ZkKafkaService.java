/*
 * Reports per-topic backlog for a Kafka consumer group by combining the committed offsets stored
 * in ZooKeeper under /consumers/<group>/offsets/<topic>/<partition> with the log beginning and end
 * offsets fetched through one shared KafkaConsumer. getWebView drives the main path: it lists
 * broker topics, optionally narrows them by substring, asks ZooKeeper which topics the group
 * consumes, builds one ConsumerOffset per partition, reduces those to a display row per topic and
 * sorts rows by unconsumed rate. changeClearStatus marks a group as clearing in the database and
 * then restarts the matching loader. afterPropertiesSet must run before any consumer-based call,
 * because it creates the consumer and seeds configured groups into the repository. The ZooKeeper
 * client and the consumer are shared fields reached through synchronized methods.
 */
package com.ixremex.service.kafka;

import com.ixremex.common.exception.BaspWebException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.model.DestLogStore;
import com.ixremex.dataprocess.model.KafkaConsumeGroup;
import com.ixremex.dataprocess.model.KafkaGroupTopicConfig;
import com.ixremex.dataprocess.repository.DestlogStoreRepository;
import com.ixremex.dataprocess.repository.KafkaConsumeGroupRepository;
import com.ixremex.dataprocess.repository.KafkaGroupTopicConfigRepository;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.response.CommonResponse;
import com.ixremex.service.KafkaService;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kafka.utils.ZkUtils;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("zkKafkaService")
public class ZkKafkaService extends KafkaService {

    /**
     * Shared ZooKeeper client, built lazily and replaced by createZkClient when disconnected,
     * closed by destroy.
     */
    private ZkUtils zkUtils;

    /**
     * Connect string handed to ZkUtils.apply in createZkClient.
     */
    @Value("${config.kafka.zookeeperlist}")
    private String zookeeperString;
    /**
     * Used as bootstrap.servers for the monitoring consumer built in afterPropertiesSet.
     */
    @Value("${config.kafka.brokerlist}")
    private String kafkaString;

    /**
     * Only the value 1 adds the SASL/GSSAPI properties. Any other value leaves the consumer on
     * default security settings.
     */
    @Value("${kerberos.open}")
    private int kerberos;

    /**
     * group.id of the monitoring consumer. Auto-commit is off and this class never commits, so the
     * consumer is only used for metadata and offset queries.
     */
    private static final String NOAH_WEB_GROUP_ID = "noah-web-consumer";

    /**
     * Comma-separated group names, split in afterPropertiesSet. Each name is added to
     * consumerGroups and seeded into the repository if missing.
     */
    @Value("${config.common.consume_group}")
    private String consumerGroupStr;

    /**
     * These two names select the restart path in changeClearStatus and the topic filtering with
     * store types SE and DW in getTopicsByConsumerGroup.
     */
    public static final String ES_GROUP = "basp_consumer_load_2_es";
    public static final String HIVE_GROUP = "basp_consumer_load_2_hive";

    /**
     * Filled from consumerGroupStr in afterPropertiesSet. Being a set, repeated names in the
     * configuration collapse to one entry.
     */
    private Set<String> consumerGroups = new HashSet<>();

    /**
     * Stays null until afterPropertiesSet. Every use goes through a synchronized method because
     * one instance serves all callers.
     */
    private KafkaConsumer<String, String> consumer = null;

    @Autowired
    private KafkaConsumeGroupRepository kafkaConsumeGroupRepository;

    @Autowired
    private KafkaGroupTopicConfigRepository kafkaGroupTopicConfigRepository;

    @Autowired
    private IKafkaService kafkaService;

    @Autowired
    private RestartAppService restartAppService;

    @Autowired
    private DestlogStoreRepository destlogStoreRepository;

    private static final Logger logger = LoggerFactory.getLogger(ZkKafkaService.class);

    public ZkKafkaService() {
    }

    /**
     * Sets only the three configuration strings. Repositories, kerberos and clients keep whatever
     * injection or defaults give them.
     */
    public ZkKafkaService(String zookeeperString, String kafkaString, String consumerGroupStr) {
        this.zookeeperString = zookeeperString;
        this.kafkaString = kafkaString;
        this.consumerGroupStr = consumerGroupStr;
    }

    /**
     * Reads the stored clear status for the group. An error response is returned when no row
     * exists. Zero means no clearing is in progress, as checked by changeClearStatus.
     */
    public CommonResponse getConsumerGroupStatus(String consumerGroupClear) {

        KafkaConsumeGroup kafkaConsumeGroup = kafkaConsumeGroupRepository.findByConsumeGroupName(consumerGroupClear);
        if (null == kafkaConsumeGroup) {
            return CommonResponse.buildWithErrMsg("数据库中没有找到对应消费组名称:" + consumerGroupClear);
        }
        CommonResponse commonResponse = CommonResponse.buildWithMap();
        commonResponse.addFieldWithMap("status", kafkaConsumeGroup.getClearStatus());
        commonResponse.setRespCode(CommonResponse.SUCCESS);
        return commonResponse;
    }


    /**
     * Works in two phases. First it sets the group's status to 1 with the current time, refusing
     * when the status is already non-zero so clearing requests cannot overlap. Then it restarts
     * the consuming app. The status saved in the first phase is not reset here when the restart
     * phase fails.
     */
    @Override
    public CommonResponse changeClearStatus(String consumerGroupClear) {
        try {
            logger.info("Begin update clear status,consumerGroup={}", consumerGroupClear);
            KafkaConsumeGroup kafkaConsumeGroup = kafkaConsumeGroupRepository.findByConsumeGroupName(consumerGroupClear);
            if (null == kafkaConsumeGroup) {
                LogUtils.addEventLog("页面清除积压操作", "changeClearStatus", "修改", "失败", "页面清除积压操作,ConsumeGroup=" + consumerGroupClear + ",原因:在数据库表中未找到对应的消费组名称", -1);
                logger.warn("The corresponding consumerGroup={} is not found.", consumerGroupClear);
                return CommonResponse.buildWithErrMsg("没有找到对应消费组名称:" + consumerGroupClear);
            }
            // Any non-zero value counts as a clearing already in progress, not just 1.
            if (kafkaConsumeGroup.getClearStatus() != 0) {
                LogUtils.addEventLog("页面清除积压操作", "changeClearStatus", "修改", "失败", "页面清除积压操作,ConsumeGroup=" + consumerGroupClear + ",原因:已经在执行清除操作.", -1);
                return CommonResponse.buildWithErrMsg("已经执行了清除积压操作,请操作执行完毕之后再操作.");
            }
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            kafkaConsumeGroup.setUpdateTime(timestamp);
            kafkaConsumeGroup.setClearStatus(1);
            kafkaConsumeGroupRepository.save(kafkaConsumeGroup);
            logger.info("Update clear status success,consumerGroup={}", consumerGroupClear);
            LogUtils.addEventLog("页面清除积压操作-数据状态改变", "changeClearStatus", "修改", "成功", "页面清除积压操作-数据状态改变,ConsumeGroup=" + consumerGroupClear, -1);
        } catch (Exception e) {
            LogUtils.addEventLog("页面清除积压操作", "changeClearStatus", "修改", "失败", "页面清除积压操作,ConsumeGroup=" + consumerGroupClear, -1);
            logger.warn("Change consumer group status failed,error={}", e);
            return CommonResponse.buildWithErrMsg("更新消费组清除积压状态失败.");
        }
        //重启对应的app
        try {
            // The Hive loader is restarted through restartAppService, and that service's response
            // is returned unchanged whether it succeeds or fails.
            if (consumerGroupClear.equals(HIVE_GROUP)) {
                logger.info("Start restart app http hive,consumerGroupClear={}", consumerGroupClear);
                CommonResponse commonResponse = restartAppService.killAppService(consumerGroupClear);
                if (commonResponse.getRespCode() == CommonResponse.SUCCESS) {
                    LogUtils.addEventLog("页面清除积压操作-重启App", "changeClearStatus", "修改", "成功", "页面清除积压操作-重启App,ConsumeGroup=" + consumerGroupClear, -1);
                    return commonResponse;
                } else {
                    LogUtils.addEventLog("页面清除积压操作-重启App", "changeClearStatus", "修改", "失败", "页面清除积压操作-重启App,ConsumeGroup=" + consumerGroupClear, -1);
                    return commonResponse;
                }

            } else {
                // Only these three names send an inner command. Any other group name sends
                // nothing, yet still logs and returns success.
                if (ES_GROUP.equals(consumerGroupClear)) {
                    kafkaService.sendInnerCmd(InnerCmd.LOAD_ES_RESTART);
                } else if ("basp_log".equals(consumerGroupClear)) {
                    kafkaService.sendInnerCmd(InnerCmd.LOAD_LOGPARA_RESTART);
                } else if ("basp_setl".equals(consumerGroupClear)) {
                    kafkaService.sendInnerCmd(InnerCmd.LOAD_SETLPARA_RESTART);
                }
                logger.info("Send innerCmd restart app success,consumerGroupClear={}", consumerGroupClear);
                LogUtils.addEventLog("页面清除积压操作-重启App", "changeClearStatus", "修改", "成功", "页面清除积压操作-重启App,ConsumeGroup=" + consumerGroupClear, -1);
                return CommonResponse.buildWithSucces();
            }
        } catch (Exception e) {
            LogUtils.addEventLog("页面清除积压操作-重启App", "changeClearStatus", "修改", "失败", "页面清除积压操作-重启App,ConsumeGroup=" + consumerGroupClear, -1);
            logger.warn("Kill app request failed,error={}", e);
            return CommonResponse.buildWithErrMsg("重启APP服务失败.");
        }
    }

    /**
     * A flag of 0 deletes the group/topic marker row. Any other flag creates the row only when
     * absent, so repeated calls leave at most one row. These rows set the "special" field in
     * getDisplayData.
     */
    @Override
    public void specialStatusChange(String consumerGroupName, String topicName, int flag) {
        if (flag == 0) {
            KafkaGroupTopicConfig kafkaGroupTopicConfig = kafkaGroupTopicConfigRepository.findByConsumeGroupNameAndTopicName(consumerGroupName, topicName);
            if (null != kafkaGroupTopicConfig) {
                kafkaGroupTopicConfigRepository.delete(kafkaGroupTopicConfig.getId());
            }
        } else {
            KafkaGroupTopicConfig kafkaGroupTopicConfig = kafkaGroupTopicConfigRepository.findByConsumeGroupNameAndTopicName(consumerGroupName, topicName);
            if (null == kafkaGroupTopicConfig) {
                kafkaGroupTopicConfig = new KafkaGroupTopicConfig();
                kafkaGroupTopicConfig.setConsumeGroupName(consumerGroupName);
                kafkaGroupTopicConfig.setTopicName(topicName);
                kafkaGroupTopicConfigRepository.save(kafkaGroupTopicConfig);
            }
        }
    }

    /**
     * Validates the group name and checks that its row exists. It then collects offsets only for
     * this one group and returns one row per consumed topic, plus the total count and the group's
     * clear status.
     */
    @Override
    public CommonResponse getWebView(String consumerGroupName, String topicName) throws BaspWebException {
        if (null == consumerGroupName || "".equals(consumerGroupName)) {
            return CommonResponse.buildWithErrMsg("消费组不能为空.");
        }

        KafkaConsumeGroup kafkaConsumeGroup = kafkaConsumeGroupRepository.findByConsumeGroupName(consumerGroupName);
        if (null == kafkaConsumeGroup) {
            return CommonResponse.buildWithErrMsg("数据库中没有找到对应消费组名称: " + consumerGroupName);
        }

        // Broker metadata for every topic. It also defines which partitions get beginning and end
        // offsets in getAllOffsetInfos.
        Map<String, List<PartitionInfo>> topicAndPartitions = getAllTopicPartitions();

        // Matching is by substring. For example, topicName "log" keeps both "app.log" and
        // "syslog".
        if (null != topicName && !"".equals(topicName)) {
            Iterator<Map.Entry<String, List<PartitionInfo>>> it = topicAndPartitions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<PartitionInfo>> en = it.next();
                String topic = en.getKey();
                if (!topic.contains(topicName)) {
                    it.remove();
                }
            }
        }

        Map<String, Set<String>> consumerGroupAndTopicsMap = new HashMap<>();

        // Throws BaspWebException when the group's ZooKeeper offsets node is missing or has no
        // children, so getWebView fails instead of returning an empty list.
        Set<String> topics = getTopicsByConsumerGroup(consumerGroupName);
        consumerGroupAndTopicsMap.put(consumerGroupName, topics);


        Set<String> consumerGroupSet = new HashSet<>();
        consumerGroupSet.add(consumerGroupName);
        // The beginning and end offset lookups cover every topic left in topicAndPartitions, not
        // only the topics this group consumes.
        List<ConsumerOffset> consumerOffsetList = getAllOffsetInfos(topicAndPartitions, consumerGroupSet, consumerGroupAndTopicsMap);
        List<KafkaGroupTopicConfig> kafkaGroupTopicConfigList = kafkaGroupTopicConfigRepository.findAll();
        List<Map<String, Object>> result = new LinkedList<>();
        // The topics come from ZooKeeper, not from the filtered map, so the same substring filter
        // is applied again here.
        for (String topic : topics) {
            if (null != topicName && !"".equals(topicName)) {
                if (!topic.contains(topicName)) {
                    continue;
                }
            }
            List<ConsumerOffset> consumerOffsetsConsumerGroupTopic = getConsumerOffsetByParams(consumerGroupName, topic, consumerOffsetList);
            Map<String, Object> consumerGroupTopicDisplayData = getDisplayData(consumerGroupName, topic, consumerOffsetsConsumerGroupTopic, kafkaGroupTopicConfigList);
            result.add(consumerGroupTopicDisplayData);
        }
        // Sorts rows by rate in descending order after stripping the trailing "%". For example,
        // "12.5%" becomes 12.5 and sorts before "3%". Grouping is disabled in getDisplayData, so
        // the number carries no thousands separators.
        result.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String aStr = o1.get("unconsumeRate").toString();
                String bStr = o2.get("unconsumeRate").toString();
                double a = Double.parseDouble(aStr.substring(0, aStr.length() - 1));
                double b = Double.parseDouble(bStr.substring(0, bStr.length() - 1));
                if (a > b) {
                    return -1;
                } else if (a < b) {
                    return 1;
                }
                return 0;
            }
        });
        CommonResponse commonResponse = CommonResponse.buildWithMap();
        commonResponse.setRespCode(CommonResponse.SUCCESS);
        commonResponse.addFieldWithMap("total", result.size());
        commonResponse.addFieldWithMap("data", result);
        commonResponse.addFieldWithMap("status", kafkaConsumeGroup.getClearStatus());
        return commonResponse;
    }

    /**
     * 获取展示数据
     */
    private Map<String, Object> getDisplayData(
            String consumerGroup, String topic,
            List<ConsumerOffset> consumerOffsetsConsumerGroupTopic,
            List<KafkaGroupTopicConfig> kafkaGroupTopicConfigList) {

        // Sums the backlog over all partitions. With beginning 100 and end 500, a committed offset
        // of 300 gives unconsumed 200 of 400. An offset of -1 (no ZooKeeper record) is treated as
        // the beginning, giving 400. Any other offset below the beginning, such as 50, is treated
        // as the end, giving 0.
        long unconsumeSize = 0L;
        long totalRecordsCount = 0L;
        double unconsumeRate = 0;

        for (ConsumerOffset consumerOffset : consumerOffsetsConsumerGroupTopic) {
            long offset = consumerOffset.getConsumeOffset();
            if (offset < consumerOffset.getBeginningOffset()) {
                if (offset == -1) {
                    offset = consumerOffset.getBeginningOffset();
                } else {
                    offset = consumerOffset.getLargestOffset();
                }
            }
            unconsumeSize += consumerOffset.getLargestOffset() - offset;
            totalRecordsCount += consumerOffset.getLargestOffset() - consumerOffset.getBeginningOffset();
        }

        // When every partition is empty, or there are no partitions, the rate stays 0 and the
        // division is avoided.
        if (totalRecordsCount != 0) {
            unconsumeRate = unconsumeSize * 1.0 / totalRecordsCount;
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("consumerGroup", consumerGroup);
        resultMap.put("topic", topic);
        resultMap.put("unconsumeSize", unconsumeSize);
        resultMap.put("totalRecordsCount", totalRecordsCount);
        // Renders the percentage with at most four fraction digits. A rate of 0.5 becomes "50%",
        // and 0.123456 becomes "12.3456%".
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(4);
        numberFormat.setGroupingUsed(false);
        String unConsumeRateStr = numberFormat.format(unconsumeRate * 100);
        resultMap.put("unconsumeRate", unConsumeRateStr + "%");

        // "special" is 1 only when a config row matches both the group and the topic exactly.
        // Otherwise the check below sets it to 0.
        for (KafkaGroupTopicConfig kafkaGroupTopicConfig : kafkaGroupTopicConfigList) {
            if (kafkaGroupTopicConfig.getConsumeGroupName().equals(consumerGroup)) {
                if (kafkaGroupTopicConfig.getTopicName().equals(topic)) {
                    resultMap.put("special", 1);
                    break;
                }
            }
        }

        if (resultMap.get("special") == null) {
            resultMap.put("special", 0);
        }
        return resultMap;
    }

    public synchronized Map<String, List<PartitionInfo>> getAllTopicPartitions() {
        // consumer is null until afterPropertiesSet has run. KafkaConsumer is not thread-safe, and
        // this instance is shared by all callers of this bean, so its users are synchronized.
        return consumer.listTopics();
    }

    /**
     * Each child of the group's ZooKeeper offsets node is taken as a topic name. Both exception
     * paths stop the caller.
     */
    public Set<String> getTopicsByConsumerGroup(String consumerGroup) throws BaspWebException {
        Set<String> topics = new HashSet<>();
        // createZkClient is called once per ZooKeeper access, so a client that disconnects between
        // calls is rebuilt before the next one.
        if (createZkClient().zkClient().exists("/consumers/" + consumerGroup + "/offsets")) {
            List<String> children = createZkClient().zkClient().getChildren("/consumers/" + consumerGroup + "/offsets");
            if (children == null || children.size() == 0) {
                logger.warn(new StringBuilder().append("Zk上不存在/consumers/").append(consumerGroup).append(
                        "/offsets").append(" 该节点的子节点").toString());
                throw new BaspWebException(consumerGroup + "没有消费任何topic");
            }
            Iterator<String> it = children.iterator();
            while (it.hasNext()) {
                String topic = it.next();
                topics.add(topic);
            }
            if (!CollectionUtils.isEmpty(topics) && (ES_GROUP.equals(consumerGroup)
                    || HIVE_GROUP.equals(consumerGroup))) {
                //es和hive只保留日志名在日志配置表中存在的topic
                String storeType = null;
                // ES keeps topics that have an SE log-store entry, and Hive keeps those with a DW
                // entry.
                if (ES_GROUP.equals(consumerGroup)) {
                    storeType = "SE";
                } else if (HIVE_GROUP.equals(consumerGroup)) {
                    storeType = "DW";
                }
                Iterator<String> topicIterator = topics.iterator();
                while (topicIterator.hasNext()) {
                    String topic = topicIterator.next();
                    // The log name is the text after the first dot: "app.access" gives "access". A
                    // topic without a dot gives indexOf -1 plus 1, which is 0, so the whole name
                    // is used.
                    String logName = topic.substring(topic.indexOf(".") + 1);
                    //根据logName （SE,DW）查询日志配置表
                    List<DestLogStore> destLogStoreList = destlogStoreRepository.findByLogNameAndStoreType(logName, storeType);
                    if (CollectionUtils.isEmpty(destLogStoreList)) {
                        //如果日志名在配置表中不存在,删除
                        topicIterator.remove();
                    }
                }
            }
        } else {
            logger.warn("Zk node={} does not exist", "/consumers/" + consumerGroup + "/offsets");
            throw new BaspWebException("服务没有接入数据，没有积压信息");
        }
        return topics;
    }

    /**
     * 根据参数得到符合条件的ConsumerOffset
     */
    private List<ConsumerOffset> getConsumerOffsetByParams(String consumerGroup, String topic, List<ConsumerOffset> consumerOffsetList) {
        // Linear scan of the full list. getWebView calls it once per topic, so the cost grows with
        // topics times partitions.
        List<ConsumerOffset> result = new LinkedList<>();
        consumerOffsetList.forEach(consumerOffset -> {
            if (consumerGroup.equals(consumerOffset.getConsumerGroup()) && topic.equals(consumerOffset.getTopic())) {
                result.add(consumerOffset);
            }
        });
        return result;
    }

    /**
     * 获取topic的分区列表的消费进度信息
     *
     * @throws BaspWebException
     */
    @Override
    public List<ConsumerOffset> getAllOffsetInfos(Map<String, List<PartitionInfo>> topicAndPartitions, Set<String> consumerGroups, Map<String, Set<String>> consumerGroupAndTopicsMap) throws BaspWebException {

        // Both maps are requested for exactly the partitions in topicAndPartitions. That is why
        // the unboxing gets below always find a value for partitions taken from the same map.
        Map<TopicPartition, Long> logSizeOffsetMap = getLogEndOffset(topicAndPartitions);
        Map<TopicPartition, Long> beginningOffsetsMap = getLogBeginningOffsets(topicAndPartitions);

        List<ConsumerOffset> result = new LinkedList<>();
        for (String consumerGroup : consumerGroups) {
            // consumerGroupAndTopicsMap must hold an entry for every group in consumerGroups, or
            // this loop fails on a null set.
            Set<String> topicsForConsumerGroup = consumerGroupAndTopicsMap.get(consumerGroup);
            for (String topic : topicsForConsumerGroup) {
                // A topic known to ZooKeeper but absent from broker metadata, or removed by the
                // caller's filter, is skipped with a warning.
                List<PartitionInfo> partitionInfoList = topicAndPartitions.get(topic);
                if (null == partitionInfoList) {
                    logger.warn("There is no current topic={} in kafka", topic);
                    continue;
                }
                // An empty partition list is only logged. The loop below then adds nothing for
                // that topic.
                if (partitionInfoList.size() == 0) {
                    logger.warn("No partitions exist for the current topic={}", topic);
                }
                for (PartitionInfo partitionInfo : partitionInfoList) {
                    int partitionId = partitionInfo.partition();
                    // Committed offset read from ZooKeeper, or -1 when the partition has no
                    // record. getDisplayData handles the -1 case.
                    long offset = getOffset(consumerGroup, topic, partitionId);
                    ConsumerOffset consumerOffset = new ConsumerOffset();
                    consumerOffset.setConsumeOffset(offset);
                    consumerOffset.setTopic(topic);
                    consumerOffset.setConsumerGroup(consumerGroup);
                    consumerOffset.setPartition(partitionId);

                    TopicPartition topicPartition = new TopicPartition(topic, partitionId);
                    long logSizeOffset = logSizeOffsetMap.get(topicPartition);
                    consumerOffset.setLargestOffset(logSizeOffset);

                    long beginningOffset = beginningOffsetsMap.get(topicPartition);
                    consumerOffset.setBeginningOffset(beginningOffset);

                    result.add(consumerOffset);
                }
            }
        }

        return result;
    }

    /**
     * 获取消息结束位置
     */
    private synchronized Map<TopicPartition, Long> getLogEndOffset(Map<String, List<PartitionInfo>> topicAndPartitions) {
        List<TopicPartition> list = getTopicPartitionList(topicAndPartitions);
        return consumer.endOffsets(list);
    }

    /**
     * 获取消息起始位置
     */
    private synchronized Map<TopicPartition, Long> getLogBeginningOffsets(Map<String, List<PartitionInfo>> topicAndPartitions) {
        List<TopicPartition> list = getTopicPartitionList(topicAndPartitions);
        return consumer.beginningOffsets(list);
    }

    /**
     * Flattens the map into one TopicPartition per listed partition, across all topics.
     */
    private List<TopicPartition> getTopicPartitionList(Map<String, List<PartitionInfo>> topicAndPartitions) {
        Iterator<Map.Entry<String, List<PartitionInfo>>> it = topicAndPartitions.entrySet().iterator();
        List<TopicPartition> list = new LinkedList<>();
        while (it.hasNext()) {
            Map.Entry<String, List<PartitionInfo>> en = it.next();
            String topic = en.getKey();
            List<PartitionInfo> partitionInfoList = en.getValue();
            for (PartitionInfo partitionInfo : partitionInfoList) {
                TopicPartition topicPartition = new TopicPartition(topic, partitionInfo.partition());
                list.add(topicPartition);
            }
        }
        return list;
    }

    /**
     * 获取指定partition的消费进度信息,zk上没有记录时返回-1
     *
     * @throws BaspWebException
     */
    public long getOffset(String consumerGroup, String topic, int partitionId) throws BaspWebException {
        // Passing true makes readData return null for a missing node instead of throwing. Present
        // data must be a decimal long, or Long.parseLong throws NumberFormatException.
        String data = createZkClient().zkClient().readData("/consumers/" + consumerGroup + "/offsets/" + topic + "/" + partitionId, true);
        if (null == data) {
            logger.warn("There are no records for the current partition={},topic={},consumerGroup={} on zk", partitionId, topic, consumerGroup);
            return -1;
        }
        return Long.parseLong(data);
    }


    /**
     * Orders ConsumerOffset entries by consumer group, then topic, then partition number, all
     * ascending.
     */
    private Comparator<ConsumerOffset> comparator() {
        return new Comparator<ConsumerOffset>() {
            @Override
            public int compare(ConsumerOffset o1, ConsumerOffset o2) {
                if (o1.getConsumerGroup().compareTo(o2.getConsumerGroup()) == 0) {
                    if (o1.getTopic().compareTo(o2.getTopic()) == 0) {
                        if (o1.getPartition() == o2.getPartition()) {
                            return 0;
                        } else if (o1.getPartition() > o2.getPartition()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        if (o1.getTopic().compareTo(o2.getTopic()) > 0) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                } else {
                    if (o1.getConsumerGroup().compareTo(o2.getConsumerGroup()) > 0) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        };
    }


    /**
     * Synchronized so concurrent callers share one client; it is rebuilt only when absent or
     * disconnected, and a disconnected one is closed first. Arguments: 60000 ms session timeout,
     * 10000 ms connection timeout, ZooKeeper security off. Any failure surfaces as BaspWebException.
     */
    private synchronized ZkUtils createZkClient() throws BaspWebException {
        try {
            if (null == zkUtils || !zkUtils.zkConnection().getZookeeperState().isConnected()) {
                if (null != zkUtils) {
                    zkUtils.close();
                }
                zkUtils = ZkUtils.apply(zookeeperString, 60000, 10000, false);
            }
        } catch (Exception e) {
            logger.warn("create zk client failed...", e);
            throw new BaspWebException("创建zk客户端连接失败");
        }
        return zkUtils;
    }

    /**
     * A ZooKeeper failure here is only logged, so startup continues and createZkClient retries on
     * first use. The Kafka consumer is created unconditionally, and the configured groups missing
     * from the repository are saved in one batch.
     */
    public void afterPropertiesSet() throws Exception {
        try {
            createZkClient();
        } catch (Exception e) {
            logger.warn("AfterPropertiesSet create zk client failed...", e);
        }

        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaString);
        properties.put("group.id", NOAH_WEB_GROUP_ID);
        properties.put("enable.auto.commit", "false");
        properties.put("session.timeout.ms", "30000");
        properties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        properties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        if (kerberos == 1) {
            properties.put("sasl.kerberos.service.name", "kafka");
            properties.put("sasl.mechanism", "GSSAPI");
            properties.put("security.protocol", "SASL_PLAINTEXT");
        }
        consumer = new KafkaConsumer<String, String>(properties);
        // Names are not trimmed, so spaces around commas become part of a name. An empty property
        // yields one empty-string group name.
        String[] consumerGroupArr = consumerGroupStr.split(",");
        List<KafkaConsumeGroup> kafkaConsumeGroupList = new ArrayList<>(consumerGroupArr.length);
        for (String groupName : consumerGroupArr) {
            consumerGroups.add(groupName);
            KafkaConsumeGroup kafkaConsumeGroup = kafkaConsumeGroupRepository.findByConsumeGroupName(groupName);
            if (null == kafkaConsumeGroup) {
                kafkaConsumeGroup = new KafkaConsumeGroup();
                kafkaConsumeGroup.setConsumeGroupName(groupName);
                kafkaConsumeGroupList.add(kafkaConsumeGroup);
            }
        }
        // The save is skipped when every configured group already has a row.
        if (kafkaConsumeGroupList.size() > 0) {
            kafkaConsumeGroupRepository.save(kafkaConsumeGroupList);
        }
    }

    /**
     * The null checks cover the case where afterPropertiesSet never ran or failed before creating
     * the consumer.
     */
    public void destroy() throws Exception {
        if (null != zkUtils) {
            zkUtils.close();
        }
        if (null != consumer) {
            consumer.close();
        }
    }

}
