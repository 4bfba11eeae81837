/*
 * Contract for reading and changing stored key/value parameters. Each operation returns
 * ParamConfVO views rather than model entities, and each may fail with BaseException.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.service.request.ParamConfRequest;
import com.ixremex.dataprocess.service.vo.ParamConfVO;

import java.util.List;

public interface IParamConfService {

    /**
     * 按 id 修改.
     */
    ParamConfVO updateParamConf(ParamConfRequest request) throws BaseException;

    /**
     * 按 paramKey 修改, 没有该参数时新增.
     */
    ParamConfVO updateParamConfByParamKey(ParamConfRequest request) throws BaseException;

    /**
     * Lists every stored parameter.
     */
    List<ParamConfVO> queryList() throws BaseException;
}
