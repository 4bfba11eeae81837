/*
 * Repository for SOC assets, with lookup by unique ip.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.SocAsset;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SocAssetRepository extends JpaRepository<SocAsset, Long> {

    SocAsset findByIp(String ip);

    /**
     * Derived delete that removes every asset whose ip is in the collection and returns the
     * removed entities.
     */
    List<SocAsset> deleteByIpIn(Collection<String> ips);
}
