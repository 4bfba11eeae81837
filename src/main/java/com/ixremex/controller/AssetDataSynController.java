/*
 * Exposes REST endpoints that add, update and delete batches of asset records, passing them to
 * SocAssetService and wrapping the outcome in a CommonResponse. The add and update handlers first
 * run checkParams, which rejects empty or oversized batches and clears over-long names in place,
 * and then pick a service call from the request flag. Delete skips that check and removes assets
 * by the IP of each item. Each handler logs the elapsed time and turns service exceptions into an
 * error response.
 */
package com.ixremex.controller;

import com.ixremex.collector.model.SocAsset;
import com.ixremex.collector.service.intf.SocAssetService;
import com.ixremex.common.exception.BaseException;
import com.ixremex.request.AssetRequest;
import com.ixremex.response.CommonResponse;

import java.util.LinkedList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basp/api/v1/asset")
public class AssetDataSynController {

    @Autowired
    private SocAssetService socAssetService;

    private static final Logger log = LoggerFactory.getLogger(AssetDataSynController.class);

    /**
     * @param commonRequest 新增
     */
    @RequestMapping(method = RequestMethod.POST, value = "/add")
    @ResponseBody
    public CommonResponse assetDataSyn(@RequestBody AssetRequest<List<SocAsset>> commonRequest) {
        List<SocAsset> socAssets = commonRequest.getData();
        boolean addAndUpdate = commonRequest.isFlag();
        log.info("Receive add data from soc data.len={},addAndUpdate={}", socAssets.size(), addAndUpdate);
        // checkParams may set names to null on these same objects, so the service receives the
        // cleaned list.
        CommonResponse response = checkParams(socAssets);
        if (response.getRespCode() == CommonResponse.FAILED) {
            return response;
        }
        long start = System.currentTimeMillis();
        try {
            // When the flag is true the batch goes to the conflict-IP add-and-update call;
            // otherwise it goes to a plain batch insert.
            if (addAndUpdate) {
                socAssetService.addAndUpdateConflictIpBatch(socAssets);
            } else {
                socAssetService.addBatchSocAsset(socAssets);
            }
        } catch (Exception e) {
            if (e instanceof DataIntegrityViolationException) {
                log.warn("Save asset data failed", e);
                // The database message is returned only when the chain is exactly
                // DataIntegrityViolationException, then Hibernate ConstraintViolationException,
                // then PSQLException; any other exception falls through to the generic error
                // below.
                Throwable cause = e.getCause();
                if (cause instanceof ConstraintViolationException) {
                    ConstraintViolationException constraintViolationException = (ConstraintViolationException) cause;
                    if (null != constraintViolationException) {
                        Throwable t = constraintViolationException.getCause();
                        if (t instanceof PSQLException) {
                            PSQLException psqlException = (PSQLException) t;
                            return CommonResponse.buildWithErrMsg(psqlException.getMessage());
                        }
                    }
                }

            }
            log.error("Save data  failed", e);
            return CommonResponse.buildWithErrMsg("服务异常");
        }
        long end = System.currentTimeMillis();
        log.info("Add scoAsset took  time={}ms", end - start);
        return CommonResponse.buildWithSucces();
    }

    /**
     * @param commonRequest 主要是更新
     */
    @RequestMapping(method = RequestMethod.POST, value = "/update")
    @ResponseBody
    public CommonResponse updateAssetData(@RequestBody AssetRequest<List<SocAsset>> commonRequest) {
        List<SocAsset> socAssets = commonRequest.getData();
        boolean updateOrAdd = commonRequest.isFlag();
        log.info("Receive update data from soc data.len={},updateOrAdd={}", socAssets.size(), updateOrAdd);
        CommonResponse response = checkParams(socAssets);
        if (response.getRespCode() == CommonResponse.FAILED) {
            return response;
        }

        long start = System.currentTimeMillis();
        try {
            // The request flag is passed straight through as the service's boolean argument.
            if (updateOrAdd) {
                socAssetService.updateOrAddBatchSocAsset(socAssets, true);
            } else {
                socAssetService.updateOrAddBatchSocAsset(socAssets, false);
                // In this branch, whatever remains in the list after the service call is sent back
                // as data with a SUCCESS code and a message saying those items were not added and
                // must be added before updating. The response object returned by checkParams is
                // reused for this reply.
                if (socAssets.size() > 0) {
                    response.setData(socAssets);
                    response.setRespCode(CommonResponse.SUCCESS);
                    response.setDescMsg("data中的数据没有添加到诺亚数据库中,请添加之后再执行更新");
                    return response;
                }
            }
        } catch (BaseException e) {
            // Only BaseException is caught here, so other runtime exceptions propagate out of the
            // handler.
            log.error("Update data  failed", e);
            return CommonResponse.buildWithErrMsg("服务异常");
        } finally {
            // The finally block logs the duration on every exit path, including the early return
            // above.
            long end = System.currentTimeMillis();
            log.info("Update scoAsset took  time={}ms", end - start);
        }
        return CommonResponse.buildWithSucces();
    }

    /**
     * Returns a new CommonResponse on success, and callers treat the batch as valid whenever its
     * code is not FAILED. The checks run in order: an empty list is rejected first, then any list
     * of more than 1000 items.
     */
    private CommonResponse checkParams(List<SocAsset> dataList) {
        CommonResponse commonResponse = new CommonResponse();
        if (dataList.isEmpty()) {
            return CommonResponse.buildWithErrMsg("同步的数据为空");
        }
        if (dataList.size() > 1000) {
            return CommonResponse.buildWithErrMsg("批量的数据条数大于1000条.");
        }
        // A name of 25 characters is logged and replaced with null while the item is still kept,
        // but a name of exactly 20 characters is left unchanged.
        dataList.forEach(socAsset -> {
            //名称长度不能大于20,如果大于设置为空
            if (socAsset.getName() != null && socAsset.getName().length() > 20) {
                log.info("The length of asset name>20 ,name={}", socAsset.getName());
                socAsset.setName(null);
            }
        });
        return commonResponse;
    }

    /**
     * @param data 删除
     */
    @RequestMapping(method = RequestMethod.POST, value = "/delete")
    @ResponseBody
    public CommonResponse deleteAssetData(@RequestBody List<SocAsset> data) {
        log.info("Receive delete data from soc data.len={}", data.size());
        long start = System.currentTimeMillis();
        // An empty body returns success without calling the service, and this endpoint applies no
        // 1000-item limit.
        if (data.size() == 0) {
            return CommonResponse.buildWithSucces();
        }
        try {
            // Only each asset's IP is used for deletion, and a null IP is added to the list as it
            // is.
            List<String> ipList = new LinkedList<>();
            for (SocAsset socAsset : data) {
                ipList.add(socAsset.getIp());
            }
            socAssetService.deleteSocAssetByIps(ipList);
        } catch (BaseException e) {
            log.error("Delete data failed", e);
            return CommonResponse.buildWithErrMsg("服务异常");
        }
        long end = System.currentTimeMillis();
        log.info("Delete scoAsset took  time={}ms", end - start);
        return CommonResponse.buildWithSucces();
    }

}
