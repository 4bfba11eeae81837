package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.DataField;
import com.ixremex.dataprocess.model.DataValueMapping;
import com.ixremex.dataprocess.model.ValueMappingDetail;
import com.ixremex.dataprocess.service.request.DataFieldRequest;
import com.ixremex.dataprocess.service.request.DataFieldStats;
import com.ixremex.dataprocess.service.request.KVMapDetail;
import com.ixremex.dataprocess.service.request.KVMapRequest;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

/**
 * 数据字段与值映射表. ids 为 null 时导出全部; page 从 0 开始.
 */
public interface IDataManageService {

    /**
     * zip, 每个值映射表一个 xlsx (DATAMANAGER_MAPPING 模板); 没有值映射表时为 null.
     */
    byte[] exportValueMapping(List<String> kvids) throws Exception;

    /**
     * data 为一个 xlsx 或装有 xlsx 的 zip. check 时返回发现的问题 (BaseException), 否则返回导入的 KVMapRequest.
     */
    List importValueMapping(byte[] data, boolean check) throws Exception;

    /**
     * data 为 DATAMANAGER_FIELD 模板的 xlsx. check 时返回发现的问题 (BaseException), 否则返回导入的 DataFieldRequest.
     */
    List importDataField(byte[] data, boolean check) throws Exception;

    byte[] exportDataField(List<String> fieldIds) throws Exception;

    /**
     * service_config.yaml 中 fieldType.&lt;type&gt; 的各项, 如 FIELD 字段类型, TIME 时间模板.
     */
    List<Map<String, String>> getFieldTypes(String type) throws Exception;

    /**
     * 把新的时间模板加入 service_config.yaml 的 fieldType.TIME.
     */
    void updateFieldType(List<String> addTimes) throws Exception;

    int deleteDataValueMapping(List<String> kvids);

    List<DataValueMapping> quickSearchValueMapping(String kvname) throws BaseException;

    Page<KVMapRequest> findDataValueMappings(String kvname, String orderColumn, String order, int page,
            int pageSize) throws BaseException;

    KVMapRequest updateDataValueMapping(String kvid, KVMapRequest kvmap) throws BaseException;

    KVMapRequest createDataValueMapping(KVMapRequest kvmap) throws BaseException;

    /**
     * type 为 key 或 value 时 name 只匹配键或值, 否则二者之一.
     */
    List<KVMapDetail> findDataValueMappingsById(String kvid, String type, String name);

    /**
     * kvInfos 为逗号分隔的键, 为空时返回全部.
     */
    List<ValueMappingDetail> findDataByKvIdAndKinfos(String kvid, String kvInfos);

    KVMapRequest updateKvDef(KVMapRequest kvmap) throws BaseException;

    int deleteDataField(List<String> fieldIds);

    Page<DataField> quickSearchDataFields(String fieldName, String logId, String type) throws BaseException;

    Page<DataFieldRequest> findDataFields(String searchKey, String orderColumn, String order, int page,
            int pageSize) throws BaseException;

    DataFieldRequest updateDataField(DataFieldRequest field, String fieldId) throws BaseException;

    DataFieldRequest createDataField(DataFieldRequest field);

    DataFieldStats getDataFieldCount();
}
