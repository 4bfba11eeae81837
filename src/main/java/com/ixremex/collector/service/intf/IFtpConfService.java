/*
 * Reads and saves each collector's FTP forwarding settings; a save reports false rather than
 * throwing.
 */
package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.FtpConf;
import com.ixremex.collector.service.request.SetFtpConfig;

public interface IFtpConfService {

    /**
     * 没有保存过时为 null.
     */
    FtpConf getFtpConf(String collectorId);

    /**
     * 采集器不存在时为 false.
     */
    boolean postFtpConf(SetFtpConfig request);
}
