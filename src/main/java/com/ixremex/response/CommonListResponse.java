/*
 * Serializable bean with hand-written accessors; data is typed List<?> so any element type can be
 * returned, and total is kept apart from the list's size.
 */
package com.ixremex.response;

import java.io.Serializable;
import java.util.List;

/**
 * 列表返回: 总数及当前页数据.
 */
public class CommonListResponse implements Serializable {

    private long total;

    private List<?> data;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }
}
