/*
 * Serves the REST endpoints for netflow log collection configs: a paged list, fetch by id, modify
 * and create. The list picks one of two paging paths. Sorting by latestLogTime loads every
 * matching config and sorts and slices it in memory. Sorting by any other column asks the service
 * for a database page. Modify and create write an event log before validating the bound request
 * and a success log only after the service call returns. Errors are logged and rethrown.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.request.CreateNetflowRequest;
import com.ixremex.collector.service.request.ModifyNetflowRequest;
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
public class NetflowLogController {
	
    private static final Logger logger = LoggerFactory.getLogger(NetflowLogController.class);
    
	/**
	 * Service behind every endpoint here; the list endpoints use its paged or unpaged
	 * listNetflowByIpAndStatus overloads.
	 */
	@Autowired
	private INetflowLogService netflowLogService;
	
	/**
	 * 查询netFlow日志配置列表
	 * @param page 页数
	 * @param size 每页大小
	 * @param orderColumn 排序字段
	 * @param state 查询状态
	 * @param order 排序方式
	 * @param collectorId 采集器
	 * @param ip ip
	 * @return netFlowlog日志列表
	 * @throws Exception 
	 */
	@RequestMapping(path = "/netflowLogs", method = RequestMethod.GET)
	public CommonListResponse queryNetflowLogs(@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int size,
			@RequestParam(required = false, defaultValue = "enable") String orderColumn, @RequestParam(required = false, defaultValue = "-1") int state,
			String order, String collectorId, String ip) throws Exception {
		CommonListResponse clr = new CommonListResponse();
		try {
			// Checks the sort column against the pattern ip|enable|latestLogTime, together with
			// the order value, before any query is run.
			CommonUtils.validateParam(orderColumn, "(ip)|(enable)|(latestLogTime)", order);
			if("latestLogTime".equals(orderColumn)) {
				// latestLogTime is sorted in memory so that configs without a latest log time can
				// be placed last.
				clr = getMemorySortLog(page, size, orderColumn, order, collectorId, state, ip);
			}else {
				clr = getDbSortLog(page, size, orderColumn, order, collectorId, state, ip);
				//若果当前数据不存在，则查询出默认结果
				if ((clr.getData() == null || clr.getData().size() == 0) && page>1) {
					// The fallback runs only for page > 1, so an empty first page is returned as
					// it is and the query is not repeated.
					clr =getDbSortLog(1, size, orderColumn, order, collectorId, state, ip);
				}
			}
		} catch (Exception e) {
			// The failure is logged here and rethrown, so the caller still receives the original
			// exception.
			logger.error("netflowLog采集配置查询失败", e);
			throw e;
		}
		return clr;
	}
	
	/**
	 *@parm page  页数
	 *size 每页大小
	 *sort 排序字段
	 *direction 排序方式 
	 *collectorId 采集器，
	 *state 查询状态， 1 开启状态，0 关闭状态
	 * 从数据库中分页排序查询
	 **/
	private CommonListResponse getDbSortLog(int page, int size, String sort ,String direction,String collectorId,int state,String ip) {
		CommonListResponse clr = new CommonListResponse();
		Pageable pageable = CommonUtils.createQueryPage(page, size, sort, direction);
		Page<Netflow> netflowInfo= netflowLogService.listNetflowByIpAndStatus(pageable, collectorId,ip,state);
		// A null page from the service yields empty data with the total left unset.
		if(netflowInfo != null) {
			clr.setData(netflowInfo.getContent());
			clr.setTotal(netflowInfo.getTotalElements());
		}else {
			clr.setData(new ArrayList<>());
		}
		return clr;
	}
	
	
	/**
	 *page  页数
	 *size 每页大小
	 *sort 排序字段
	 *direction 排序方式 
	 *collectorId 采集器，
	 *state 查询状态， 1 开启状态，0 关闭状态
	 * 按最近日志时间在内存中排序并分页，无最近日志时间的排在最后
	 **/
	private CommonListResponse getMemorySortLog(int page, int size, String sort ,String direction,String collectorId,int state,String ip) {
		CommonListResponse clr = new CommonListResponse();
		List<Netflow> netflowLogInfo = netflowLogService.listNetflowByIpAndStatus(collectorId,ip,state);
		List<Netflow> emptyList = new ArrayList<>();
		List<Netflow> nonEmptyList = new ArrayList<>();
		// Splits the configs by whether the latest log time is present, treating null and "" alike
		// as missing.
		netflowLogInfo.stream().forEach(netlog -> {
			//是否有最近日志时间
			if(netlog.getLatestLogTime() != null && !"".equals(netlog.getLatestLogTime())) {
				nonEmptyList.add(netlog);
			}else {
				emptyList.add(netlog);
			}
		});
		if (CollectionUtils.isNotEmpty(netflowLogInfo)) {
			// Only "ASC", in any case, sorts ascending; any other direction, including null, sorts
			// by newest latest log time first.
			if ("ASC".equalsIgnoreCase(direction)) {
				nonEmptyList.sort((p1, p2) -> p1.getLatestLogTime().compareTo(p2.getLatestLogTime()));
			} else {
				nonEmptyList.sort((p1, p2) -> p2.getLatestLogTime().compareTo(p1.getLatestLogTime()));
			}
			// Configs without a latest log time are appended after the sorted ones, keeping their
			// service order.
			nonEmptyList.addAll(emptyList);
			// The page window is [(page-1)*size, min(page*size, n)); with 23 configs, size 10 and
			// page 3 this is [20, 23), giving 3 items.
			int num =(page * size) >nonEmptyList.size() ? nonEmptyList.size(): page * size ;
			// A page past the end, such as page 4 of those 23 configs (start 30 > 23), sets
			// neither data nor total.
			if ( (page - 1) * size <= num) {
				List<Netflow> data = nonEmptyList.subList((page - 1) * size, num);
				clr.setTotal(nonEmptyList.size());
				clr.setData(data);
			}
		} else {
			clr.setData(new ArrayList<>());
		}
		return clr;
	}
	
	/**
	 * 在界面上根据id查询Netflow
	 * 
	 * @param id
	 *            Netflow的id
	 * @return
	 */
	@RequestMapping(path = "/getNetflow/{id}", method = RequestMethod.GET)
	public Netflow getNetflowById(@PathVariable String id) {
		return netflowLogService.findNetflowById(id);
	}
	
	/**
	 * 修改Netflow日志配置
	 * 
	 * @param id 采集配置的ID
	 * @param request 采集配置请求对象
	 * @return Netflow 采集日志对象
	 * @throws Exception 
	 */
	@RequestMapping(path = "/modifyNetflow/{id}", method = RequestMethod.PUT)
	public Netflow modifyNetflow(@PathVariable String id,
			@Valid @RequestBody ModifyNetflowRequest request, BindingResult bindingResult) throws Exception {
		Netflow log = null;
		try {
			// The id from the path overrides any id carried in the request body.
			request.setId(id);
			logger.info("enter modifyNetflow, request={}", request);
			StringBuilder detail = new StringBuilder();
			detail.append("数据接入").append("-").append("采集配置").append("-").append("修改").append("-").append(
					"netflow日志").append(id);
			// The event log is recorded before validation, so rejected requests are logged as
			// attempts too.
			LogUtils.addEventLog("modify netflow log", "数据接入", "修改", detail.toString());
			// 校验有错误时抛出异常
			if (bindingResult.hasErrors()) {
				throw new MethodArgumentNotValidException(null, bindingResult);
			}else {
				log = netflowLogService.modifyNetflowById(request);
			}
			// The success log is reached only when validation passed and the service call returned
			// without throwing.
			LogUtils.addSuccessLog();
			logger.info("exit modifyNetflow, log={}", log);
		} catch (Exception e) {
			logger.error("Netflow 日志修改失败", e);
			throw e;
		}
		return log;
	}
	
	/**
	 * 新增Netflow日志配置
	 * 
	 * @param request 采集配置请求对象
	 * @return Netflow日志配置信息
	 * @throws Exception 
	 */
	@RequestMapping(path = "/createNetflow", method = RequestMethod.POST)
	public Netflow createNetflow(@Valid @RequestBody CreateNetflowRequest request,
			BindingResult bindingResult) throws Exception {
		Netflow log = null;
		try {
			logger.info("enter add Netflow, request={}", request);
			StringBuilder detail = new StringBuilder();
			detail.append("数据接入").append("-").append("采集配置").append("-").append("新增").append("-").append(
					"netflow日志");
			// As in modify, the event is logged before validation and the success log follows only
			// a completed create.
			LogUtils.addEventLog("add Netflow", "数据接入", "新增", detail.toString());
			// 校验有错误时抛出异常
			if (bindingResult.hasErrors()) {
				throw new MethodArgumentNotValidException(null, bindingResult);
			}else {
				log = netflowLogService.createNetflow(request);
			}
			LogUtils.addSuccessLog();
			logger.info("exit add Netflow, log={}", log);
		} catch (Exception e) {
			logger.error("Netflow 日志修改失败", e);
			throw e;
		}
		return log;
	}
}
