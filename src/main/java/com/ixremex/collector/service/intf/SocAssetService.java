/*
 * Batch writes and deletes of SOC asset records, with ip as the matching key.
 */
package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.SocAsset;
import com.ixremex.common.exception.BaseException;

import java.util.List;

public interface SocAssetService {

    /**
     * Batch insert with no ip conflict rule stated.
     */
    void addBatchSocAsset(List<SocAsset> assets);

    /**
     * 已有 ip 的改为更新.
     */
    void addAndUpdateConflictIpBatch(List<SocAsset> assets);

    /**
     * 更新 (addIfMissing 时也新增) 的资产移出 assets, 余下的为不存在的.
     */
    void updateOrAddBatchSocAsset(List<SocAsset> assets, boolean addIfMissing) throws BaseException;

    /**
     * Removes the assets whose ip appears in the list.
     */
    void deleteSocAssetByIps(List<String> ips) throws BaseException;
}
