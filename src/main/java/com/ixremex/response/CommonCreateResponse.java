/*
 * Set only through the all-args constructor, since Lombok adds no setter.
 */
package com.ixremex.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 新建返回: 新对象的id.
 */
@Getter
@AllArgsConstructor
public class CommonCreateResponse {

    private String id;
}
