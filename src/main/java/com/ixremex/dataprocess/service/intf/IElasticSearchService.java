/*
 * Reads and changes Elasticsearch cluster settings: the node count, and settings for each index
 * template, which are listed in pages.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.service.request.ElasticSearchSetting;

import org.springframework.data.domain.Page;

public interface IElasticSearchService {

    /**
     * 未设置时为集群当前的节点数.
     */
    int getElasticSearchNodeNums();

    /**
     * 并把集群的 discovery.zen.minimum_master_nodes 设为其过半数.
     */
    int modifyElasticSearchNodeNums(int nodeNums) throws BaseException;

    /**
     * page 从 0 开始; searchKey 为模板名称的子串, 为空时列出全部.
     */
    Page<ElasticSearchSetting> listElasticSearchTemplate(String searchKey, int page, int pageSize) throws BaseException;

    /**
     * Finds the template by the name that listElasticSearchTemplate shows and returns its settings
     * after the change.
     */
    ElasticSearchSetting modifyElasticSearchSetting(String templateName, ElasticSearchSetting setting) throws BaseException;
}
