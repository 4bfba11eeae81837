/*
 * Plain CRUD repository for plugin settings, looked up by collector id.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.PluginConf;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PluginConfRepository extends JpaRepository<PluginConf, String> {
}
