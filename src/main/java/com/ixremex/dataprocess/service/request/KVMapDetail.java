/*
 * Mutable key/value pair bean with a no-arg constructor and an all-args constructor that takes
 * kinfo first, then vinfo.
 */
package com.ixremex.dataprocess.service.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 值映射表的一条映射: 键 kinfo, 值 vinfo.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class KVMapDetail {

    private String kinfo;

    private String vinfo;
}
