/*
 * Generic mutable page holder with a long total, the page number, the page size and the items of
 * this page.
 */
package com.ixremex.dataprocess.service.vo;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 分页结果, page 从 1 开始.
 */
@Getter
@Setter
@NoArgsConstructor
public class PageVo<T> {

    private long total;

    private int page;

    private int pageSize;

    private List<T> data;
}
