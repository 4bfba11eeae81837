package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyRequest;
import com.ixremex.dataprocess.service.vo.PolicyUsedVO;
import com.ixremex.dataprocess.service.vo.PolicyVO;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IPolicyService {

    Page<PolicyVO> listPoliciesByMultiConditions(int page, int size, String searchKey, Integer pickType,
            String labelId, String order, String orderColumn);

    List<Policy> ListPoliciesByConditions(String policyName, Integer pickType);

    String createPolicy(CreateOrModifyPolicyRequest request) throws BaseException;

    PolicyVO getPolicyById(String id);

    PolicyVO modifyPolicy(String id, CreateOrModifyPolicyRequest request) throws BaseException;

    /**
     * 只改匹配方式; 策略不存在时为 145001.
     */
    void modifyPolicy(String id, int matchType) throws BaseException;

    Map<String, Integer> batchDelPolicies(List<String> ids);

    /**
     * 绑定策略的数据源 (objType 为其类型 0-5, 名称为 ip) 与采集器 (objType 6, 其名称), 类型为 objType (为空时不限),
     * 名称含 searchKey (不分大小写).
     */
    Page<PolicyUsedVO> listPolicyUsedByConditions(Pageable pageable, String policyId, String objType,
            String searchKey);

    /**
     * The policy (not a private one) of that name; null when there is none.
     */
    Policy getPolicyByName(String name);

    /**
     * The named policies: id to name.
     */
    Map<String, String> ListPolicyIdNameMapping();

    /**
     * Writes the data sources' policies into the template (a DATAPROCESS_* sheet): policyIdMap holds for each
     * data source id its row's key cells followed by its policy's id. A private policy takes one row per detail
     * (name blank, then encode, group rule, log type, parse, filter and enrich rule by name), another its name.
     */
    byte[] exportPolicy(XSSFWorkbook template, Map<String, List<String>> policyIdMap) throws IOException;
}
