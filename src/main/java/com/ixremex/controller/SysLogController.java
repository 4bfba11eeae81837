/*
 * Serves the syslog collection configuration under /basp/api/v1: a paged list, lookup by id,
 * create and modify, all delegating to ISyslogLogService. The list endpoint picks one of two
 * paging paths: latestLogTime sorting is done in memory over the full filtered list, while ip and
 * enable sorting goes to the service as a Pageable. Create and modify first record an event with
 * LogUtils, then check bean validation and call the service, and call LogUtils.addSuccessLog only
 * when all of that succeeds.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.request.CreateSysLogRequest;
import com.ixremex.collector.service.request.ModifySysRequest;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.response.CommonListResponse;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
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
@RequestMapping(value = "/basp/api/v1")
public class SysLogController {

	private static final Logger logger = LoggerFactory.getLogger(SysLogController.class);
	@Autowired
	private ISyslogLogService syslogLogService;

	/**
	 * syslog 日志查询
	 * 
	 * @param page
	 * @param size
	 * @param orderColumn
	 * @param state
	 * @param order
	 * @param collectorId
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/syslogs", method = RequestMethod.GET)
	public CommonListResponse querySysLog(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false, defaultValue = "enable") String orderColumn,
			@RequestParam(required = false, defaultValue = "-1") int state, String order, String collectorId, String ip)
			throws Exception {
		CommonListResponse clr = new CommonListResponse();
		try {
			// orderColumn is passed, together with order, with the pattern of the three allowed
			// columns ip, enable and latestLogTime before any query runs.
			CommonUtils.validateParam(orderColumn, "(ip)|(enable)|(latestLogTime)", order);
			// latestLogTime is handled by in-memory sorting in getMemorySortLog; every other
			// column goes to getDbSortLog.
			if ("latestLogTime".equals(orderColumn)) {
				clr = getMemorySortLog(page, size, orderColumn, order, collectorId, state, ip);
			} else {
				clr = getDbSortLog(page, size, orderColumn, order, collectorId, state, ip);
				// When a database page past page 1 comes back empty, the query is repeated for
				// page 1, so a request for page 5 over 12 rows with size 10 returns rows 1 to 10
				// instead of nothing.
				if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
					clr = getDbSortLog(1, size, orderColumn, order, collectorId, state, ip);
				}
			}
			return clr;
		} catch (Exception e) {
			logger.error("syslog采集配置查询失败", e);
			throw e;
		}
	}

	/**
	 * Builds a Pageable from page, size and sort and copies the page content and total element
	 * count into the response; a null page from the service gives an empty list with total left
	 * unset.
	 */
	private CommonListResponse getDbSortLog(int page, int size, String orderColumn, String order, String collectorId,
			int state, String ip) {
		CommonListResponse clr = new CommonListResponse();

		Pageable pageable = CommonUtils.createQueryPage(page, size, orderColumn, order);

		Page<Syslog> sysLogInfo = syslogLogService.listSyslogByIpAndStatus(pageable, collectorId, ip, state);
		if (sysLogInfo != null) {
			clr.setData(sysLogInfo.getContent());
			clr.setTotal(sysLogInfo.getTotalElements());
		} else {
			clr.setData(new ArrayList<Syslog>());
		}
		return clr;
	}

	/**
	 * Loads every syslog matching collectorId, ip and state, sorts those with a latest log time
	 * and slices one page out of the whole list.
	 */
	private CommonListResponse getMemorySortLog(int page, int size, String orderColumn, String order,
			String collectorId, int state, String ip) {

		CommonListResponse clr = new CommonListResponse();
		// Page 0 or below is page 1, as in getDbSortLog.
		page = Math.max(page, 1);
		List<Syslog> sysLogInfo = syslogLogService.listSyslogByIpAndStatus(collectorId, ip, state);
		List<Syslog> emptyList = new ArrayList<>();
		List<Syslog> nonEmptyList = new ArrayList<>();

		// Entries whose latest log time is null or empty go into emptyList and are appended after
		// the sorted ones, so they sit at the end in both ASC and DESC order.
		sysLogInfo.stream().forEach(syslog -> {
			if (syslog.getLatestLogTime() != null && !"".equals(syslog.getLatestLogTime())) {
				nonEmptyList.add(syslog);
			} else {
				emptyList.add(syslog);
			}
		});

		if (CollectionUtils.isNotEmpty(sysLogInfo)) {
			// 对日志时间排序
			if ("ASC".equalsIgnoreCase(order)) {
				nonEmptyList.sort((p1, p2) -> p1.getLatestLogTime().compareTo(p2.getLatestLogTime()));
			} else {
				nonEmptyList.sort((p1, p2) -> p2.getLatestLogTime().compareTo(p1.getLatestLogTime()));
			}
			nonEmptyList.addAll(emptyList);
			// num is the exclusive end index, capped at the list size: with 25 rows and size 10,
			// page 3 gives num 25 and the slice 20 to 25.
			int num = page * size > nonEmptyList.size() ? nonEmptyList.size() : page * size;

			// 请求页超出范围时返回空结果
			if ((page - 1) * size > num) {
				return clr;
			}

			List<Syslog> data = nonEmptyList.subList((page - 1) * size, num);
			clr.setTotal(nonEmptyList.size());
			clr.setData(data);

		} else {
			clr.setData(new ArrayList<Syslog>());
		}
		return clr;
	}

	/**
	 * syslog 日志查询(单个)
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = "/getSyslog/{id}", method = RequestMethod.GET)
	public Syslog getSyslogById(@PathVariable String id) {

		return syslogLogService.findById(id);
	}

	/**
	 * modify Syslog
	 * 
	 * @param id
	 * @param modifySysRequest
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/modifySyslog/{id}", method = RequestMethod.PUT)
	public Syslog modifySysLog(@PathVariable String id, @Valid @RequestBody ModifySysRequest modifySysRequest,
			BindingResult bindingResult) throws Exception {
		Syslog syslog = null;
		try {
			// The id from the path is set on the request, overriding any id carried in the body.
			modifySysRequest.setId(id);
			logger.info("enter modifySysLog, request={}", modifySysRequest);
			StringBuilder detail = new StringBuilder();
			detail.append("数据接入").append("-").append("采集配置").append("-").append("修改").append("-").append("syslog日志")
					.append(id);

			// The event is recorded before the validation check, so rejected requests still
			// produce it.
			LogUtils.addEventLog("modify syslog", "数据接入", "修改", detail.toString());

			if (bindingResult.hasErrors()) {
				// Validation errors become a MethodArgumentNotValidException, thrown before the
				// service is called.
				throw new MethodArgumentNotValidException(null, bindingResult);
			}
			syslog = syslogLogService.modifySysLog(modifySysRequest);
			LogUtils.addSuccessLog();
			logger.info("exit modifySysLog, log={}", syslog);

			return syslog;
		} catch (Exception e) {
			logger.error("Syslog 修改失败", e);
			throw e;
		}
	}

	/**
	 * create Syslog
	 * 
	 * @param createSysLogRequest
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/createSyslog", method = RequestMethod.POST)
	public Syslog createSyslog(@Valid @RequestBody CreateSysLogRequest createSysLogRequest,
			BindingResult bindingResult) throws Exception {
		Syslog syslog = null;
		try {
			logger.info("enter add SysLog, request={}", createSysLogRequest);
			StringBuilder detail = new StringBuilder();
			detail.append("数据接入").append("-").append("采集配置").append("-").append("新增").append("-").append("syslog日志");

			// Same order as modifySysLog: event logged, validation checked, service called,
			// success marked.
			LogUtils.addEventLog("add syslog", "数据接入", "新增", detail.toString());

			if (bindingResult.hasErrors()) {
				throw new MethodArgumentNotValidException(null, bindingResult);
			}
			syslog = syslogLogService.createSyslog(createSysLogRequest);

			LogUtils.addSuccessLog();
			logger.info("exit add SysLog, log={}", syslog);
			return syslog;
		} catch (Exception e) {
			logger.error("Syslog 修改失败", e);
			throw e;
		}
	}
}
