/*
 * JPA entity for dest_log whose id the caller assigns, since nothing generates it; logName is
 * unique.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 日志类型; 规则与策略详情以 destlogId 引用它, 导入导出以名称 logName 引用它.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "dest_log")
public class DestLog {

    @Id
    private String id;

    @Column(unique = true)
    private String logName;

    /**
     * Builds an id-only instance, as the rules' getDestlog methods do; logName stays null.
     */
    public DestLog(String id) {
        this.id = id;
    }
}
