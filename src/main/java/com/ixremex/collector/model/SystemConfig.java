/*
 * Name and value configuration entry keyed by name, so saving an existing name replaces its value;
 * JPA uses the no-argument constructor.
 */
package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 系统配置项: 名称及其值.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "system_config")
public class SystemConfig {

    @Id
    private String name;

    private String value;

    public SystemConfig(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
