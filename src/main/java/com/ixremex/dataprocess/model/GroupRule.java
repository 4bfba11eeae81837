/*
 * JPA entity for group_rule with a generated UUID id; it links a log type and one rule of each
 * kind by string ids, held as plain columns rather than JPA relations.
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
 * 组合规则: 一种日志类型的解析、过滤、富化规则的组合.
 */
@Getter
@Setter
@Entity
@Table(name = "group_rule")
public class GroupRule {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    private String name;

    /**
     * Field desc is stored in column description; DESC is an SQL keyword.
     */
    @Column(name = "description")
    private String desc;

    private String labelId;

    private String destlogId;

    private String parseRuleId;

    private String filterRuleId;

    private String enrichRuleId;
}
