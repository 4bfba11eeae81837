package com.ixremex.dataprocess.service.intf;

import java.util.List;
import java.util.Map;

/**
 * 外部数据同步: type 为值映射表 kvmap."type", 每条数据为 列名 -> 值, 以表的首列 (主键) 区分.
 */
public interface SynExternalDataService {

    void synAddDataJson(String type, List<Map<String, Object>> data) throws Exception;

    void synUpdateDataJson(String type, List<Map<String, Object>> data) throws Exception;

    void synDeleteDataJson(String type, List<Map<String, Object>> data) throws Exception;

    /**
     * 下发字典刷新指令.
     */
    void sendRefreshCmd(String type) throws Exception;
}
