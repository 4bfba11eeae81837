package com.ixremex.collector.service.intf;

/**
 * 系统配置项.
 */
public interface ISystemConfig {

    /**
     * ES 的 action.auto_create_index 是否已设置过.
     */
    boolean getAutoCreateIndex();

    void setAutoCreateIndex();
}
