/*
 * Exposes the REST endpoints for collector management: creating, modifying, batch
 * enable/disable/delete, paged listing and count summaries. Each listing path fetches collectors
 * from ICollectorService and passes them through getViewList. getViewList passes type 1 and 2
 * collectors through unchanged. It reduces type 0 collectors to one per IP and sorts the result,
 * so page contents and counts reflect that reduction. Batch enable and disable also start or stop
 * every source of the six kinds attached to each collector, then send one rule refresh command
 * through Kafka. Write endpoints record an event log before acting and a success log once the work
 * completes.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.Collector;
import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.service.comparator.CollectorComparator;
import com.ixremex.collector.service.intf.ICollectorService;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.request.CreateCollectorRequest;
import com.ixremex.collector.service.request.ModifyCollectorRequest;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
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
public class CollectorController {
	private static final Logger logger = LoggerFactory.getLogger(CollectorController.class);
	
	@Autowired
	private ICollectorService collectorService;
	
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
	 * Used in this class only to broadcast InnerCmd.RULE_REFRESH after a batch enable or disable
	 * has been applied.
	 */
	@Autowired
	private IKafkaService kafkaService;
	
	@RequestMapping(path = "/collectors", method = {RequestMethod.POST})
    public Map<String,Object> addCollector(@Valid @RequestBody CreateCollectorRequest request, BindingResult bindingResult) throws Exception{
		logger.info("enter addCollector, request={}", request);
		
		// 添加新日志
		if (request.getType() != 0) {
			StringBuilder detail = new StringBuilder();
    		detail.append("数据接入")
			.append("-").append("采集器管理").append("-").append("新增").append("-").append(request.getName());
    		LogUtils.addEventLog("add collector", "数据接入", "新增", detail.toString());
		}
		
		// Because a BindingResult parameter is declared, Spring does not reject invalid bodies
		// itself; rethrowing here restores the normal validation failure response.
		if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }

        String id = collectorService.addCollector(request);
        
		Map<String,Object> map = new HashMap<>();
		// Type 0 callers get a fixed message and status 200 with no tabType and no success log;
		// all other types get the id plus the tabType they sent, so the page can refresh the right
		// tab.
		if (request.getType() == 0) {
			map.put("message", "注册成功");
			map.put("status", 200);
			map.put("id", id);
		}else {
			map.put("id", id);
			//新加的tabType要返回去
			map.put("tabType", request.getTabType());
			
			LogUtils.addSuccessLog();
		}
        
        logger.info("exit addCollector, map={}", map);
        return map;
	}

	@RequestMapping(path = "/collectors/{id}", method = RequestMethod.PUT)
    public Collector modifyCollector(@PathVariable String id, @Valid @RequestBody ModifyCollectorRequest request, BindingResult bindingResult) throws Exception{
		// The path id overrides any id in the body, and it is set before logging so the logged
		// request shows the target record.
		request.setId(id);
		logger.info("enter modifyCollector, request={}", request);
		
		// 添加新日志
		StringBuilder detail = new StringBuilder();
		detail.append("数据接入")
		.append("-").append("采集器管理").append("-").append("修改").append("-").append(request.getName());
		LogUtils.addEventLog("modify collector", "数据接入", "修改", detail.toString());
		
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        
        Collector collector = collectorService.modifyCollector(request);
		// tabType is not part of the stored collector, so it is copied from the request onto the
		// returned object for the frontend.
		collector.setTabType(request.getTabType());
        
		LogUtils.addSuccessLog();
        logger.info("exit modifyCollector, collector={}", collector);
        return collector;
    }
	
	/**
	 * 批量启用，批量关闭，批量删除
	 * @param request 
	 * @throws Exception 
	 */
	@RequestMapping(path = "/collectors/batchaction", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public Map<String,Object> batchActionCollector(@RequestBody Map<String, Object> request) throws Exception {
		// Stays null when method is not "delete", "on" or "off"; the response is then null, but a
		// success log is still written.
		Map<String,Object> map = null;	
		// Expects "ids" to be a JSON array of strings; "method" and "tabType" must both be
		// present, since toString on a missing key throws.
		List<String> ids = (ArrayList<String>)request.get("ids");
		String method = request.get("method").toString();
		String tabType = request.get("tabType").toString();
		if("delete".equals(method)) {	
			// 添加新日志
			StringBuilder detail = new StringBuilder();
    		detail.append("数据接入")
			.append("-").append("采集器管理").append("-").append("删除").append("-").append(ids);
    		LogUtils.addEventLog("delete collector", "数据接入", "删除", detail.toString());
			
			map = collectorService.deleteCollector(ids);
			
		}else if("on".equals(method)) {
			// 添加新日志
			StringBuilder detail = new StringBuilder();
    		detail.append("数据处理").append("-").append("启用").append("-").append(ids);
    		LogUtils.addEventLog("on collector", "数据处理", "启用", detail.toString());
			
			// Collector state is updated before the attached sources are started, so the stored
			// state already reflects the change while the sources start.
			map = collectorService.updateState(ids, method);
			
			// For each collector, the ids of its syslog, SNMP trap, text, database, WMI and
			// netflow sources are gathered and started one kind at a time. A collector with no
			// sources of a kind passes an empty list to that start call.
			for(String id: ids) {
				// 通过collectorId查出所有syslog，然后得到id集合，并启动
				List<Syslog> syslogList = syslogLogService.getAllByCollectorId(id);
				List<String> syslogIds = new ArrayList<String>();
				syslogList.forEach(syslog -> {
					syslogIds.add(syslog.getId());
				});
				syslogLogService.startSysLog(syslogIds);
				
				List<SnmpTrapLog> snmpList = snmpTrapLogService.getAllByCollectorId(id);
				List<String> snmpTrapIds = new ArrayList<String>();
				snmpList.forEach(snmp -> {
					snmpTrapIds.add(snmp.getId());
				});
				snmpTrapLogService.startSnmpTrapLog(snmpTrapIds);
				
				List<TextLog> textList = textLogService.getAllByCollectorId(id);			
				List<String> textLogIds = new ArrayList<String>();
				textList.forEach(text -> {
					textLogIds.add(text.getId());
				});
				textLogService.startTextLog(textLogIds);
				
				List<DbLog> dbList = dbLogService.getAllByCollectorId(id);
				List<String> dbLogIds = new ArrayList<String>();
				dbList.forEach(db -> {
					dbLogIds.add(db.getId());
				});
				dbLogService.startDbLog(dbLogIds);
				
				List<WmiLog> wmiList = wmiLogService.getAllByCollectorId(id);
				List<String> wmiLogIds = new ArrayList<String>();
				wmiList.forEach(wmi -> {
					wmiLogIds.add(wmi.getId());
				});
				wmiLogService.startWmiLog(wmiLogIds);
				
				List<Netflow> netflowList = netflowLogService.getAllByCollectorId(id);
				List<String> netflowIds = new ArrayList<String>();
				netflowList.forEach(netflow -> {
					netflowIds.add(netflow.getId());
				});
				netflowLogService.startNetflow(netflowIds);
			}
			// 向kafka发送规则刷新命令
			kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
			
		}else if("off".equals(method)) {
			// 添加新日志
			StringBuilder detail = new StringBuilder();
    		detail.append("数据处理").append("-").append("停用").append("-").append(ids);
    		LogUtils.addEventLog("off collector", "数据处理", "停用", detail.toString());
			
			// Mirrors the "on" branch: state is updated first, then every attached source of the
			// six kinds is stopped.
			map = collectorService.updateState(ids, method);
			
			for(String id: ids) {
				List<Syslog> syslogList = syslogLogService.getAllByCollectorId(id);
				List<String> syslogIds = new ArrayList<String>();
				syslogList.forEach(syslog -> {
					syslogIds.add(syslog.getId());
				});
				syslogLogService.stopSysLog(syslogIds);
				
				List<SnmpTrapLog> snmpList = snmpTrapLogService.getAllByCollectorId(id);
				List<String> snmpTrapIds = new ArrayList<String>();
				snmpList.forEach(snmp -> {
					snmpTrapIds.add(snmp.getId());
				});
				snmpTrapLogService.stopSnmpTrapLog(snmpTrapIds);
				
				List<TextLog> textList = textLogService.getAllByCollectorId(id);			
				List<String> textLogIds = new ArrayList<String>();
				textList.forEach(text -> {
					textLogIds.add(text.getId());
				});
				textLogService.stopTextLog(textLogIds);
				
				List<DbLog> dbList = dbLogService.getAllByCollectorId(id);
				List<String> dbLogIds = new ArrayList<String>();
				dbList.forEach(db -> {
					dbLogIds.add(db.getId());
				});
				dbLogService.stopDbLog(dbLogIds);
				
				List<WmiLog> wmiList = wmiLogService.getAllByCollectorId(id);
				List<String> wmiLogIds = new ArrayList<String>();
				wmiList.forEach(wmi -> {
					wmiLogIds.add(wmi.getId());
				});
				wmiLogService.stopWmiLog(wmiLogIds);
				
				List<Netflow> netflowList = netflowLogService.getAllByCollectorId(id);
				List<String> netflowIds = new ArrayList<String>();
				netflowList.forEach(netflow -> {
					netflowIds.add(netflow.getId());
				});
				netflowLogService.stopNetflow(netflowIds);
			}
			kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
		}
		
		// 返回tabType，用来区分查询
		if(map != null)
			map.put("tabType", tabType);
		
		LogUtils.addSuccessLog();
		return map;
	}

	@RequestMapping(
            path = "/collectors",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE }
    )
    public Map<String,Object> listCollectorInfos(
            @RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "state") String orderColumn,
            @RequestParam(required = false, defaultValue = "ASC") String order,
            String tabType,
            String state,
            String nameorip) throws BaseException{
		logger.info("enter listCollectorInfos, tabType={}, orderColumn={}", tabType, orderColumn);
		
    	// Only name, type, ip and state are accepted as sort columns here. The order value is
    	// checked by the same call.
    	CommonUtils.validateParam(orderColumn, "(name)|(type)|(ip)|(state)", order);
    	
		Map<String, Object> map = getCollector(page, size, orderColumn, order, tabType, state, nameorip);
		// When a later page comes back empty, page 1 is fetched instead. For example, page 5 with
		// size 10 and only 12 matching rows returns the first 10 rows rather than an empty page.
		if(map.get("data") == null || ((List<Collector>)map.get("data")).size() == 0) {
			if(page > 1) {
				map = getCollector(1, size, orderColumn, order, tabType, state, nameorip);
			}
		}
		
        logger.info("exit listCollectorInfos");
        return map;
    }
	
	/**
	 * Database-side paging followed by per-IP reduction of just that page. "total" is the database
	 * count before reduction, so it can exceed the number of rows the pages actually show.
	 */
	private Map<String, Object> getCollector(int page, int size, String orderColumn, String order, String tabType, String state, String nameorip) {
		
		// Out-of-range values are clamped to page 1 and size 10 rather than rejected.
		if(page < 1)
			page = 1;
		if(size < 1)
			size = 10;
		Map<String,Object> map = new HashMap<>();//将数据放入map中前端便可获取
        Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
        Page<Collector> info = collectorService.listCollectorInfos(pageable, tabType, state, nameorip);
        List<Collector> list = info.getContent();
        List<Collector> result = getViewList(list, orderColumn, order);
        
        map.put("total", info.getTotalElements());
        map.put("data", result);
        map.put("tabType", tabType);
		return map;
	}
	/**
	 * 查询采集器管理页面，包括运行状态和采集日志
	 * @param page
	 * @param size
	 * @param orderColumn
	 * @param order
	 * @param tabType
	 * @param enable
	 * @param nameorip
	 * @return
	 * @throws BaseException
	 */
	@RequestMapping(
            path="/collectors/info",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE })
	public Map<String,Object> getCollectorInfos(
			@RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
            @RequestParam(required = false, defaultValue = "ASC") String order,
            String tabType,
            String enable,
            String nameorip) throws BaseException{
		logger.info("enter getCollectorInfos, tabType={}, orderColumn={}", tabType, orderColumn);
		
    	// unparsedLog is added to the allowed sort columns and is the default; it takes the
    	// in-memory path in getCollectorInfo.
    	CommonUtils.validateParam(orderColumn, "(name)|(type)|(ip)|(enable)|(unparsedLog)", order);
    	
    	// Same fallback as listCollectorInfos: an empty later page is replaced by page 1.
    	Map<String, Object> map = getCollectorInfo(page, size, orderColumn, order, tabType, enable, nameorip);
    	if(map.get("data") == null || ((List<Collector>)map.get("data")).size() == 0) {
			if(page > 1) {
				map = getCollectorInfo(1, size, orderColumn, order, tabType, enable, nameorip);
			}
		}    	
    	
        logger.info("exit getCollectorInfos");
        return map;
	}
	private Map<String, Object> getCollectorInfo(int page, int size, String orderColumn, String order, String tabType, String enable, String nameorip) {
		
		if(page < 1)
			page = 1;
		if(size < 1)
			size = 10;
		Map<String,Object> map = new HashMap<>();//将数据放入map中前端便可获取
		// Sorting by unparsedLog cannot be pushed into the pageable query here. All matching
		// collectors are loaded, reduced, sorted and then sliced in memory, so "total" here is the
		// reduced count.
		if("unparsedLog".equals(orderColumn)) {
			List<Collector> list = collectorService.getCollectorInfos(tabType, enable, nameorip);
	        List<Collector> result = getViewList(list, orderColumn, order);
	        //自己做分页
	        int num = page * size > result.size() ? result.size() : page * size;
	        if((page-1) * size <= num) {
	        	List<Collector> data = result.subList((page-1) * size, num);
	        	map.put("total", result.size());
	        	map.put("data", data);
	        }
		}else {
			// Other sort columns are paged by the database, with the same per-page reduction and
			// pre-reduction total as getCollector.
			Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
	        Page<Collector> info = collectorService.getCollectorInfos(pageable, tabType, enable, nameorip);
	        List<Collector> list = info.getContent();
	        List<Collector> result = getViewList(list, orderColumn, order);
	        map.put("total", info.getTotalElements());
	        map.put("data", result);
		}        
        map.put("tabType", tabType);        
		return map;
	}
	/**
	 * 采集器状态：
	 * <br>1：在线</br>
	 * <br>0：离线</br>
	 * <br>其他状态不展示</br>
	 * <br>类型：</br>
	 * <br>0：日志；</br>
	 * <br>1：流量；</br>
	 * <br>2：其他</br>
	 * <p>当type=0时，同一个ip下只展示一个采集器：</p>
	 * <ul><li>若有在线的，只取第一个在线的数据</li>
	 * 	<li>若没有在线且只有一个离线，取该离线的数据</li>
	 *  <li>若没有在线且有多个离线，优先取sn为纯数字的，否则取第一个</li></ul>
	 * @param listCollectors 数据库查询到的数据
	 * @return
	 */
	private List<Collector> getViewList(List<Collector> listCollectors, String orderColumn, String order){
		// Type 1 and 2 collectors are added directly. Type 0 collectors are grouped in a map keyed
		// by IP, with each group in input order, so which row counts as "first" depends on the
		// order the service returned.
		List<Collector> resultCollectors = new ArrayList<>();
		Map<String,List<Collector>> ipMappingCollector = new HashMap<>();	
		// 根据ip分组
		for (Collector collector : listCollectors) {
			//type=1 or 2
			if(collector.getType() != 0) {
				resultCollectors.add(collector);
			}else {
				String ip = collector.getIp();
				List<Collector> list = ipMappingCollector.get(ip);
				if(null == ipMappingCollector.get(ip)){
					list = new ArrayList<>();
					ipMappingCollector.put(ip, list);
				}
				list.add(collector);
			}		
		}
		Iterator<Entry<String, List<Collector>>> iterator = ipMappingCollector.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<String, List<Collector>> en = iterator.next();
			List<Collector> list = en.getValue();
			// Collectors whose state is neither 0 nor 1 are dropped. An IP whose collectors all
			// have other states therefore contributes nothing to the result.
			List<Collector> state0 = new ArrayList<>();
			List<Collector> state1 = new ArrayList<>();
			//筛选相同ip但state不同的
			for (Collector collector : list) {
				int state = collector.getState();
				if(state == 1) {
					state1.add(collector);
				}else if(state == 0){
					state0.add(collector);
				}//其他状态的不要
			}
			logger.info("Ip={},The number of online collectors is {},The number of offline collectors is {}",
					en.getKey(),state1.size(),state0.size());
			//同一个IP只取第一个在线采集器
			if(state1.size()>0){
				resultCollectors.add(state1.get(0));
				if(state1.size()>1){
					logger.warn("There are multiple online collectors at the same IP={},data={}"
							,en.getKey(),state1);
				}
				continue;
			}
			//同一个IP下只有一个离线采集器
			if(state0.size()==1){
				resultCollectors.addAll(state0);
				continue;
			}
			//同一个IP下有多个离线采集器，优先取sn为纯数字的
			if(state0.size()>1){
				boolean onlyNumber = false;
				for (Collector collector : state0) {
					// Example: an IP with two offline collectors whose sn values are "abc" and
					// "123" yields the "123" one. If neither sn is numeric, the first offline
					// collector in input order is kept.
					if(StringUtils.isNumeric(collector.getSn())){
						resultCollectors.add(collector);
						onlyNumber = true;
						break;
					}
				}
				if(!onlyNumber){
					resultCollectors.add(state0.get(0));
				}
			}
		}
		// 上一步生成的结果排序
		CollectorComparator comparator = new CollectorComparator(orderColumn, order);
		resultCollectors.sort(comparator);
		return resultCollectors;
	}
	
	
	/**
	 * 获取采集器的数量统计，需要去重
	 * @return
	 */	
	@RequestMapping(
            path="/collectors/num",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE })
	public Map<String,Object> getCollectorNum(){
		
		long logCollectorNum = 0;
		List<Collector> list = collectorService.listCollectorByType(0);
		// ip去重
		List<Collector> result = getViewList(list, null, null);
		logCollectorNum = result.size();
		long flowCollectorNum = collectorService.getCollectorNum(1);
		long otherCollectorNum = collectorService.getCollectorNum(2);
		
		long totalNum = logCollectorNum+flowCollectorNum+otherCollectorNum;
		
		Map<String,Object> map = new HashMap<>();//将数据放入map中前端便可获取
		map.put("totalNum", totalNum);
		map.put("logNum", logCollectorNum);
		map.put("flowNum", flowCollectorNum);
		map.put("otherNum", otherCollectorNum);
		return map;
	}
	/**
	 * 各类型采集器的未解析日志数量统计
	 * @return
	 */	
	@RequestMapping(
            path="/collectors/lognum",
            method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE })
	public Map<String,Object> getUnparsedLogNum(){
		
		// Types 0, 1 and 2 are each queried separately and summed into the total. The type 0
		// figure here is not reduced per IP.
		long logUnparsedLogNum = collectorService.getUnparsedLogNum(0);
		long flowUnparsedLogNum = collectorService.getUnparsedLogNum(1);
		long otherUnparsedLogNum = collectorService.getUnparsedLogNum(2);
		
		long totalUnparsedLogNum = logUnparsedLogNum + flowUnparsedLogNum + otherUnparsedLogNum;
		
		Map<String,Object> map = new HashMap<>();//将数据放入map中前端便可获取
		map.put("totalUnparsedLogNum", totalUnparsedLogNum);
		map.put("logUnparsedLogNum", logUnparsedLogNum);
		map.put("flowUnparsedLogNum", flowUnparsedLogNum);
		map.put("otherUnparsedLogNum", otherUnparsedLogNum);
		return map;
	}
	
	/**
	 * 获取日志类采集器列表
	 * @return
	 */
	@RequestMapping(path = "/collectors/log",
			method = RequestMethod.GET,
			produces = {MediaType.APPLICATION_JSON_VALUE})
	public List<Collector> listLogCollector() {		
		// Returns every type 0 collector reduced to one per IP, sorted on state with no explicit
		// direction.
		List<Collector> list = collectorService.listCollectorByType(0);
		return getViewList(list, "state", null);
	}
	
}
