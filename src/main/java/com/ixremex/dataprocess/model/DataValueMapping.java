/*
 * JPA entity for data_value_mapping with a generated UUID id; kvname is required and unique, so a
 * duplicate name fails at the database.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

import lombok.Getter;
import lombok.Setter;

/**
 * 值映射表定义: 名称唯一, 键字段 kname(ktype) 映射到值字段 vname(vtype); 映射内容见 ValueMappingDetail.
 */
@Getter
@Setter
@Entity
@Table(name = "data_value_mapping")
public class DataValueMapping {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String kvid;

    @Column(unique = true, nullable = false)
    private String kvname;

    /**
     * Key and value sides are stored as plain name and type strings, not as references to
     * DataField.
     */
    private String kname;

    private String ktype;

    private String vname;

    private String vtype;

    private String description;
}
