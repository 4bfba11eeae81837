package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.Collector;
import com.ixremex.collector.service.request.CreateCollectorRequest;
import com.ixremex.collector.service.request.ModifyCollectorRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 采集器. 查询条件 tabType 为类型 (0 日志, 1 流量, 2 其他), nameorip 为名称或 ip 的子串, 为空时不限.
 */
public interface ICollectorService {

    /**
     * 返回新采集器的 id; 采集器以相同 ip 和 sn 再次注册时返回原 id 并置为在线.
     */
    String addCollector(CreateCollectorRequest request);

    /**
     * 没有时为 null.
     */
    Collector findOne(String id);

    Collector modifyCollector(ModifyCollectorRequest request) throws ObjectNotFoundException;

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> deleteCollector(List<String> ids);

    /**
     * method on 启用, off 停用; 结果同 deleteCollector.
     */
    Map<String, Object> updateState(List<String> ids, String method);

    Page<Collector> listCollectorInfos(Pageable pageable, String tabType, String state, String nameorip);

    /**
     * 全部符合条件的采集器, 带未解析日志数.
     */
    List<Collector> getCollectorInfos(String tabType, String enable, String nameorip);

    Page<Collector> getCollectorInfos(Pageable pageable, String tabType, String enable, String nameorip);

    List<Collector> listCollectorByType(int type);

    long getCollectorNum(int type);

    /**
     * 该类型全部采集器的未解析日志数之和.
     */
    long getUnparsedLogNum(int type);
}
