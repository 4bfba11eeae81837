/*
 * JPA entity for table value_mapping_detail that holds one key/value row of a value mapping, tied
 * to its mapping by kvid, with an id the database assigns.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 值映射表的一条映射: 键 kinfo 对应值 vinfo.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "value_mapping_detail")
public class ValueMappingDetail {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Plain String column with no JPA association; the repository lists and deletes rows by it.
     */
    private String kvid;

    private String kinfo;

    private String vinfo;

    /**
     * Leaves id null so the identity column assigns it on save.
     */
    public ValueMappingDetail(String kvid, String kinfo, String vinfo) {
        this.kvid = kvid;
        this.kinfo = kinfo;
        this.vinfo = vinfo;
    }
}
