/*
 * JPA entity for filter_rule with a generated UUID id; it points to its log type by destlogId and
 * stores its content as text.
 */
package com.ixremex.dataprocess.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

import lombok.Getter;
import lombok.Setter;

/**
 * 过滤规则: 一种日志类型的过滤条件.
 */
@Getter
@Setter
@Entity
@Table(name = "filter_rule")
public class FilterRule {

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

    private String destlogId;

    @Column(columnDefinition = "text")
    private String content;

    /**
     * 日志类型, 只带它的 id (destlogId).
     */
    @JsonIgnore
    public DestLog getDestLog() {
        // The @Id on a field gives field access, so this getter isn't mapped; each call builds a
        // new id-only DestLog.
        return new DestLog(destlogId);
    }
}
