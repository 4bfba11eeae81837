package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.LogSource;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.repository.LogSourceRepository;
import com.ixremex.collector.service.intf.ICommonService;
import com.ixremex.collector.service.intf.ILogSourceService;
import com.ixremex.collector.service.request.LogSourceRequest;
import com.ixremex.collector.service.vo.UnparsedLogVO;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * 六类日志源配置的服务共有的实现. 查询条件: 采集器 collectorId, ip 含 ip (或搜索词), 列 column (state 或 enable)
 * 等于 value; 为空的条件不限.
 */
public abstract class LogSourceService<T extends LogSource> implements ILogSourceService<T> {

    @Autowired
    private ICommonService commonService;

    @Autowired
    private CollectorRepository collectorRepository;

    private final LogSourceRepository<T> repository;

    private final Supplier<T> factory;

    protected LogSourceService(LogSourceRepository<T> repository, Supplier<T> factory) {
        this.repository = repository;
        this.factory = factory;
    }

    /**
     * 新增启用的配置; 采集器不存在时为 110000.
     */
    protected T add(LogSourceRequest request) throws ObjectNotFoundException {
        if (StringUtils.isBlank(request.getCollectorId()) || !collectorRepository.exists(request.getCollectorId())) {
            throw new ObjectNotFoundException(110000);
        }
        T log = factory.get();
        BeanUtils.copyProperties(request, log);
        log.setId(UUID.randomUUID().toString());
        return fill(repository.save(log));
    }

    /**
     * 配置不存在时为 110000.
     */
    protected T modify(LogSourceRequest request) throws ObjectNotFoundException {
        T log = findById(request.getId());
        if (log == null) {
            throw new ObjectNotFoundException(110000);
        }
        BeanUtils.copyProperties(request, log, "id", "collectorId");
        return fill(repository.save(log));
    }

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    protected Map<String, Object> delete(List<String> ids) {
        return each(ids, repository::delete);
    }

    /**
     * 设置这些配置的 enable; 结果同 delete.
     */
    protected Map<String, Object> setEnable(List<String> ids, int enable) {
        return each(ids, id -> {
            T log = repository.findOne(id);
            log.setEnable(enable);
            repository.save(log);
        });
    }

    protected List<T> list(String collectorId, String ip, String column, String value) {
        List<T> list = repository.findAll(where(collectorId, ip, column, value));
        list.forEach(this::fill);
        return list;
    }

    protected Page<T> page(Pageable pageable, String collectorId, String ip, String column, String value) {
        Page<T> page = repository.findAll(where(collectorId, ip, column, value), pageable);
        page.getContent().forEach(this::fill);
        return page;
    }

    /**
     * 启用状态 status 的条件值: -1 为不限.
     */
    protected static String status(int status) {
        return status == -1 ? null : String.valueOf(status);
    }

    @Override
    public T findById(String id) {
        T log = id == null ? null : repository.findOne(id);
        return log == null ? null : fill(log);
    }

    @Override
    public List<T> getAllByCollectorId(String collectorId) {
        List<T> list = repository.findByCollectorId(collectorId);
        list.forEach(this::fill);
        return list;
    }

    @Override
    public long getTotalNum(String collectorId) {
        return StringUtils.isBlank(collectorId) ? repository.count() : repository.countByCollectorId(collectorId);
    }

    @Override
    public int getUnparsedLogNum(T log) {
        return commonService.getUnparsedLogNum(log.getId());
    }

    @Override
    public List<UnparsedLogVO> getUnparsedLogDetail(String id, String encode) throws ParameterInvalidException {
        return commonService.getUnparsedLogDetail(id, encode);
    }

    @Override
    public Map<String, Object> clearUnparsedLog(List<String> ids) {
        return each(ids, commonService::clearUnparsedLog);
    }

    @Override
    public void updateAllStore(String id, int allStore) {
        T log = id == null ? null : repository.findOne(id);
        if (log != null) {
            log.setAllStore(allStore);
            repository.save(log);
        }
    }

    private Map<String, Object> each(List<String> ids, Consumer<String> action) {
        Map<String, Object> map = new HashMap<>();
        for (String id : ids) {
            boolean exists = repository.exists(id);
            if (exists) {
                action.accept(id);
            }
            map.put(id, exists ? 0 : 110000);
        }
        return map;
    }

    private Specification<T> where(String collectorId, String ip, String column, String value) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotBlank(collectorId)) {
                predicates.add(cb.equal(root.get("collectorId"), collectorId));
            }
            if (StringUtils.isNotBlank(ip)) {
                predicates.add(cb.like(root.<String>get("ip"), "%" + ip.trim() + "%"));
            }
            if (StringUtils.isNotBlank(value)) {
                predicates.add(cb.equal(root.get(column), Integer.valueOf(value.trim())));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private T fill(T log) {
        log.setUnparsedLog(commonService.getUnparsedLogNum(log.getId()));
        log.setLatestLogTime(commonService.getLatestTime(log.getId()));
        return log;
    }
}
