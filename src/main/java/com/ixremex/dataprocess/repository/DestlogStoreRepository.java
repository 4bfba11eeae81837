/*
 * Spring Data repository for DestLogStore; DataClearServiceImpl reads every row to learn each
 * log's store type and minimum save days.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.DestLogStore;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DestlogStoreRepository extends JpaRepository<DestLogStore, Long> {

    /**
     * Positional JPQL: ?1 is logName and ?2 is storeType, both exact matches.
     */
    @Query("select d from DestLogStore d where d.logName = ?1 and d.storeType = ?2")
    List<DestLogStore> findByLogNameAndStoreType(String logName, String storeType);
}
