/*
 * Spring Data repository for ParsePlugin, String-keyed, with lookup by plugin name.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.ParsePlugin;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ParsePluginRepository extends JpaRepository<ParsePlugin, String> {

    ParsePlugin findByPluginName(String pluginName);

    /**
     * Plugins of one subtype, ascending by their priority property.
     */
    List<ParsePlugin> findByPluginSubtypeOrderByPriority(String pluginSubtype);
}
