/*
 * Spring Data repository for DataField, keyed by String, with a lookup by exact field name.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.DataField;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DataFieldRepository extends JpaRepository<DataField, String> {

    DataField findByFieldName(String fieldName);

    /**
     * Each row is [fieldType, count], and count is a Long; getDataFieldCount reads it that way.
     */
    @Query("select f.fieldType, count(f) from DataField f group by f.fieldType")
    List<Object[]> countByFieldType();
}
