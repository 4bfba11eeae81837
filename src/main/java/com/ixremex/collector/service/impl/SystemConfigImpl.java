/*
 * Keeps an auto-create-index switch as one row in the system config repository, keyed by the
 * AUTO_CREATE_INDEX constant.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.SystemConfig;
import com.ixremex.collector.repository.SystemConfigRepository;
import com.ixremex.collector.service.intf.ISystemConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemConfigImpl implements ISystemConfig {

    private static final String AUTO_CREATE_INDEX = "es_auto_create_index";

    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Override
    public boolean getAutoCreateIndex() {
        SystemConfig config = systemConfigRepository.findOne(AUTO_CREATE_INDEX);
        // Only a stored value of exactly "true" counts; a missing row, a null value or "TRUE" all
        // read as false.
        return config != null && "true".equals(config.getValue());
    }

    @Override
    public void setAutoCreateIndex() {
        // Always writes "true"; no method here stores false.
        systemConfigRepository.save(new SystemConfig(AUTO_CREATE_INDEX, "true"));
    }
}
