/*
 * JPA entity for table rule_item, keyed by a String id that has no generator, so it must be set
 * before the row is saved.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 规则标签, 策略及组合规则以 labelId 引用.
 */
@Getter
@Setter
@Entity
@Table(name = "rule_item")
public class RuleItem {

    @Id
    private String id;

    private String name;
}
