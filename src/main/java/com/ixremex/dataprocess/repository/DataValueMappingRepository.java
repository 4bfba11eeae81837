/*
 * Spring Data repository for DataValueMapping, String-keyed; findByKvname gives null when no
 * mapping has that name.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.DataValueMapping;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DataValueMappingRepository extends JpaRepository<DataValueMapping, String> {

    DataValueMapping findByKvname(String kvname);
}
