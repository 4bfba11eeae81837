/*
 * Mutable two-string bean filled through Lombok-generated setters.
 */
package com.ixremex.response;

import lombok.Getter;
import lombok.Setter;

/**
 * 快速搜索的一项: id 及名称.
 */
@Getter
@Setter
public class CommonQuickSearchResult {

    private String id;

    private String name;
}
