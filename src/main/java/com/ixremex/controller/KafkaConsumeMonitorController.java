/*
 * Exposes endpoints that let a consumer group's Kafka backlog be viewed, cleared and reconfigured.
 * Each handler passes its request parameters straight to ZkKafkaService and holds no state of its
 * own.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.BaspWebException;
import com.ixremex.response.CommonResponse;
import com.ixremex.service.kafka.ZkKafkaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/basp/api/v1/kafka/consume")
public class KafkaConsumeMonitorController {

    @Autowired
    private ZkKafkaService zkKafkaService;

    /**
     * The topic is optional and is passed on as null when omitted; the service's response is
     * returned unchanged.
     */
    @RequestMapping(path = "/list", method = RequestMethod.GET)
    public CommonResponse getWebViewAllData(@RequestParam String consumerGroup,
                                            @RequestParam(required = false) String topic) throws BaspWebException {

        return zkKafkaService.getWebView(consumerGroup, topic);
    }

    /**
     * Delegates to the service's clear-status change for the group and returns whatever response
     * the service builds.
     */
    @RequestMapping(path = "/clear", method = RequestMethod.POST)
    public CommonResponse clearKafkaBacklog(@RequestParam String consumerGroup) {

        return zkKafkaService.changeClearStatus(consumerGroup);
    }

    /**
     * The service call's result is not used. The endpoint answers with a fixed success response
     * unless the call throws.
     */
    @RequestMapping(path = "/config", method = RequestMethod.POST)
    public CommonResponse specialStatusChange(@RequestParam String consumerGroup,
                                              @RequestParam String topic,
                                              @RequestParam int flag) {

        zkKafkaService.specialStatusChange(consumerGroup, topic, flag);
        return CommonResponse.buildWithSucces();
    }

    /**
     * Although mapped to POST, this only returns the service's status response for the given
     * consumer group.
     */
    @RequestMapping(path = "/clear/status", method = RequestMethod.POST)
    public CommonResponse getConsumerGroupStatus(@RequestParam String consumerGroup) {

        return zkKafkaService.getConsumerGroupStatus(consumerGroup);
    }

}
