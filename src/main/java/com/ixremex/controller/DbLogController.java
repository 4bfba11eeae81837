/*
 * Serves REST endpoints that create and modify database-log collection configurations and list
 * them in three paged views. Create and modify write an event log before validation, and a success
 * log only after the service call returns. Modify also sends a RULE_REFRESH inner command through
 * Kafka. Each list endpoint checks the sort column first. It then calls a private helper that
 * either pages through a Pageable built by CommonUtils or, for in-memory sort columns, loads the
 * full filtered list, sorts it with DbComparator and slices it. If a page after the first comes
 * back empty, the endpoint asks for page 1 instead.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.service.comparator.DbComparator;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.request.CreateDbRequest;
import com.ixremex.collector.service.request.ModifyDbRequest;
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

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class DbLogController {

    private static final Logger logger = LoggerFactory.getLogger(DbLogController.class);

    /**
     * Backs every create, modify and list call in this controller.
     */
    @Autowired
    private IDbLogService dbLogService;

    /**
     * Used only by modifyDbLog, to send the rule refresh command after a successful change.
     */
    @Autowired
    private IKafkaService kafkaService;

    /**
     * 数据库日志采集配置
     *
     * @param request       请求体
     * @param bindingResult 校验结果
     * @return 返回数据库日志配置模板的创建Id
     */
    @RequestMapping(path = "/dblogs", method = RequestMethod.POST)
    public CommonCreateResponse addDbLog(@Valid @RequestBody CreateDbRequest request,
                                                       BindingResult bindingResult) throws Exception {
        logger.info("enter addDbLog, request={}", request);
        // The audit detail joins the category labels with hyphens and then appends the request IP
        // directly, with no separator before it.
        StringBuilder detail = new StringBuilder();
        detail.append("数据接入").append("-")
                .append("采集配置").append("-")
                .append("新增").append("-")
                .append("数据库日志").append(request.getIp());
        // The event log is written before the validation check, so a rejected request still leaves
        // an event entry but never reaches addSuccessLog.
        LogUtils.addEventLog("add dblog", "数据接入", "新增", detail.toString());

        // Binding errors are rethrown as Spring's standard validation exception, so the service is
        // never called with an invalid request.
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        // The service returns the id of the new configuration, which is wrapped in
        // CommonCreateResponse.
        String id = dbLogService.addDbLog(request);
        LogUtils.addSuccessLog();

        logger.info("exit addDbLog, id={}", id);
        return new CommonCreateResponse(id);
    }

    /**
     * 数据库日志采集配置修改
     *
     * @param id            数据库日志采集配置--修改模板的id
     * @param request       请求体
     * @param bindingResult 校验结果
     */
    @RequestMapping(path = "/dblogs/{id}", method = RequestMethod.PUT)
    public DbLog modifyDbLog(@PathVariable String id,
                              @Valid @RequestBody ModifyDbRequest request,
                              BindingResult bindingResult) throws Exception {
        // The path id overwrites any id in the body, so the URL alone decides which configuration
        // is changed; it is set before logging so the logged request already shows it.
        request.setId(id);
        logger.info("enter modifyDbLog, request={}", request);
        StringBuilder detail = new StringBuilder();
        detail.append("数据接入").append("-")
                .append("采集配置").append("-")
                .append("修改").append("-")
                .append("数据库日志").append(id);
        // As in addDbLog, the event entry is recorded even when validation then fails.
        LogUtils.addEventLog("modify dblog", "数据接入", "修改", detail.toString());

        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }

        DbLog log = dbLogService.modifyDbLog(request);
        // Sent only after modifyDbLog returns, so a modification that throws triggers no refresh;
        // addDbLog sends no such command.
        kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);

        LogUtils.addSuccessLog();
        logger.info("exit modifyDbLog, log={}", log);
        return log;
    }

    /**
     * 数据库日志--模板列表
     *
     * @param page        分页页数
     * @param size        分页每页大小
     * @param orderColumn 排序的字段名称 (dbType)|(dbName)|(dataType)|(ip)|(state)|(latestLogTime)
     * @param order       排序
     * @param collectorId 模板id
     * @param state       模板状态
     * @param ip          ip
     * @throws BaseException 基础异常
     * @return CommonListResponse 查询列表
     */
    @RequestMapping(path = "/dblogs", method = RequestMethod.GET)
    public CommonListResponse queryDbLog(@RequestParam(required = false, defaultValue = "1") int page,
                                         @RequestParam(required = false, defaultValue = "10") int size,
                                         @RequestParam(
                                                 required = false,
                                                 defaultValue = "state"
                                         ) String orderColumn, String order, String collectorId, String state, String ip) throws BaseException {
        // Checks orderColumn against the allowed column pattern, together with order, before any
        // query runs; this is where the declared BaseException can come from.
        CommonUtils.validateParam(orderColumn, "(dbType)|(dbName)|(dataType)|(ip)|(state)|(latestLogTime)", order);
        CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, state, ip);
        // An empty or missing data list on a later page is answered with page 1. For example, page
        // 5 with size 10 and 12 rows leaves data unset in the in-memory path, so the first 10 rows
        // are returned instead.
        if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
            clr = getLog(1, size, orderColumn, order, collectorId, state, ip);
        }
        return clr;
    }

    /**
     * Builds one page of templates filtered by collectorId, state and ip. A page below 1 becomes
     * 1, and a size below 1 becomes 10.
     */
    private CommonListResponse getLog(int page, int size, String orderColumn, String order, String collectorId,
                                          String state, String ip) {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }
        CommonListResponse clr = new CommonListResponse();
        // Only latestLogTime is sorted in memory here: the whole filtered list is loaded, sorted
        // by DbComparator for the column and direction, and then sliced.
        if ("latestLogTime".equals(orderColumn)) {
            List<DbLog> list = dbLogService.listDbLogInfos(collectorId, state, ip);
            DbComparator comparator = new DbComparator(orderColumn, order);
            list.sort(comparator);
            // num is the exclusive end index, capped at the list size. For example, page 2, size
            // 10 and 15 rows give num 15 and the slice from 10 to 15, which holds 5 rows.
            int num = page * size > list.size() ? list.size() : page * size;
            // When the start index lies past num, neither total nor data is set, and the caller
            // reads that as an empty page. For example, page 3 with size 10 and 15 rows gives a
            // start of 20, which is greater than 15. subList returns a view backed by the sorted
            // list.
            if ((page - 1) * size <= num) {
                List<DbLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            // Every other allowed column is sorted and paged by the service through the Pageable,
            // and the total is the page's total element count, not the size of the returned slice.
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<DbLog> info = dbLogService.listDbLogInfos(pageable, collectorId, state, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }
        return clr;
    }

    /**
     * 数据库日志--采集列表
     *
     * @param page        分页页数
     * @param size        分页每页大小
     * @param orderColumn 排序的字段名称 (dbType)|(dbName)|(dataType)|(ip)|(enable)|(latestLogTime)|(unparsedLog)
     * @param order       排序
     * @param collectorId 模板id
     * @param ip          ip
     * @throws BaseException 基础异常
     * @return CommonListResponse 查询列表
     */
    @RequestMapping(path = "/dblogs/info", method = RequestMethod.GET)
    public CommonListResponse listDbLog(@RequestParam(required = false, defaultValue = "1") int page,
                                              @RequestParam(required = false, defaultValue = "10") int size,
                                              @RequestParam(
                                                      required = false,
                                                      defaultValue = "unparsedLog"
                                              ) String orderColumn, String order, String collectorId, String ip) throws BaseException {
        // This view also allows enable and unparsedLog as sort columns, and it defaults to
        // unparsedLog instead of state.
        CommonUtils.validateParam(orderColumn, "(dbType)|(dbName)|(dataType)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);
        CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, ip);
        // Same fallback to page 1 as the template list when a later page is empty.
        if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
            clr = getLog(1, size, orderColumn, order, collectorId, ip);
        }
        return clr;
    }

    /**
     * Helper for the collection list. It filters only by collectorId and ip through getDbLogInfos
     * and treats both latestLogTime and unparsedLog as in-memory sort columns. Its defaults and
     * slice arithmetic match the template helper.
     */
    private CommonListResponse getLog(int page, int size, String orderColumn, String order, String collectorId,
                                          String ip) {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }
        CommonListResponse clr = new CommonListResponse();
        // Both in-memory columns take the full-list path; any other column goes to the service as
        // a Pageable.
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<DbLog> list = dbLogService.getDbLogInfos(collectorId, ip);
            DbComparator comparator = new DbComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;
            if ((page - 1) * size <= num) {
                List<DbLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<DbLog> info = dbLogService.getDbLogInfos(pageable, collectorId, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }
        return clr;
    }

    /**
     * 数据接入-数据库日志列表
     *
     * @param page        分页页数
     * @param size        分页每页大小
     * @param orderColumn 排序的字段名称 (dbType)|(dbName)|(dataType)|(ip)|(enable)|(latestLogTime)|(unparsedLog)
     * @param status      状态
     * @param order       排序
     * @param collectorId 模板id
     * @param searchKey   搜索关键字
     * @throws BaseException 基础异常
     * @return CommonListResponse 查询列表
     */
    @RequestMapping(path = "/dblogs/list", method = RequestMethod.GET)
    public CommonListResponse listDbLog(@RequestParam(required = false, defaultValue = "1") int page,
                                        @RequestParam(required = false, defaultValue = "10") int size,
                                        @RequestParam(
                                                required = false,
                                                defaultValue = "unparsedLog"
                                        ) String orderColumn,
                                        @RequestParam(required = false, defaultValue = "-1") int status,
                                        String order, String collectorId, String searchKey) throws BaseException {
        // Same sort-column rules as the collection list, checked before the status and searchKey
        // filters are used.
        CommonUtils.validateParam(orderColumn, "(dbType)|(dbName)|(dataType)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);
        // status defaults to -1 when absent and is passed to the service unchanged, together with
        // collectorId and searchKey.
        CommonListResponse clr = getLogNew(page, size, orderColumn, order, collectorId, searchKey, status);
        if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
            clr = getLogNew(1, size, orderColumn, order, collectorId, searchKey, status);
        }
        return clr;
    }

    /**
     * Same paging defaults, in-memory sorting and slicing as the collection helper, but the
     * service calls take searchKey and status in place of ip.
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
            List<DbLog> list = dbLogService.getDbLogInfos(collectorId, searchKey, status);
            DbComparator comparator = new DbComparator(orderColumn, order);
            list.sort(comparator);
            // An out-of-range start again leaves total and data unset, which makes the caller
            // retry with page 1.
            int num = page * size > list.size() ? list.size() : page * size;
            if ((page - 1) * size <= num) {
                List<DbLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<DbLog> info = dbLogService.getDbLogInfos(pageable, collectorId, searchKey, status);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }
        return clr;
    }
}
