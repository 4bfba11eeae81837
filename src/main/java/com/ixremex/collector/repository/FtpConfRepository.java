/*
 * Plain CRUD repository for FTP settings, looked up by collector id.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.FtpConf;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FtpConfRepository extends JpaRepository<FtpConf, String> {
}
