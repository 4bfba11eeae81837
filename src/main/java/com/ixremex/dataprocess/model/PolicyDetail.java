/*
 * JPA entity for policy_detail with a generated UUID id; policyId ties each row to its Policy, and
 * every link is a plain string id rather than a JPA relation.
 */
package com.ixremex.dataprocess.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

import lombok.Getter;
import lombok.Setter;

/**
 * 数据处理策略的一条规则: 组合规则, 或日志类型及其解析、过滤、富化规则.
 */
@Getter
@Setter
@Entity
@Table(name = "policy_detail")
public class PolicyDetail {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    private String policyId;

    private String encode;

    private String groupRuleId;

    private String destlogId;

    private String parseRuleId;

    private String filterRuleId;

    private String enrichRuleId;
}
