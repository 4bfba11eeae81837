/*
 * Reads and writes per-collector plugin configuration, looked up in the plugin-conf repository by
 * collector id. Reads never return null, and writes are refused for collectors the collector
 * repository does not know.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.PluginConf;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.repository.PluginConfRepository;
import com.ixremex.collector.service.intf.IPluginConfService;
import com.ixremex.collector.service.request.SetPluginConfig;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginConfServiceImpl implements IPluginConfService {

    @Autowired
    private PluginConfRepository pluginConfRepository;

    @Autowired
    private CollectorRepository collectorRepository;

    @Override
    public PluginConf getPluginConf(String collectorId) {
        // A null id skips the lookup, and a missing record falls through to an unsaved default
        // that carries the requested id, which may itself be null.
        PluginConf pluginConf = collectorId == null ? null : pluginConfRepository.findOne(collectorId);
        if (pluginConf == null) {
            pluginConf = new PluginConf();
            pluginConf.setCollectorId(collectorId);
        }
        return pluginConf;
    }

    @Override
    public boolean postPluginConf(SetPluginConfig request) {
        if (!collectorRepository.exists(request.getCollectorId())) {
            return false;
        }
        PluginConf pluginConf = new PluginConf();
        // Spring copies each same-named readable property from the request, so fields the request
        // lacks keep the new object's defaults in the saved record.
        BeanUtils.copyProperties(request, pluginConf);
        pluginConfRepository.save(pluginConf);
        return true;
    }
}
