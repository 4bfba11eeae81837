/*
 * Spring Data repository for the key/value rows of value mappings, grouped by kvid.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.ValueMappingDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ValueMappingDetailRepository extends JpaRepository<ValueMappingDetail, Long> {

    /**
     * The rows of one mapping, ascending by id.
     */
    List<ValueMappingDetail> findByKvidOrderById(String kvid);

    /**
     * Derived delete that needs a transaction; saveDetails calls it before writing a new set.
     */
    void deleteByKvid(String kvid);
}
