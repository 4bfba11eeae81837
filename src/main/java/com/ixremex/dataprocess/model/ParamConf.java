/*
 * JPA entity for param_conf holding one value per key; paramKey is required and unique, so a
 * second row with the same key fails at the database.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 系统参数: 键及其值.
 */
@Getter
@Setter
@Entity
@Table(name = "param_conf")
public class ParamConf {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String paramKey;

    private String paramValue;
}
