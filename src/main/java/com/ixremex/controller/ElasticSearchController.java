/*
 * Handles Elasticsearch administration over REST: reading and changing the configured cluster node
 * count, and listing and modifying index template settings, each delegated to
 * IElasticSearchService. Request input is checked here, and malformed values become
 * ParameterInvalidException codes before the service is called. Node-count responses are built as
 * small Jackson object nodes.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.service.intf.IElasticSearchService;
import com.ixremex.dataprocess.service.request.ElasticSearchSetting;
import com.ixremex.response.CommonListResponse;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.JsonPath;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basp/api/v1/es")
public class ElasticSearchController {

    private static final Logger logger = LoggerFactory.getLogger(ElasticSearchController.class);

    @Autowired
    private IElasticSearchService elasticSearchService;

    @GetMapping("/nodenums")
    public Object getNodeNums() {
        // Returns a JSON object whose single field, clusterNodeNums, holds the count from the
        // service.
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("clusterNodeNums", elasticSearchService.getElasticSearchNodeNums());
        return node;
    }

    @PostMapping(value = "/nodenums", consumes = "application/json")
    public Object modifyNodeNums(@RequestBody String data) throws BaseException {
        logger.info("data: {}", data);
        int nodeNums;
        // Any failure while reading $.clusterNodeNums, such as a body that is not JSON, a missing
        // field or a value that does not unbox to int, is reported as parameter error 140003.
        try {
            nodeNums = JsonPath.read(data, "$.clusterNodeNums");
        } catch (Exception e) {
            throw new ParameterInvalidException(140003);
        }
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        // The response carries the value returned by the service's modification call.
        node.put("clusterNodeNums", elasticSearchService.modifyElasticSearchNodeNums(nodeNums));
        return node;
    }

    @GetMapping("/templates")
    public Object listTemplates(
            @RequestParam(required = false) String searchKey,
            @RequestParam(required = false, defaultValue = "1") String page,
            @RequestParam(required = false, defaultValue = "20") String pageSize
    ) throws BaseException {
        // isDigits accepts only non-empty strings made of digits, so signs, blanks and letters
        // fail with code 140001 before any parsing.
        if (!NumberUtils.isDigits(page) || !NumberUtils.isDigits(pageSize)) {
            throw new ParameterInvalidException(140001);
        }
        // The API page is 1-based, while the service takes a 0-based index: page 1 with pageSize
        // 20 asks for index 0 with size 20.
        Page<ElasticSearchSetting> list = elasticSearchService.listElasticSearchTemplate(
                searchKey, Integer.parseInt(page) - 1, Integer.parseInt(pageSize));
        CommonListResponse resp = new CommonListResponse();
        // A null page or a zero total yields an empty list with total 0, so data is never null in
        // the response.
        if (list == null || list.getTotalElements() == 0) {
            resp.setTotal(0);
            resp.setData(new ArrayList<>());
            return resp;
        }
        resp.setTotal(list.getTotalElements());
        resp.setData(list.getContent());
        logger.info("get success, list size: {}", list.getTotalElements());
        return resp;
    }

    /**
     * The :.+ pattern keeps dots in the template name, which Spring would otherwise treat as a
     * file extension and strip.
     */
    @PutMapping(value = "/templates/{templateName:.+}", consumes = "application/json")
    public Object modifyTemplate(
            @PathVariable String templateName,
            @Valid @RequestBody ElasticSearchSetting setting,
            BindingResult bindingResult
    ) throws Exception {
        logger.info("modify elasticsearch template, name: {}, setting: {}", templateName, setting);
        // Bean validation errors on the setting are thrown before the service is reached, and the
        // service's result becomes the response body.
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        return elasticSearchService.modifyElasticSearchSetting(templateName, setting);
    }
}
