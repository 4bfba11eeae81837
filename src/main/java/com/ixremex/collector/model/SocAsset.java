/*
 * Asset synced from SOC with one row per IP: ip is non-null and unique, id comes from a database
 * identity column, and name is limited to 20 characters.
 */
package com.ixremex.collector.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * SOC 同步来的资产, 以 ip 区分.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "soc_asset")
public class SocAsset {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String ip;

    @Column(length = 20)
    private String name;
}
