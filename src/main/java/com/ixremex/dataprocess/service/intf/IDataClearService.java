package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.service.vo.ClearDataVO;
import com.ixremex.dataprocess.service.vo.DiskLoadVO;
import com.ixremex.dataprocess.service.vo.PageVo;

import java.util.List;
import java.util.Map;

/**
 * 各日志类型 (dest_log_store) 存入 ES (SE) 及 Hive (DW) 的数据的清理; page 从 1 开始.
 */
public interface IDataClearService {

    DiskLoadVO getDataclearDashboardForWeb() throws BaseException;

    /**
     * orderColumn 为 ClearDataVO 的字段, 默认 dataDate; order asc (默认) 或 desc.
     */
    PageVo<ClearDataVO> getClearDataListForWebDefault(String orderColumn, String order, int pageSize, int page)
            throws BaseException;

    /**
     * likeQuery 为日志类型名或数据名的子串; storeType 为 null、exceedHope 小于 0、其余为空时不按其过滤.
     */
    PageVo<ClearDataVO> getClearDataListForWebQuery(String likeQuery, String storeType, int exceedHope, String importance,
            String partitionType, String orderColumn, String order, int pageSize, int page) throws BaseException;

    /**
     * logTypeName、storeType 为空时不限; 没有相符的日志类型时失败.
     */
    void updateMinSaveDays(String logTypeName, String storeType, int minSaveDays) throws BaseException;

    /**
     * 有一份不在当前列表中或在最小保留天数内时一份也不删.
     */
    void deleteClearDataVoForWeb(List<ClearDataVO> list) throws BaseException;

    /**
     * 与 Dashboard 相同的数据.
     */
    Map<String, Object> getDataClearInfoForSoc() throws BaseException;
}
