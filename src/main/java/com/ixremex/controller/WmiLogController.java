/*
 * Spring REST endpoints create, modify and page through WmiLog collection configurations, passing
 * all storage work to wmiLogService. Create and modify write an event-log entry first, then reject
 * binding errors, call the service and write a success log. Modify also sends a RULE_REFRESH inner
 * command through kafkaService. Each of the three list endpoints checks its sort column, then
 * calls a private helper. If a page past the end comes back empty, the endpoint runs the query
 * again for page 1. A helper sorts and slices the full list in memory for some columns, and hands
 * paging to the service through a Pageable for the others.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.service.comparator.WmiComparator;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.request.CreateWmiRequest;
import com.ixremex.collector.service.request.ModifyWmiRequest;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.response.CommonCreateResponse;
import com.ixremex.response.CommonListResponse;

import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * WINDOWS服务器日志采集管理
 *
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class WmiLogController {

    private static final Logger logger = LoggerFactory.getLogger(WmiLogController.class);

    @Autowired
    private IWmiLogService wmiLogService;

    /**
     * Only modifyWmiLog uses this, to broadcast a rule refresh after an update succeeds.
     */
    @Autowired
    private IKafkaService kafkaService;

    /**
     * 创建WMI日志采集配置
     */
    @RequestMapping(path = "/wmilogs",method = RequestMethod.POST)
    public CommonCreateResponse addWmiLog(@Valid @RequestBody CreateWmiRequest request, BindingResult bindingResult) throws Exception{
        // The request is logged before validation, so invalid requests also appear in the log.
        logger.info("enter addWmiLog, request={}", request);
        StringBuilder detail = new StringBuilder();
        // The audit detail joins escaped label segments with "-" and appends the IP with no
        // separator.
        detail.append("\u6570\u636e\u63a5\u5165").append("-")
                .append("\u91c7\u96c6\u914d\u7f6e").append("-")
                .append("\u65b0\u589e").append("-")
                .append("WMI\u65e5\u5fd7").append(request.getIp());
        // The event entry is written before the binding check, so requests that fail validation
        // still produce one; addSuccessLog is reached only if the service call returns without
        // throwing.
        LogUtils.addEventLog("add wmiLog", "\u6570\u636e\u63a5\u5165", "\u65b0\u589e", detail.toString());
        if (bindingResult.hasErrors()) {
            // No method parameter is given; the binding errors travel inside the exception through
            // bindingResult.
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        // The service returns the new record's id, which is wrapped in the create response.
        String id = wmiLogService.addWmiLog(request);
        LogUtils.addSuccessLog();
        logger.info("exit addWmiLog, id={}", id);
        return new CommonCreateResponse(id);
    }

    /**
     * 修改WMI日志采集配置
     */
    @RequestMapping(path="/wmilogs/{id}",method = RequestMethod.PUT)
    public WmiLog modifyWmiLog(@PathVariable String id,@Valid @RequestBody ModifyWmiRequest request,BindingResult bindingResult) throws Exception{
        // The path id overwrites any id in the body, and it is set before logging so the log shows
        // the id actually used.
        request.setId(id);
        logger.info("enter modifyWmiLog, request={}", request);
        StringBuilder detail = new StringBuilder();
        detail.append("\u6570\u636e\u63a5\u5165").append("-")
                .append("\u91c7\u96c6\u914d\u7f6e").append("-")
                .append("\u4fee\u6539").append("-")
                .append("WMI\u65e5\u5fd7").append(id);
        LogUtils.addEventLog("modify wmiLog", "\u6570\u636e\u63a5\u5165", "\u4fee\u6539", detail.toString());
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        WmiLog log = wmiLogService.modifyWmiLog(request);
        // The refresh command is sent only after modifyWmiLog returns; if the update throws, no
        // command goes out.
        kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
        LogUtils.addSuccessLog();
        logger.info("exit modifyWmiLog, log={}", log);
        return log;
    }

    /**
     * 分页查询WMI日志采集信息（按时间排序使用）
     */
    @RequestMapping(path = "/wmilogs",method = RequestMethod.GET)
    public CommonListResponse queryWmiLog(@RequestParam(required = false, defaultValue = "1") int page,
                                          @RequestParam(required = false, defaultValue = "10") int size,
                                          @RequestParam(required = false, defaultValue = "state") String orderColumn,
                                          String order, String collectorId, String state, String ip) throws BaseException {
        // The sort column must match one of the listed alternatives and is checked together with
        // order.
        CommonUtils.validateParam(orderColumn, "(osVersion)|(ip)|(state)|(latestLogTime)", order);
        CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, state, ip);
        // The second query covers two cases: an out-of-range in-memory page that leaves data
        // unset, and an empty page from the service. Example: with 25 records and size 10, page 5
        // returns page 1 instead.
        if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
            clr = getLog(1, size, orderColumn, order, collectorId, state, ip);
        }
        return clr;
    }

    /**
     * This helper filters by collectorId, state and ip, and returns a total and one page of data.
     */
    private CommonListResponse getLog(int page, int size, String orderColumn, String order, String collectorId, String state, String ip) {
        // Page numbers are 1-based; values below 1 become 1, and sizes below 1 fall back to 10.
        if (page < 1) {
            page = 1;
        }

        if (size < 1) {
            size = 10;
        }

        CommonListResponse clr = new CommonListResponse();
        // For latestLogTime the whole filtered list is fetched and ordered with WmiComparator, so
        // total is the full list size.
        if ("latestLogTime".equals(orderColumn)) {
            List<WmiLog> list = wmiLogService.listWmiLogInfos(collectorId, state, ip);
            WmiComparator comparator = new WmiComparator(orderColumn, order);
            list.sort(comparator);
            // num is min(page*size, list size). Example: 25 items, size 10, page 3 gives num 25,
            // so the slice is 20 to 25, five items.
            int num = page * size > list.size() ? list.size() : page * size;
            // When the start index is past num (page 4 in the example above: 30 > 25), data and
            // total stay unset, and the caller's fallback then fires.
            if ((page - 1) * size <= num) {
                List<WmiLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            // All other columns are paged and sorted by the service through a Pageable built from
            // page, size, column and order.
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<WmiLog> info = wmiLogService.listWmiLogInfos(pageable, collectorId, state, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }

        return clr;
    }

    /**
     *分页查询WMI日志采集信息（按时间，未解析日志数排序使用）
     */
    @RequestMapping(path = "/wmilogs/info",method = RequestMethod.GET)
    public CommonListResponse listWmiLog(@RequestParam(required = false, defaultValue = "1") int page,
                                         @RequestParam(required = false, defaultValue = "10") int size,
                                         @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
                                         String order, String collectorId, String ip) throws BaseException {
        // This endpoint allows enable and unparsedLog but not state, and it takes no state filter.
        CommonUtils.validateParam(orderColumn, "(osVersion)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);
        CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, ip);
        if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
            clr = getLog(1, size, orderColumn, order, collectorId, ip);
        }
        return clr;
    }

    /**
     * The shape is the same as the state-filtered helper, but it filters only by collectorId and
     * ip. Sorting happens in memory for both latestLogTime and unparsedLog, which also covers the
     * default column.
     */
    private CommonListResponse getLog(int page, int size, String orderColumn, String order, String collectorId, String ip) {
        if (page < 1) {
            page = 1;
        }

        if (size < 1) {
            size = 10;
        }

        CommonListResponse clr = new CommonListResponse();
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<WmiLog> list = wmiLogService.getWmiLogInfos(collectorId, ip);
            WmiComparator comparator = new WmiComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;
            if ((page - 1) * size <= num) {
                List<WmiLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<WmiLog> info = wmiLogService.getWmiLogInfos(pageable, collectorId, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }

        return clr;
    }

    /**
     * 分页查询WMI日志采集信息
     */
    @RequestMapping(path = "/wmilogs/list", method = RequestMethod.GET)
    public CommonListResponse listWmiLog(@RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
            @RequestParam(required = false, defaultValue = "-1") int status,
            String order, String collectorId, String searchKey) throws BaseException {
        // Same sort whitelist as /wmilogs/info; here searchKey stands in for ip, and status
        // defaults to -1.
        CommonUtils.validateParam(orderColumn, "(osVersion)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);
        CommonListResponse clr = getLogNew(page, size, orderColumn, order, collectorId, searchKey, status );
        if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
            clr = getLogNew(1, size, orderColumn, order, collectorId, searchKey,status);
        }
        return clr;
    }

    /**
     * The paging arithmetic matches getLog, and searchKey and status go unchanged to both service
     * overloads.
     */
    private CommonListResponse getLogNew(int page, int size, String orderColumn, String order, String collectorId, String searchKey, int status) {
        if (page < 1) {
            page = 1;
        }

        if (size < 1) {
            size = 10;
        }

        CommonListResponse clr = new CommonListResponse();
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<WmiLog> list = wmiLogService.getWmiLogInfos(collectorId, searchKey, status);
            WmiComparator comparator = new WmiComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;
            if ((page - 1) * size <= num) {
                List<WmiLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<WmiLog> info = wmiLogService.getWmiLogInfos(pageable, collectorId, searchKey, status);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }

        return clr;
    }

}
