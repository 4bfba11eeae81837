/*
 * JPA entity for table data_field; the id is a Hibernate-generated UUID string, and fieldName must
 * be present and unique, so a duplicate name fails at the database.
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
 * 数据字段: 名称唯一; type 为字段分类 (DEST 目标字段), logId 为所属日志类型.
 */
@Getter
@Setter
@Entity
@Table(name = "data_field")
public class DataField {

    /**
     * uuid2 fills the id with a UUID string when the entity is first saved.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String fieldId;

    @Column(unique = true, nullable = false)
    private String fieldName;

    private String fieldAlias;

    private String fieldType;

    private String type;

    private String logId;

    private String description;
}
