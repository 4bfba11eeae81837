package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.EnrichFunction;
import com.ixremex.dataprocess.service.request.EnrichFuncRequest;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * 动态富化函数. 导入导出的 xml 为 &lt;enrichfunctions&gt;&lt;enrichfunction&gt;&lt;funcName&gt;..&lt;/funcName&gt;&lt;funcAlias&gt;
 * &lt;description&gt;&lt;content&gt;&lt;/enrichfunction&gt;&lt;/enrichfunctions&gt; (template/enrichfunction_template.xml).
 */
public interface IEnrichFuncService {

    /**
     * 以 input 为参数执行函数, 返回其返回值 (null 或 undefined 时为 null); 内容不是函数或执行出错为 140155.
     */
    String verifyEnrichFunc(EnrichFuncRequest request) throws BaseException;

    /**
     * 返回删除的个数; 不存在的 id 不计.
     */
    int deleteEnrichFunc(List<String> funcIds);

    /**
     * 名称或别名已有时抛出违反唯一约束 (enrich_func_name_idx, enrich_func_alias_idx) 的异常.
     */
    EnrichFuncRequest createEnrichFunc(EnrichFuncRequest request);

    /**
     * 不存在为 110000; 名称已有为 140153, 别名已有为 140154.
     */
    EnrichFuncRequest modifyEnrichFunc(String funcId, EnrichFuncRequest request) throws BaseException;

    /**
     * page 从 0 开始; 按 id 与搜索词 (名称或别名含它, 不分大小写) 过滤, 为空时不限; 排序列缺省为 funcName.
     */
    Page<EnrichFuncRequest> findEnrichFunc(String funcId, String searchKey, String orderColumn, String order,
            int page, int pageSize) throws BaseException;

    /**
     * ids 为 null 时为全部函数.
     */
    List<EnrichFunction> exportEnrichFuncList(List<String> ids);

    /**
     * fileName.xml 的 zip; 没有函数时为 null.
     */
    byte[] exportEnrichFunc(List<EnrichFunction> list, String fileName) throws Exception;

    /**
     * 导入 xml 或含 xml 的 zip. check 时只返回问题: ParameterInvalidException (内容有误, 文件读不出为 122008) 与
     * ConflictException (名称或别名已有); 否则保存没有问题的函数并返回它们.
     */
    @SuppressWarnings("rawtypes")
    List importEnrichFunction(byte[] data, boolean check) throws BaseException;
}
