/*
 * JPA entity for policy with a generated UUID id; policyType, pickType and matchType are nullable
 * Integers, so an unset value stays null.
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
 * 数据处理策略: policyType 0 为共享策略, 1 为数据源的私有策略; pickType 为日志源类型.
 */
@Getter
@Setter
@Entity
@Table(name = "policy")
public class Policy {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    private String name;

    @Column(name = "description")
    private String desc;

    private Integer policyType;

    private Integer pickType;

    private Integer matchType;

    private String labelId;
}
