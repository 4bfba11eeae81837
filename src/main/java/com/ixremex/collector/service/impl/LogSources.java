package com.ixremex.collector.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 日志源配置的共用操作.
 */
final class LogSources {

    private LogSources() {
    }

    /**
     * 设置每个配置的 enable 并保存; 结果按 id: 0 成功, 110000 不存在.
     */
    static <T> Map<String, Object> setEnable(JpaRepository<T, String> repository, List<String> ids, int enable,
            BiConsumer<T, Integer> setter) {
        Map<String, Object> map = new HashMap<>();
        for (String id : ids) {
            T source = repository.findOne(id);
            if (source == null) {
                map.put(id, 110000);
                continue;
            }
            setter.accept(source, enable);
            repository.save(source);
            map.put(id, 0);
        }
        return map;
    }
}
