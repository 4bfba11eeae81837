/*
 * Manages SNMP trap log collection entries under /basp/api/v1: creation, update and three paged
 * query endpoints. Create and modify write an event log through LogUtils, check bean validation,
 * then call ISnmpTrapLogService; modify also sends InnerCmd.RULE_REFRESH through IKafkaService.
 * Each query validates the sort column against an allowed pattern. It then pages either through
 * the service with a Pageable or, for certain columns, by loading the whole filtered list, sorting
 * it with SnmpComparator and slicing it in memory. If a page past the first comes back empty, each
 * query endpoint retries page 1.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.service.comparator.SnmpComparator;
import com.ixremex.collector.service.intf.ICollectorService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.request.CreateSnmpRequest;
import com.ixremex.collector.service.request.ModifySnmpRequest;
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
 * SnmpTrapLog Controller
 *
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class SnmpTrapLogController{

	private static final Logger logger = LoggerFactory.getLogger(SnmpTrapLogController.class);
	@Autowired
	private ISnmpTrapLogService snmpTrapLogService;
	@Autowired
	private ICollectorService collectorService;
	@Autowired
	private IKafkaService kafkaService;
	
	/**
	 * The event log is written before validation, so rejected requests still leave an entry; on
	 * success the new id from the service is returned.
	 */
	@RequestMapping(path = "/snmplogs", method = RequestMethod.POST)
	public CommonCreateResponse addSnmpTrapLog(@Valid @RequestBody CreateSnmpRequest request, BindingResult bindingResult) throws Exception {
        logger.info("enter addSnmpTrapLog, request={}", request);
        
        StringBuilder detail = new StringBuilder();
		// The detail joins section labels with hyphens and appends the ip directly after the
		// SnmpTrap label, with no separator.
		detail.append("数据接入").append("-").append("采集配置").append("-").append("新增").append("-")
				.append("SnmpTrap日志").append(request.getIp());
		LogUtils.addEventLog("add snmptraplog", "数据接入", "新增", detail.toString());
		
        if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
		String id = snmpTrapLogService.addSnmpTrapLog(request);
		LogUtils.addSuccessLog();
		logger.info("exit addSnmpTrapLog, id={}", id);
		return new CommonCreateResponse(id);
	}
	
	@RequestMapping(path = "/snmplogs/{id}", method = RequestMethod.PUT)
	public SnmpTrapLog modifySnmpTrapLog(@PathVariable String id,
			@Valid @RequestBody ModifySnmpRequest request, BindingResult bindingResult) throws Exception {
		// The path id overwrites any id in the body, so the service always updates the entry named
		// in the URL.
		request.setId(id);
        logger.info("enter modifySnmpTrapLog, request={}", request);
        
        StringBuilder detail = new StringBuilder();
		detail.append("数据接入").append("-").append("采集配置").append("-").append("修改").append("-")
				.append("SnmpTrap日志").append(id);
		LogUtils.addEventLog("modify snmptraplog", "数据接入", "修改", detail.toString());
        
        if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}
		SnmpTrapLog log = snmpTrapLogService.modifySnmpTrapLog(request);
		// The refresh command is sent only after a successful modify and before the success log;
		// the add endpoint sends none.
		kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
		LogUtils.addSuccessLog();
		logger.info("exit modifySnmpTrapLog, log={}", log);
		return log;
	}
	
	/**
	 * orderColumn defaults to state; collectorId, state and ip are optional filters bound by
	 * parameter name.
	 */
	@RequestMapping(path = "/snmplogs", method = RequestMethod.GET)
	public CommonListResponse querySnmpTrapLog(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false, defaultValue = "state") String orderColumn, String order, String collectorId, String state, String ip) throws BaseException {
		
		// Rejects a sort column outside snmpCommunity, ip, state and latestLogTime, and checks the
		// order value, before any query runs.
		CommonUtils.validateParam(orderColumn, "(snmpCommunity)|(ip)|(state)|(latestLogTime)", order);
		
		CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, state, ip);
		// A page beyond the last result comes back empty, so the query is rerun for page 1 with
		// the same filters and sort; a failing page 1 is not retried.
		if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
			clr = getLog(1, size, orderColumn, order, collectorId, state, ip);
		}
		
		return clr;
	}
	
	private CommonListResponse getLog(int page, int size, String orderColumn, String order, String collectorId,
			String state, String ip) {
		// A page below 1 becomes 1 and a size below 1 becomes 10, so the offsets computed below
		// are never negative.
		if(page < 1)
			page = 1;
		if(size < 1)
			size = 10;
		CommonListResponse clr = new CommonListResponse();
		// latestLogTime and snmpCommunity are sorted in memory with SnmpComparator; every other
		// allowed column is sorted and paged by the service through a Pageable.
		if (!"latestLogTime".equals(orderColumn) && !"snmpCommunity".equals(orderColumn)) {
			Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
			Page<SnmpTrapLog> info = snmpTrapLogService.listSnmpTrapLogInfos(pageable, collectorId, state, ip);
			clr.setTotal(info.getTotalElements());
			clr.setData(info.getContent());
		} else {
			// The whole filtered list is loaded before slicing, so the work grows with the number
			// of matching entries.
			List<SnmpTrapLog> list = snmpTrapLogService.listSnmpTrapLogInfos(collectorId, state, ip);
			SnmpComparator comparator = new SnmpComparator(orderColumn, order);
			list.sort(comparator);
			
			// num is the exclusive end index, capped at the list size. With 25 rows and size 10,
			// page 3 gives num 25 and rows 20 to 24. Page 4 gives a start of 30, above num, so
			// nothing is set, data stays null and the caller retries page 1.
			int num = (page*size > list.size()) ? list.size() : page*size;
			if (((page-1)*size) <= num ) {
				List<SnmpTrapLog> data = list.subList((page-1)*size, num);
				clr.setTotal(list.size());
				clr.setData(data);
			}
		}
		return clr;
	}

	
	
	
	/**
	 * Listing variant with a searchKey and a status filter (default -1), sorted by unparsedLog by
	 * default.
	 */
	@RequestMapping(path = "/snmplogs/list", method = RequestMethod.GET)
	public CommonListResponse listSnmpTrapLog(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn, 
			@RequestParam(required = false, defaultValue = "-1") int status, String order, 
			String collectorId, String searchKey) throws BaseException {
		CommonUtils.validateParam(orderColumn, "(snmpCommunity)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);		
		CommonListResponse clr = getLogNew(page, size, orderColumn, order, collectorId, searchKey, status);
		if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
			clr = getLogNew(1, size, orderColumn, order, collectorId, searchKey, status);
		}
		return clr;
	}
	
	/**
	 * Overload that differs by path and parameters: it filters by collectorId and ip and also
	 * sorts by unparsedLog by default.
	 */
	@RequestMapping(path = "/snmplogs/info", method = RequestMethod.GET)
	public CommonListResponse listSnmpTrapLog(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn, String order, String collectorId, String ip) throws BaseException {
		
		CommonUtils.validateParam(orderColumn, "(snmpCommunity)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);
		
		CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, ip);
		if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
			clr = getLog(1, size, orderColumn, order, collectorId, ip);
		}
		
		return clr;
	}
	
	/**
	 * Pages like the seven-argument getLog but calls getSnmpTrapLogInfos with collector and ip
	 * filters, and also sorts unparsedLog in memory.
	 */
	private CommonListResponse getLog(int page, int size, String orderColumn, String order, String collectorId,
			String ip) {
		if(page < 1)
			page = 1;
		if(size < 1)
			size = 10;
		CommonListResponse clr = new CommonListResponse();
		if (!"latestLogTime".equals(orderColumn) && !"unparsedLog".equals(orderColumn) && !"snmpCommunity".equals(orderColumn)) {
			Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
			Page<SnmpTrapLog> info = snmpTrapLogService.getSnmpTrapLogInfos(pageable, collectorId, ip);
			clr.setTotal(info.getTotalElements());
			clr.setData(info.getContent());
		} else {
			List<SnmpTrapLog> list = snmpTrapLogService.getSnmpTrapLogInfos(collectorId, ip);
			SnmpComparator comparator = new SnmpComparator(orderColumn, order);
			list.sort(comparator);
			
			int num = (page*size > list.size()) ? list.size() : page*size;
			if (((page-1)*size) <= num ) {
				List<SnmpTrapLog> data = list.subList((page-1)*size, num);
				clr.setTotal(list.size());
				clr.setData(data);
			}
		}
		return clr;
	}
	
	/**
	 * Mirrors the six-argument getLog, passing searchKey and status to the service in place of ip.
	 */
	private CommonListResponse getLogNew(int page, int size, String orderColumn, String order, 
			String collectorId, String searchKey, int status) {
		if (page < 1) 
			page = 1;
		if (size < 1)
			size = 10;
		CommonListResponse clr = new CommonListResponse();
		if (!"latestLogTime".equals(orderColumn) && !"unparsedLog".equals(orderColumn) && !"snmpCommunity".equals(orderColumn)) {
			Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
			Page<SnmpTrapLog> info = snmpTrapLogService.getSnmpTrapLogInfos(pageable, collectorId, searchKey, status);
			clr.setTotal(info.getTotalElements());
			clr.setData(info.getContent());
		} else {
			List<SnmpTrapLog> list = snmpTrapLogService.getSnmpTrapLogInfos(collectorId, searchKey, status);
			SnmpComparator comparator = new SnmpComparator(orderColumn, order);
			list.sort(comparator);
			int num = (page*size > list.size()) ? list.size() : page*size;
			if(((page-1)*size) <= num) {
				List<SnmpTrapLog> data = list.subList((page-1)*size, num);
				clr.setTotal(list.size());
				clr.setData(data);
			}
		}
		return clr;
	}
}
