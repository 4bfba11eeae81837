/*
 * JPA entity for enrich_func with a generated UUID id; the table declares named unique constraints
 * on func_name and func_alias, so a duplicate name or alias fails at the database.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.GenericGenerator;

import lombok.Getter;
import lombok.Setter;

/**
 * 动态富化函数: 名称, 富化规则调用它时用的别名 (均唯一), 描述, 内容为一个 JavaScript 函数, 以字段值为参数, 返回富化后的值,
 * 如 function (value) { return value.toUpperCase(); }.
 */
@Getter
@Setter
@Entity
@Table(name = "enrich_func", uniqueConstraints = {
        @UniqueConstraint(name = "enrich_func_name_idx", columnNames = "func_name"),
        @UniqueConstraint(name = "enrich_func_alias_idx", columnNames = "func_alias")})
public class EnrichFunction {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String funcId;

    // This explicit column name must match the unique constraint, which names the column directly.
    @Column(name = "func_name")
    private String funcName;

    @Column(name = "func_alias")
    private String funcAlias;

    private String description;

    // A text column, so the function body isn't limited to the default string column length.
    @Column(columnDefinition = "text")
    private String content;
}
