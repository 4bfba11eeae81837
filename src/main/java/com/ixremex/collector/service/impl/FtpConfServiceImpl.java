/*
 * Reads and stores a collector's FTP settings as one record looked up by collector id. postFtpConf
 * saves only when the collector exists, copying the request onto a new record, so a later post for
 * the same collector replaces the earlier settings instead of merging with them.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.FtpConf;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.repository.FtpConfRepository;
import com.ixremex.collector.service.intf.IFtpConfService;
import com.ixremex.collector.service.request.SetFtpConfig;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FtpConfServiceImpl implements IFtpConfService {

    @Autowired
    private FtpConfRepository ftpConfRepository;

    @Autowired
    private CollectorRepository collectorRepository;

    @Override
    public FtpConf getFtpConf(String collectorId) {
        return collectorId == null ? null : ftpConfRepository.findOne(collectorId);
    }

    @Override
    public boolean postFtpConf(SetFtpConfig request) {
        if (!collectorRepository.exists(request.getCollectorId())) {
            return false;
        }
        FtpConf ftpConf = new FtpConf();
        // Copies same-named properties only; record fields the request lacks keep their defaults.
        BeanUtils.copyProperties(request, ftpConf);
        ftpConfRepository.save(ftpConf);
        return true;
    }
}
