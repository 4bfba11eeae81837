/*
 * Manages collector records: it creates or reuses them, edits them, deletes them, switches enable
 * on or off, and lists them through filters built as JPA Specifications. The batch delete and
 * enable operations return a map from each id to 0 on success or 110000 when the collector is
 * missing. Unparsed log counts are never stored: withUnparsedLog adds them up from all six log
 * source services each time, so every listing that includes them calls those services once per
 * collector.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.Collector;
import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.service.intf.ICollectorService;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.request.CreateCollectorRequest;
import com.ixremex.collector.service.request.ModifyCollectorRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class CollectorServiceImpl implements ICollectorService {

    private static final Logger logger = LoggerFactory.getLogger(CollectorServiceImpl.class);

    @Autowired
    private CollectorRepository collectorRepository;

    @Autowired
    private ISyslogLogService syslogLogService;

    @Autowired
    private ISnmpTrapLogService snmpTrapLogService;

    @Autowired
    private ITextLogService textLogService;

    @Autowired
    private IDbLogService dbLogService;

    @Autowired
    private IWmiLogService wmiLogService;

    @Autowired
    private INetflowLogService netflowLogService;

    /**
     * Only a log collector (type 0) with a non-empty sn is matched against an existing row by ip
     * and sn; a match is updated in place and keeps its id, so registering again returns the same
     * id.
     */
    @Override
    public String addCollector(CreateCollectorRequest request) {
        Collector collector = null;
        if (request.getType() == 0 && StringUtils.isNotEmpty(request.getSn())) {
            collector = collectorRepository.findFirstByTypeAndIpAndSn(0, request.getIp(), request.getSn());
        }
        if (collector == null) {
            collector = new Collector();
            // Type, ip and sn are set only for new rows; a reused row already holds the same
            // values, since the lookup matched on them.
            collector.setId(UUID.randomUUID().toString());
            collector.setType(request.getType());
            collector.setIp(request.getIp());
            collector.setSn(request.getSn());
        }
        // The name is always overwritten, including on a reused row.
        collector.setName(request.getName());
        // 自行注册的采集器在线
        collector.setState(request.getType() == 0 ? 1 : 0);
        logger.info("save collector {}", collector);
        return collectorRepository.save(collector).getId();
    }

    @Override
    public Collector findOne(String id) {
        // A null id returns null without a query.
        return id == null ? null : collectorRepository.findOne(id);
    }

    @Override
    public Collector modifyCollector(ModifyCollectorRequest request) throws ObjectNotFoundException {
        Collector collector = collectorRepository.findOne(request.getId());
        if (collector == null) {
            // 110000 is the same not-found code that the batch maps use.
            throw new ObjectNotFoundException(110000);
        }
        collector.setName(request.getName());
        // A blank ip keeps the stored one, while the name is always replaced, even with null.
        if (StringUtils.isNotBlank(request.getIp())) {
            collector.setIp(request.getIp());
        }
        // The returned collector carries a freshly summed unparsedLog.
        return withUnparsedLog(collectorRepository.save(collector));
    }

    @Override
    public Map<String, Object> deleteCollector(List<String> ids) {
        Map<String, Object> map = new HashMap<>();
        for (String id : ids) {
            // Only the collector row is deleted here; this method touches no log source or policy
            // rows.
            boolean exists = collectorRepository.exists(id);
            if (exists) {
                collectorRepository.delete(id);
            }
            // A missing id is reported in the map instead of failing the batch; if an id appears
            // twice, only its last result is kept.
            map.put(id, exists ? 0 : 110000);
        }
        return map;
    }

    @Override
    public Map<String, Object> updateState(List<String> ids, String method) {
        Map<String, Object> map = new HashMap<>();
        for (String id : ids) {
            Collector collector = collectorRepository.findOne(id);
            if (collector != null) {
                // Any method other than "on", including null, disables the collector.
                collector.setEnable("on".equals(method) ? 1 : 0);
                collectorRepository.save(collector);
            }
            map.put(id, collector != null ? 0 : 110000);
        }
        return map;
    }

    @Override
    public Page<Collector> listCollectorInfos(Pageable pageable, String tabType, String state, String nameorip) {
        // Filters on state, and unlike getCollectorInfos it leaves unparsedLog unset, at 0.
        return collectorRepository.findAll(where(tabType, "state", state, nameorip), pageable);
    }

    @Override
    public List<Collector> getCollectorInfos(String tabType, String enable, String nameorip) {
        // Filters on enable instead of state, and fills unparsedLog for every matching collector.
        List<Collector> list = collectorRepository.findAll(where(tabType, "enable", enable, nameorip));
        list.forEach(this::withUnparsedLog);
        return list;
    }

    @Override
    public Page<Collector> getCollectorInfos(Pageable pageable, String tabType, String enable, String nameorip) {
        Page<Collector> page = collectorRepository.findAll(where(tabType, "enable", enable, nameorip), pageable);
        // Counts are computed only for the rows of the current page.
        page.getContent().forEach(this::withUnparsedLog);
        return page;
    }

    @Override
    public List<Collector> listCollectorByType(int type) {
        return collectorRepository.findByType(type);
    }

    @Override
    public long getCollectorNum(int type) {
        return collectorRepository.countByType(type);
    }

    @Override
    public long getUnparsedLogNum(int type) {
        // Loads every collector of the type and adds up their counts: two collectors with 3 and 4
        // unparsed logs give 7.
        return collectorRepository.findByType(type).stream().mapToLong(c -> withUnparsedLog(c).getUnparsedLog()).sum();
    }

    /**
     * 类型为 tabType, column 的值为 value, 名称或 ip 含 nameorip; 为空的条件不限.
     */
    private Specification<Collector> where(String tabType, String column, String value, String nameorip) {
        // Builds the predicates when the query runs; with no predicates, cb.and of an empty array
        // is an always-true conjunction, so every row matches.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotBlank(tabType)) {
                // tabType and value must be integer strings after trimming, or Integer.valueOf
                // throws NumberFormatException when the query runs.
                predicates.add(cb.equal(root.get("type"), Integer.valueOf(tabType.trim())));
            }
            if (StringUtils.isNotBlank(value)) {
                // column is an entity attribute name, either state or enable in this class.
                predicates.add(cb.equal(root.get(column), Integer.valueOf(value.trim())));
            }
            if (StringUtils.isNotBlank(nameorip)) {
                // Substring match on either name or ip: for example "10.1" finds ip 10.1.2.3.
                String like = "%" + nameorip.trim() + "%";
                predicates.add(cb.or(cb.like(root.<String>get("name"), like), cb.like(root.<String>get("ip"), like)));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private Collector withUnparsedLog(Collector collector) {
        String id = collector.getId();
        // Adds up the unparsedLog of every log source of all six types for this collector,
        // widening each int to long: syslog sources with 2 and a text source with 5 give 7.
        collector.setUnparsedLog(syslogLogService.getAllByCollectorId(id).stream().mapToLong(Syslog::getUnparsedLog).sum()
                + snmpTrapLogService.getAllByCollectorId(id).stream().mapToLong(SnmpTrapLog::getUnparsedLog).sum()
                + textLogService.getAllByCollectorId(id).stream().mapToLong(TextLog::getUnparsedLog).sum()
                + dbLogService.getAllByCollectorId(id).stream().mapToLong(DbLog::getUnparsedLog).sum()
                + wmiLogService.getAllByCollectorId(id).stream().mapToLong(WmiLog::getUnparsedLog).sum()
                + netflowLogService.getAllByCollectorId(id).stream().mapToLong(Netflow::getUnparsedLog).sum());
        // Returns the same instance it changed, so it works inside forEach, map and save chains.
        return collector;
    }
}
