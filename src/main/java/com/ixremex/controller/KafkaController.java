/*
 * Lists Kafka topics page by page and changes a topic's partition settings through IKafkaService.
 * Listing checks the paging parameters and always returns a list response, with an empty list when
 * nothing matches. Altering validates the body, writes an operation event log and closes it with a
 * success or failure log around the service call.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.request.KafkaPartition;
import com.ixremex.response.CommonListResponse;

import java.util.ArrayList;

import javax.validation.Valid;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/basp/api/v1/kafka/topic")
public class KafkaController {
    private static final Logger logger = LoggerFactory.getLogger(KafkaController.class);
    @Autowired
    private IKafkaService kafkaService;

    /**
     * Paging values arrive as strings so that non-numeric input can be rejected with a specific
     * error code rather than a binding failure.
     */
    @GetMapping
    public Object listTopics(@RequestParam(required = false) String searchKey,
                             @RequestParam(required = false, defaultValue = "1") String page,
                             @RequestParam(required = false, defaultValue = "20") String pageSize)
            throws BaseException {

        // isDigits accepts only unsigned digit strings, so "-1", "1.5" or an empty value fail with
        // error 140001. For page "2" and pageSize "20", the service receives index 1 with 20 rows.
        if(NumberUtils.isDigits(page) && NumberUtils.isDigits(pageSize)){
            Page<KafkaPartition> topicPage = kafkaService.listKafkaTopics(searchKey,Integer.parseInt(page)-1,Integer.parseInt(pageSize));
            CommonListResponse resp = new CommonListResponse();
            // A null page or zero total both produce total 0 with an empty list, so the data field
            // is always present in the response.
            if(topicPage != null && topicPage.getTotalElements() != 0){
                resp.setTotal(topicPage.getTotalElements());
                resp.setData(topicPage.getContent());
                logger.info("get success, list size: {}", topicPage.getTotalElements());
            }else{
                resp.setTotal(0);
                resp.setData(new ArrayList<>());
            }
            return resp;
        }else{
            throw new ParameterInvalidException(140001);
        }
    }
    /**
     * The ".+" pattern keeps dots in topic names; without it Spring would treat the part after the
     * last dot as a file extension and truncate the name.
     */
    @PutMapping(value = "/{topicName:.+}", consumes = "application/json")
    public Object alterTopicPartition(@PathVariable String topicName,
                                      @Valid @RequestBody KafkaPartition partition,
                                      BindingResult bindingResult) throws Exception {
        logger.info("alter kafka topic: {} partition: {} start", topicName, partition);
        // Here validation runs before the event log, so an invalid body leaves no event entry.
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        Object obj = null;
        try {
            StringBuilder detail = new StringBuilder();
            detail.append("参数管理").append("-").append("KAFKA参数").append("-").append("修改").append("-").append("topic: "+topicName+" partition: " + partition);
            LogUtils.addEventLog("modify kafka partition", "参数管理", "修改", detail.toString());
            obj = kafkaService.alterKafkaTopicPartition(topicName, partition);
            LogUtils.addSuccessLog();
        } catch (Exception ex) {
            LogUtils.addFailedLog("topic: "+topicName + " alterTopicPartition failed!");
            throw ex;
        }
        logger.info("alter kafka topic: {} partition: {} end", topicName, partition);
        return obj;
    }

}
