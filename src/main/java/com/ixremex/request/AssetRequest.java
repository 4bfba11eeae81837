package com.ixremex.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * SOC 同步的请求: data 为数据, flag 决定是否同时处理冲突或缺少的数据.
 */
@Getter
@Setter
@NoArgsConstructor
public class AssetRequest<T> {

    private T data;

    private boolean flag;
}
