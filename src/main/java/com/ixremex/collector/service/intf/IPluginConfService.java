/*
 * Reads and saves the plugin switches and ports of each collector; a read never returns null.
 */
package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.PluginConf;
import com.ixremex.collector.service.request.SetPluginConfig;

public interface IPluginConfService {

    /**
     * 没有保存过时为默认配置.
     */
    PluginConf getPluginConf(String collectorId);

    /**
     * 采集器不存在时为 false.
     */
    boolean postPluginConf(SetPluginConfig request);
}
