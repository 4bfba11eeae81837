/*
 * Writes batches of SOC assets, using the asset ip to match stored records. All four public
 * methods run in a transaction, and the three batch methods flush so that pending writes reach the
 * database before they return.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.SocAsset;
import com.ixremex.collector.repository.SocAssetRepository;
import com.ixremex.collector.service.intf.SocAssetService;
import com.ixremex.common.exception.BaseException;

import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SocAssetServiceImpl implements SocAssetService {

    @Autowired
    private SocAssetRepository socAssetRepository;

    @Override
    @Transactional
    public void addBatchSocAsset(List<SocAsset> assets) {
        socAssetRepository.save(assets);
        socAssetRepository.flush();
    }

    @Override
    @Transactional
    public void addAndUpdateConflictIpBatch(List<SocAsset> assets) {
        for (SocAsset asset : assets) {
            SocAsset old = socAssetRepository.findByIp(asset.getIp());
            // Copying the stored id turns the save into an update of the row with that ip, while a
            // null id makes it an insert.
            asset.setId(old == null ? null : old.getId());
        }
        // This call goes through this rather than the proxy, so it runs inside the current
        // method's transaction.
        addBatchSocAsset(assets);
    }

    @Override
    @Transactional
    public void updateOrAddBatchSocAsset(List<SocAsset> assets, boolean addIfMissing) throws BaseException {
        for (Iterator<SocAsset> it = assets.iterator(); it.hasNext();) {
            SocAsset asset = it.next();
            SocAsset old = socAssetRepository.findByIp(asset.getIp());
            if (old != null || addIfMissing) {
                asset.setId(old == null ? null : old.getId());
                socAssetRepository.save(asset);
                // Saved assets are removed from the caller's list, which therefore must be
                // modifiable. For example, with ip A stored, ip B not stored and addIfMissing
                // false, only B is left in the list afterwards.
                it.remove();
            }
        }
        socAssetRepository.flush();
    }

    @Override
    @Transactional
    public void deleteSocAssetByIps(List<String> ips) throws BaseException {
        socAssetRepository.deleteByIpIn(ips);
    }
}
