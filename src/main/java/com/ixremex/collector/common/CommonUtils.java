package com.ixremex.collector.common;

import com.ixremex.common.exception.ParameterInvalidException;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * 列表查询的参数校验与分页.
 */
public class CommonUtils {

    /**
     * orderColumn 须整体匹配 regex, order 为空或 ASC/DESC (不分大小写); 否则 110001.
     */
    public static void validateParam(String orderColumn, String regex, String order) throws ParameterInvalidException {
        if (orderColumn == null || !orderColumn.matches(regex)
                || (order != null && !"ASC".equalsIgnoreCase(order) && !"DESC".equalsIgnoreCase(order))) {
            throw new ParameterInvalidException(110001);
        }
    }

    /**
     * page 从 1 开始; 按属性 orderColumn 排序, order 为 ASC (不分大小写) 时升序, 否则降序.
     */
    public static Pageable createPage(int page, int size, String orderColumn, String order) {
        Sort.Direction direction = "ASC".equalsIgnoreCase(order) ? Sort.Direction.ASC : Sort.Direction.DESC;
        return new PageRequest(Math.max(page, 1) - 1, size, new Sort(direction, orderColumn));
    }

    /**
     * 同 createPage, 但按列名排序 (orderColumn 的驼峰写法转为下划线), 供原生 SQL 查询.
     */
    public static Pageable createQueryPage(int page, int size, String orderColumn, String order) {
        return createPage(page, size, orderColumn.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), order);
    }
}
