/*
 * JPA entity mapping a required, unique refName to a log type name; the database assigns the id.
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
 * 第三方对日志类型的引用: 引用名及其所指的日志类型.
 */
@Getter
@Setter
@Entity
@Table(name = "dest_log_third_ref")
public class DestLogThirdRef {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String refName;

    private String logName;
}
