/*
 * Keeps references from a name to a log type. A reference can be deleted by name, updated or added
 * one at a time, or the whole set replaced.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.service.request.DestLogThirdRefRequest;

import java.util.List;

public interface IDestLogThirdRefService {

    /**
     * Takes reference names, not ids.
     */
    void delete(List<String> refNames) throws BaseException;

    /**
     * 改引用名所指的日志类型, 没有该引用时新增.
     */
    void update(DestLogThirdRefRequest request) throws BaseException;

    /**
     * 以 requests 替换全部引用.
     */
    void rebuild(List<DestLogThirdRefRequest> requests) throws BaseException;
}
