/*
 * Manages two Elasticsearch cluster concerns: the node count and the shard/replica settings of
 * index templates. A stored node count wins over the live cluster-health figure. Changing the
 * count first pushes a majority quorum to the cluster, then persists it. Templates are listed from
 * one `_template` response, filtered by name, sorted and paged in memory. Every remote call goes
 * through `EsRest.call`, and a null reply is treated as failure.
 */
package com.ixremex.dataprocess.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.SystemConfig;
import com.ixremex.collector.repository.SystemConfigRepository;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.ServerException;
import com.ixremex.dataprocess.service.intf.IElasticSearchService;
import com.ixremex.dataprocess.service.request.ElasticSearchSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * 节点数存于 system_config; 索引模板经 Elasticsearch 的 _template 接口读写.
 */
@Service
public class ElasticSearchServiceImpl implements IElasticSearchService {

    private static final String NODE_NUMS = "es_cluster_node_nums";

    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Override
    public int getElasticSearchNodeNums() {
        // A stored value takes precedence over asking the cluster. A non-numeric stored value
        // makes `parseInt` throw `NumberFormatException`.
        SystemConfig conf = systemConfigRepository.findOne(NODE_NUMS);
        if (conf != null) {
            return Integer.parseInt(conf.getValue());
        }
        JSONObject health = (JSONObject) EsRest.call("GET", "/_cluster/health", null);
        // When the health call yields null, the count is reported as 0.
        return health == null ? 0 : health.getIntValue("number_of_nodes");
    }

    @Override
    public int modifyElasticSearchNodeNums(int nodeNums) throws BaseException {
        if (nodeNums < 1) {
            throw new ParameterInvalidException(140003);
        }
        // This is a majority quorum computed with integer division: 1 node gives 1, 3 give 2 and 4
        // give 3.
        String body = "{\"persistent\":{\"discovery.zen.minimum_master_nodes\":" + (nodeNums / 2 + 1) + "}}";
        // The cluster is updated before the count is saved, so a failed PUT leaves the stored
        // value unchanged.
        if (EsRest.call("PUT", "/_cluster/settings", body) == null) {
            throw new ServerException(101);
        }
        systemConfigRepository.save(new SystemConfig(NODE_NUMS, String.valueOf(nodeNums)));
        return nodeNums;
    }

    @Override
    public Page<ElasticSearchSetting> listElasticSearchTemplate(String searchKey, int page, int pageSize)
            throws BaseException {
        // `page` is zero-based and `pageSize` must be at least 1.
        if (page < 0 || pageSize < 1) {
            throw new ParameterInvalidException(140001);
        }
        JSONObject templates = (JSONObject) EsRest.call("GET", "/_template", null);
        if (templates == null) {
            throw new ServerException(101);
        }
        List<ElasticSearchSetting> all = new ArrayList<>();
        // The `TreeSet` sorts names so pages stay stable across calls. The filter is a
        // case-sensitive substring match, and a null or empty `searchKey` keeps every template.
        for (String name : new TreeSet<>(templates.keySet())) {
            if (StringUtils.isEmpty(searchKey) || name.contains(searchKey)) {
                all.add(toSetting(name, templates.getJSONObject(name)));
            }
        }
        // The bounds are clamped to the list size. With 12 matches and a size of 5, page 2 gives
        // indexes 10 to 12, which is 2 items; page 5 gives an empty sublist but still reports 12
        // in total.
        int from = Math.min(page * pageSize, all.size());
        return new PageImpl<>(all.subList(from, Math.min(from + pageSize, all.size())), new PageRequest(page, pageSize),
                all.size());
    }

    /**
     * The template is read, its index.number_of_shards and index.number_of_replicas replaced, and put back whole.
     */
    @Override
    public ElasticSearchSetting modifyElasticSearchSetting(String templateName, ElasticSearchSetting setting)
            throws BaseException {
        JSONObject found = (JSONObject) EsRest.call("GET", "/_template/" + templateName, null);
        // The GET response is keyed by template name. If either the response or that key is
        // missing, the result is not-found.
        JSONObject template = found == null ? null : found.getJSONObject(templateName);
        if (template == null) {
            throw new ObjectNotFoundException(110000);
        }
        JSONObject index = index(template);
        // The counts are written as strings; `toSetting` reads them back through `getInteger`. The
        // rest of the template is sent back as it was read.
        index.put("number_of_shards", String.valueOf(setting.getNumberOfShards()));
        index.put("number_of_replicas", String.valueOf(setting.getNumberOfReplicas()));
        if (EsRest.call("PUT", "/_template/" + templateName, template.toJSONString()) == null) {
            throw new ServerException(101);
        }
        return toSetting(templateName, template);
    }

    /**
     * Creates `settings` and `settings.index` when they are absent, which mutates the template.
     * The object returned is the one that later gets serialized, so writes to it reach the PUT
     * body.
     */
    private static JSONObject index(JSONObject template) {
        template.putIfAbsent("settings", new JSONObject());
        template.getJSONObject("settings").putIfAbsent("index", new JSONObject());
        return template.getJSONObject("settings").getJSONObject("index");
    }

    private static ElasticSearchSetting toSetting(String name, JSONObject template) {
        ElasticSearchSetting setting = new ElasticSearchSetting();
        setting.setTemplateName(name);
        // `getInteger` converts string values, and an absent key gives null.
        setting.setNumberOfShards(index(template).getInteger("number_of_shards"));
        setting.setNumberOfReplicas(index(template).getInteger("number_of_replicas"));
        return setting;
    }
}
