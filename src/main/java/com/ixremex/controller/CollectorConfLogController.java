/*
 * Serves the collector log configuration pages for six source kinds (SNMP trap, text, database,
 * WMI, netflow, syslog) plus a policy-backed "flowcollector" tab. Each request picks one per-kind
 * service from a numeric type code and forwards the request to it. The delete endpoint's logType
 * numbering differs from the tabType numbering used everywhere else. Delete and on/off actions
 * write an audit event before the service call and a success entry after it, then broadcast a
 * Kafka inner command so that running components reload. The read endpoints aggregate counts, list
 * unparsed-log details, and page syslog and netflow listings either in memory or in the database.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.service.comparator.NetflowComparator;
import com.ixremex.collector.service.comparator.SyslogComparator;
import com.ixremex.collector.service.intf.ICommonService;
import com.ixremex.collector.service.intf.IDataPolicyService;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.vo.UnparsedLogVO;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.intf.IPolicyService;
import com.ixremex.dataprocess.service.vo.PolicyVO;
import com.ixremex.response.CommonListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1") public class CollectorConfLogController {
    private static final Logger logger = LoggerFactory.getLogger(CollectorConfLogController.class);

    @Autowired
    private ISnmpTrapLogService snmpTrapLogService;

    @Autowired
    private ITextLogService textLogService;

    @Autowired
    private IDbLogService dbLogService;

    @Autowired
    private IWmiLogService wmiLogService;

    @Autowired
    private ISyslogLogService syslogLogService;

    @Autowired
    private INetflowLogService netflowLogService;

    /**
     * Used only for starting and stopping policies on tabType 6 and for the datasource lookup in
     * /logs/conf.
     */
    @Autowired
    private IDataPolicyService dataPolicySrevice;

    /**
     * Turns a policy id into a PolicyVO; the policy's name, not its id, is the key that
     * commonService uses for unparsed logs.
     */
    @Autowired
    private IPolicyService policyService;

    @Autowired
    private ICommonService commonService;

    /**
     * Sends inner commands after configuration changes so that other components refresh their
     * rules or restart.
     */
    @Autowired
    private IKafkaService kafkaService;

    /**
     * Deletes a batch of configurations of one kind and returns the service's per-id result map.
     * The codes are 0 SNMP trap, 1 text, 2 database, 3 WMI, 4 netflow and 5 syslog. For any other
     * code, name stays empty and map stays null. The audit event, RULE_REFRESH and success log
     * still run in that case, and null is returned.
     */
    @RequestMapping(path = "/logs/batchaction", method = RequestMethod.DELETE) public Map<String, Object> deleteCollectorConfLog(
            @RequestBody Map<String, Object> request) throws Exception {
        // The body value is cast straight to int, so it must arrive as an integer. A missing
        // logType fails on unboxing, and a non-integer value fails on the cast.
        int type = (int) request.get("logType");
        Map<String, Object> map = null;
        // The raw cast requires "ids" to be a JSON array; its elements are used as strings without
        // being checked.
        List<String> ids = (ArrayList) request.get("ids");
        String name = "";
        if (type == 0) {
            name = "snmptraplog";
        } else if (type == 1) {
            name = "textlog";
        } else if (type == 2) {
            name = "dblog";
        } else if (type == 3) {
            name = "wmiLog";
        } else if (type == 4) {
            name = "netflow";
        } else if (type == 5) {
            name = "syslog";
        }

        // The detail text joins fixed labels with "-" and ends with the ids list's toString form,
        // for example "...-[a, b]".
        StringBuilder detail = new StringBuilder();
        detail.append("\u6570\u636e\u63a5\u5165").append("-").append("\u91c7\u96c6\u914d\u7f6e")
                .append("-").append("\u5220\u9664").append("-").append(ids);
        // The event is written before the delete, so a delete that throws leaves this entry
        // without the matching success log.
        LogUtils.addEventLog("delete " + name, "\u6570\u636e\u63a5\u5165", "\u5220\u9664",
                detail.toString());

        if (type == 0) {
            map = snmpTrapLogService.deleteSnmpTrapLog(ids);
        } else if (type == 1) {
            map = textLogService.deleteTextLog(ids);
        } else if (type == 2) {
            map = dbLogService.deleteDbLog(ids);
        } else if (type == 3) {
            map = wmiLogService.deleteWmiLog(ids);
        } else if (type == 4) {
            map = netflowLogService.deleteNetflowLog(ids);
        } else if (type == 5) {
            map = syslogLogService.deleteSysLog(ids);
        }
        // Sent after every delete, whatever the type, so that rule consumers drop the removed
        // configurations.
        kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
        LogUtils.addSuccessLog();
        return map;
    }

    /**
     * Applies "on", "off" or "clear" to a batch of ids for the tab selected by tabType. It returns
     * the service's result map with tabType added, or null when no branch matched.
     */
    @RequestMapping(path = "/collectors/logs/batchaction", method = RequestMethod.POST) public Map<String, Object> operateCollectorConfLog(
            @RequestBody Map<String, Object> request) throws Exception {
        Map<String, Object> map = null;
        List<String> ids = (ArrayList) request.get("ids");
        // Both values are read with toString, so a request missing "method" or "tabType" fails
        // with a NullPointerException before anything is logged.
        String method = request.get("method").toString();
        String tabType = request.get("tabType").toString();

        // The tab numbering here is not the same as in the delete endpoint. Here 0 is syslog, 1
        // SNMP trap, 2 text, 3 database, 4 WMI, 5 netflow and 6 policies.
        String name = "";
        if ("0".equals(tabType)) {
            name = "syslog";
        } else if ("1".equals(tabType)) {
            name = "snmptraplog";
        } else if ("2".equals(tabType)) {
            name = "textlog";
        } else if ("3".equals(tabType)) {
            name = "dblog";
        } else if ("4".equals(tabType)) {
            name = "wmiLog";
        } else if ("5".equals(tabType)) {
            name = "netflowLog";
        } else if ("6".equals(tabType)) {
            name = "flowcollector";
        }

        // Only the three known methods are audited. Any other method value writes no event,
        // matches no branch below and leaves map null.
        if ("on".equals(method)) {
            StringBuilder detail = new StringBuilder();
            detail.append("\u6570\u636e\u5904\u7406").append("-").append("\u542f\u7528").append("-").append(name)
                    .append("-").append(ids);
            LogUtils.addEventLog(method + " " + name, "\u6570\u636e\u5904\u7406",
                    "\u542f\u7528", detail.toString());
        } else if ("off".equals(method)) {
            StringBuilder detail = new StringBuilder();
            detail.append("\u6570\u636e\u5904\u7406").append("-").append("\u505c\u7528").append("-").append(name)
                    .append("-").append(ids);
            LogUtils.addEventLog(method + " " + name, "\u6570\u636e\u5904\u7406",
                    "\u505c\u7528", detail.toString());
        } else if ("clear".equals(method)) {
            StringBuilder detail = new StringBuilder();
            detail.append("\u6570\u636e\u5904\u7406").append("-").append("\u6e05\u9664").append("-").append(name)
                    .append("-").append(ids);
            LogUtils.addEventLog(method + " " + name, "\u6570\u636e\u5904\u7406",
                    "\u6e05\u9664", detail.toString());
        }
        // A tabType outside "0" to "6" reaches default and leaves map null. A later on/off still
        // sends RULE_REFRESH in that case.
        switch (tabType) {
        case "0":
            if ("on".equals(method)) {
                map = syslogLogService.startSysLog(ids);
            } else if ("off".equals(method)) {
                map = syslogLogService.stopSysLog(ids);
            } else if ("clear".equals(method)) {
                map = syslogLogService.clearUnparsedLog(ids);
            }
            break;
        case "1":
            if ("on".equals(method)) {
                map = snmpTrapLogService.startSnmpTrapLog(ids);
            } else if ("off".equals(method)) {
                map = snmpTrapLogService.stopSnmpTrapLog(ids);
            } else if ("clear".equals(method)) {
                map = snmpTrapLogService.clearUnparsedLog(ids);
            }
            break;
        case "2":
            if ("on".equals(method)) {
                map = textLogService.startTextLog(ids);
            } else if ("off".equals(method)) {
                map = textLogService.stopTextLog(ids);
            } else if ("clear".equals(method)) {
                map = textLogService.clearUnparsedLog(ids);
            }
            break;
        case "3":
            if ("on".equals(method)) {
                map = dbLogService.startDbLog(ids);
            } else if ("off".equals(method)) {
                map = dbLogService.stopDbLog(ids);
            } else if ("clear".equals(method)) {
                map = dbLogService.clearUnparsedLog(ids);
            }
            break;
        case "4":
            if ("on".equals(method)) {
                map = wmiLogService.startWmiLog(ids);
            } else if ("off".equals(method)) {
                map = wmiLogService.stopWmiLog(ids);
            } else if ("clear".equals(method)) {
                map = wmiLogService.clearUnparsedLog(ids);
            }
            break;
        case "5":
            if ("on".equals(method)) {
                map = netflowLogService.startNetflow(ids);
            } else if ("off".equals(method)) {
                map = netflowLogService.stopNetflow(ids);
            } else if ("clear".equals(method)) {
                map = netflowLogService.clearUnparsedLog(ids);
            }
            break;
        case "6":
            if ("on".equals(method)) {
                // The result of startPolicy must be a non-null mutable map, because ids whose
                // policy no longer exists are overwritten below with code 110000.
                map = dataPolicySrevice.startPolicy(ids);
                for (String id : ids) {
                    PolicyVO policy = policyService.getPolicyById(id);
                    if (policy == null) {
                        map.put(id, 110000);
                    }
                }
            } else if ("off".equals(method)) {
                map = dataPolicySrevice.stopPolicy(ids);
            } else if ("clear".equals(method)) {
                // Policies have no batch clear, so this branch builds its own map. Each id maps to
                // 110000 when no policy is found, or to the result of clearing the unparsed logs
                // stored under the policy's name. For example, ids [a, b] where only a exists give
                // {a: clear result, b: 110000}.
                map = new HashMap<>();
                for (String id : ids) {
                    PolicyVO policy = policyService.getPolicyById(id);
                    if (policy == null) {
                        map.put(id, 110000);
                        continue;
                    }
                    map.put(id, commonService.clearUnparsedLog(policy.getName()));
                }
            }
            break;
        default:
            break;
        }

        // "clear" sends no inner command. Toggling policies restarts the SETL processing, while
        // toggling any other tab only asks for a rule refresh.
        if ("on".equals(method) || "off".equals(method)) {
            if ("6".equals(tabType)) {
                kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
            } else {
                kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
            }
        }
        // tabType is echoed back so that the client can tell which tab the per-id results belong
        // to. The key shares the map with the ids themselves.
        if (map != null) {
            map.put("tabType", tabType);
        }

        LogUtils.addSuccessLog();
        return map;
    }

    /**
     * Returns the number of configurations of each kind for one collector, each count taken from
     * that kind's service. collectorId is a plain query parameter and is passed through even when
     * absent.
     */
    @RequestMapping(path = "/logs/total", method = RequestMethod.GET) public Map<String, Object> getCollectorConfNum(
            String collectorId) {
        long syslog = syslogLogService.getTotalNum(collectorId);
        long snmpTrapLog = snmpTrapLogService.getTotalNum(collectorId);
        long textLog = textLogService.getTotalNum(collectorId);
        long dbLog = dbLogService.getTotalNum(collectorId);
        long wmiLog = wmiLogService.getTotalNum(collectorId);
        long netflowLog = netflowLogService.getTotalNum(collectorId);

        Map<String, Object> map = new HashMap<>();
        map.put("syslogNum", syslog);
        map.put("snmpTrapLogNum", snmpTrapLog);
        map.put("textLogNum", textLog);
        map.put("dbLogNum", dbLog);
        map.put("wmiLogNum", wmiLog);
        map.put("netflowLogNum", netflowLog);

        return map;
    }

    /**
     * Loads every configuration of each kind for the collector and adds up each one's unparsed-log
     * count. This makes one service call per configuration, so the cost grows with the number of
     * configurations. The totals are held in int.
     */
    @RequestMapping(path = "/unparsedlog/total", method = RequestMethod.GET) public Map<String, Object> getUnparsedLogNum(
            String collectorId) {
        List<SnmpTrapLog> snmpLogs = snmpTrapLogService.getAllByCollectorId(collectorId);
        List<DbLog> dbLogs = dbLogService.getAllByCollectorId(collectorId);
        List<TextLog> textLogs = textLogService.getAllByCollectorId(collectorId);
        List<WmiLog> wmiLogs = wmiLogService.getAllByCollectorId(collectorId);
        List<Syslog> syslogs = syslogLogService.getAllByCollectorId(collectorId);
        List<Netflow> netflows = netflowLogService.getAllByCollectorId(collectorId);

        int snmpNum = 0;
        int dbNum = 0;
        int textNum = 0;
        int wmiNum = 0;
        int syslogNum = 0;
        int netflowNum = 0;

        for (SnmpTrapLog snmp : snmpLogs) {
            snmpNum += snmpTrapLogService.getUnparsedLogNum(snmp);
        }

        for (DbLog db : dbLogs) {
            dbNum += dbLogService.getUnparsedLogNum(db);
        }

        for (TextLog text : textLogs) {
            textNum += textLogService.getUnparsedLogNum(text);
        }

        for (WmiLog wmi : wmiLogs) {
            wmiNum += wmiLogService.getUnparsedLogNum(wmi);
        }

        for (Syslog syslog : syslogs) {
            syslogNum += syslogLogService.getUnparsedLogNum(syslog);
        }

        for (Netflow netflow : netflows) {
            netflowNum += netflowLogService.getUnparsedLogNum(netflow);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("syslogUnparsedLogNum", syslogNum);
        map.put("snmpTrapUnparsedLogNum", snmpNum);
        map.put("textUnparsedLogNum", textNum);
        map.put("dbUnparsedLogNum", dbNum);
        map.put("wmiUnparsedLogNum", wmiNum);
        map.put("netflowUnparsedLogNum", netflowNum);
        return map;
    }

    /**
     * Returns the whole unparsed-log detail list for one configuration or policy, passing encode
     * through to the service. Tabs 0 to 5 query by the configuration id. Tab 6 first resolves the
     * policy and then queries by its name.
     */
    @RequestMapping(path = "/unparsedlog", method = RequestMethod.GET) public CommonListResponse listUnparsedLogDetail(
            @RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size, String id, String tabType, String encode)
            throws BaseException {
        List<UnparsedLogVO> list = null;
        // A switch on a null String throws, so a request without tabType fails here rather than
        // returning an empty list.
        switch (tabType) {
        case "0":
            list = syslogLogService.getUnparsedLogDetail(id, encode);
            break;
        case "1":
            list = snmpTrapLogService.getUnparsedLogDetail(id, encode);
            break;
        case "2":
            list = textLogService.getUnparsedLogDetail(id, encode);
            break;
        case "3":
            list = dbLogService.getUnparsedLogDetail(id, encode);
            break;
        case "4":
            list = wmiLogService.getUnparsedLogDetail(id, encode);
            break;
        case "5":
            list = netflowLogService.getUnparsedLogDetail(id, encode);
            break;
        case "6":
            // A blank policy id skips the lookup, so list stays null and an empty response
            // follows.
            if (StringUtils.isBlank(id)) {
                break;
            }
            PolicyVO policy = policyService.getPolicyById(id);
            if (policy != null) {
                list = commonService.getUnparsedLogDetail(policy.getName(), encode);
            }
            break;
        default:
            break;
        }
        CommonListResponse clr = new CommonListResponse();
        // An unknown tab, blank id or missing policy leaves list null. The response then carries
        // an empty data list, and its total is not set.
        if (list != null) {
            clr.setTotal(list.size());
        } else {
            list = new ArrayList<>();
        }
        clr.setData(list);
        return clr;
    }

    /**
     * Pages the syslog sources of a collector filtered by ip. A page or size below 1 is reset to 1
     * or 10, and orderColumn must match one of the four names in the pattern.
     */
    @RequestMapping(path = "/syslogs/info", method = RequestMethod.GET) public CommonListResponse listSyslog(
            @RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn, String order,
            String collectorId, String ip) throws BaseException {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }

        CommonUtils.validateParam(orderColumn, "(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);

        CommonListResponse clr = new CommonListResponse();
        // These two orderings are done in memory. The whole filtered list is sorted with
        // SyslogComparator and sliced. The ip and enable orderings are instead paged by the
        // database through a Pageable.
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<Syslog> list = syslogLogService.listSyslogInfos(collectorId, ip);
            SyslogComparator comparator = new SyslogComparator(orderColumn, order);
            list.sort(comparator);
            // num is the exclusive end, capped at the list size, and the start is capped at num so
            // that a page past the end gives an empty slice. With 23 items and size 10, page 3
            // gives items 20 to 22. Page 4 gives start min(30, 23) = 23, which is empty.
            int num = page * size > list.size() ? list.size() : page * size;

            // subList is a view backed by the sorted list. The total reports the full filtered
            // size, not the slice size.
            List<Syslog> data = list.subList(Math.min((page - 1) * size, num), num);
            clr.setTotal(list.size());
            clr.setData(data);
        } else {
            Pageable pageable = CommonUtils.createQueryPage(page, size, orderColumn, order);
            Page<Syslog> info = syslogLogService.listSyslogInfos(pageable, collectorId, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }

        return clr;
    }

    /**
     * Same flow as /syslogs/info, but filters by searchKey and status instead of ip. The default
     * status of -1 is passed on to the service unchanged.
     */
    @RequestMapping(path = "/syslogs/list", method = RequestMethod.GET) public CommonListResponse listSyslog(
            @RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
            @RequestParam(required = false, defaultValue = "-1") int status, String order, String collectorId,
            String searchKey) throws BaseException {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }

        CommonUtils.validateParam(orderColumn, "(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);

        CommonListResponse clr = new CommonListResponse();
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<Syslog> list = syslogLogService.listSyslogInfos(collectorId, searchKey, status);
            SyslogComparator comparator = new SyslogComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;

            List<Syslog> data = list.subList(Math.min((page - 1) * size, num), num);
            clr.setTotal(list.size());
            clr.setData(data);
        } else {
            Pageable pageable = CommonUtils.createQueryPage(page, size, orderColumn, order);
            Page<Syslog> info = syslogLogService.listSyslogInfos(pageable, collectorId, searchKey, status);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }

        return clr;
    }

    /**
     * Netflow form of /syslogs/info: it clamps page and size the same way and uses the same
     * ordering check, the same in-memory slice for latestLogTime and unparsedLog, and
     * NetflowComparator.
     */
    @RequestMapping(path = "/netflows/info", method = RequestMethod.GET) public CommonListResponse listNetflow(
            @RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn, String order,
            String collectorId, String ip) throws BaseException {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }

        CommonUtils.validateParam(orderColumn, "(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);

        CommonListResponse clr = new CommonListResponse();
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<Netflow> list = netflowLogService.listNetflowInfos(collectorId, ip);
            NetflowComparator comparator = new NetflowComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;

            List<Netflow> data = list.subList(Math.min((page - 1) * size, num), num);
            clr.setTotal(list.size());
            clr.setData(data);
        } else {
            // The Pageable is built with CommonUtils.createPage here, while the other three
            // listings use createQueryPage.
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<Netflow> info = netflowLogService.listNetflowInfos(pageable, collectorId, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }

        return clr;
    }

    /**
     * Netflow counterpart of the /syslogs/list listing.
     */
    @RequestMapping(path = "/netflows/list", method = RequestMethod.GET) public CommonListResponse listNetflow(
            @RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
            @RequestParam(required = false, defaultValue = "-1") int status, String order, String collectorId,
            String searchKey) throws BaseException {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }

        CommonUtils.validateParam(orderColumn, "(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);

        CommonListResponse clr = new CommonListResponse();
        // As in the syslog listing, the in-memory sort covers only these two columns, and the
        // slice end is capped at the list size.
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<Netflow> list = netflowLogService.listNetflowInfos(collectorId, searchKey, status);
            NetflowComparator comparator = new NetflowComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;

            List<Netflow> data = list.subList(Math.min((page - 1) * size, num), num);
            clr.setTotal(list.size());
            clr.setData(data);
        } else {
            Pageable pageable = CommonUtils.createQueryPage(page, size, orderColumn, order);
            Page<Netflow> info = netflowLogService.listNetflowInfos(pageable, collectorId, searchKey, status);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }

        return clr;
    }

    /**
     * Looks up the policy relation for a datasource. When none exists, it returns a new relation
     * with an empty policyId, so the response body is never null.
     */
    @RequestMapping(path = "/logs/conf", method = RequestMethod.GET) public DatasourcePolicyRelation getDpRelation(
            String datasourceId) {
        DatasourcePolicyRelation dpr = dataPolicySrevice.findPolicyByDatasourceId(datasourceId);
        if (dpr != null) {
            return dpr;
        }
        DatasourcePolicyRelation relation = new DatasourcePolicyRelation();
        relation.setPolicyId("");
        return relation;
    }
}
