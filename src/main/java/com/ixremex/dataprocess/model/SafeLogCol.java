/*
 * JPA entity for table safe_log_col; its Long id comes from the database's identity column on
 * insert, so it stays null until saved.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 安全日志的一列: 字段名及显示名.
 */
@Getter
@Setter
@Entity
@Table(name = "safe_log_col")
public class SafeLogCol {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String alias;
}
