/*
 * Serves the monitoring REST endpoints under /basp/api/v1 and passes almost every request straight
 * to the monitor API. Before delegating, handlers turn wildcard or empty parameters into null and
 * check required fields. The EPS history endpoints first normalise the sample density through
 * getDensity. The collector list is reduced to one entry per IP by getViewList, then re-serialised
 * to JSON. A kv map that is stored successfully also triggers an inner dictionary-refresh command
 * through the Kafka service.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.monitor.MonitorApi;
import com.ixremex.response.CommonListResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basp/api/v1")
public class MonitorController {

	/**
	 * Backend that every endpoint in this controller delegates its query or store call to.
	 */
	@Autowired
	private MonitorApi api;
	
	/**
	 * Used only by kvmapStore, to broadcast the dictionary refresh after a kv map is stored.
	 */
	@Autowired
	private IKafkaService kafkaService;
	
	/**
	 * 查询采集器信息列表
	 * 
	 * @param name
	 *            采集器名称(空表示全部)
	 * @param page
	 *            页码
	 * @param size
	 *            每页大小
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/collector/list", method = RequestMethod.GET, produces = "application/json")
	public CommonListResponse collectorList(
			@RequestParam(value = "name", defaultValue = "") String name,
			int page, int size) throws Exception {
		CommonListResponse response = new CommonListResponse();
		// The page number is 1-based, so page 3 with size 20 gives offset 40 and count 20.
		int from = (page - 1) * size;
		int count = size;
		// A non-positive page or size drops paging: offset 0 and count -1 are passed on instead of
		// a window.
		if (page <= 0 || count <= 0) {
			from = 0;
			count = -1;
		}
		// The name parameter defaults to "", which is mapped to null so the API receives no name
		// filter.
		if ("".equals(name)) {
			name = null;
		}
		// One-element array handed to the API as an out parameter; its slot is read later as the
		// total and stays 0 unless the call writes it.
		int[] nr = new int[] { 0 };
		JSONArray ja = api.collectorList(0, name, from, count, nr);
		List<Map<String, Object>> list = ja
				.toJavaObject(new TypeReference<List<Map<String, Object>>>() {
				});
		
		// Collapses the page to one collector per IP, so the returned data can hold fewer rows
		// than were fetched.
		List<Map<String, Object>> result  = getViewList(list);
		
		// The total comes from the API rather than from the filtered list, so it can exceed the
		// number of rows returned.
		long total = nr[0];
		response.setTotal(total);
		// The map list is round-tripped through a JSON string to build the JSONArray the response
		// expects.
		JSONArray resultJA = JSONArray.parseArray(JSON.toJSONString(result));
		response.setData(resultJA);
		return response;
	}

	
	/**
	 * 对连接到本服务器的采集器按ip进行筛选，每个ip只保留一个用于显示。准则如下：处于正常状态(stat=1)的优先显示；
	 * 其次，采集器id是纯数字的优于uuid进行显示。结果按状态降序排列。
	 * 
	 * @param listCollectors 采集器集合
	 * @return 筛选后的采集器集合
	 */
	private List<Map<String, Object>> getViewList(List<Map<String,Object>> listCollectors){
		List<Map<String, Object>> resultCollectors = new ArrayList<Map<String, Object>>();
		Map<String, List<Map<String,Object>>> ipMappingCollector = new HashMap<String, List<Map<String,Object>>>();
		// Groups the collectors by the string form of their "ip" value; every collector must carry
		// an ip, or toString fails on null.
		for(Map<String,Object> collector : listCollectors){
			String ip = collector.get("ip").toString();
			List<Map<String,Object>> list = ipMappingCollector.get(ip);
			if(null == ipMappingCollector.get(ip)){
				list = new ArrayList<Map<String,Object>>();
				ipMappingCollector.put(ip, list);
			}
			list.add(collector);
		}
		
		Iterator<Map.Entry<String,List<Map<String,Object>>>> iterator = ipMappingCollector.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, List<Map<String,Object>>> en = iterator.next();
			List<Map<String,Object>> list = en.getValue();
			List<Map<String,Object>> state0 = new ArrayList<Map<String,Object>>();
			List<Map<String,Object>> state1 = new ArrayList<Map<String,Object>>();
			
			for(Map<String,Object> collector : list){
				Object statObj = collector.get("stat");
				// A collector with no stat bypasses deduplication and is always kept, even when
				// several share an IP.
				if(null == statObj){
					resultCollectors.add(collector);
					continue;
				}
				// The stat is parsed after trimming; values other than 1 or 0 are put in neither
				// bucket, so those collectors are dropped.
				int state =  Integer.parseInt(collector.get("stat").toString().trim());
				if(state == 1){
					state1.add(collector);
					continue;
				}
				if(state == 0){
					state0.add(collector);
				}
			}

			// If any collector of this IP has stat 1, only the first such collector in fetch order
			// is kept and all stat 0 ones are discarded.
			if(state1.size()>0){
				resultCollectors.add(state1.get(0));
				if(state1.size()>1){
				}
				continue;
			}
			if(state0.size() == 1){
				resultCollectors.addAll(state0);
				continue;
			}
			// With several stat 0 collectors, the first whose sn is all digits wins; for example,
			// sns "a1b2" and "1002" keep "1002". If none is numeric, the first one is kept.
			if(state0.size() > 1){
				boolean onlyNumber = false;
				for(Map<String,Object> collector : state0){
					if(StringUtils.isNumeric(collector.get("sn").toString())){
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
		// Groups come out of a HashMap in no fixed order, so the final order is set only by this
		// sort. It puts higher stat first and treats a missing stat as 0, and List.sort is stable,
		// so equal stats keep their current relative order.
		resultCollectors.sort(new Comparator<Map<String,Object>>() {

			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				Object statObj1 = o1.get("stat");
				Object statObj2 = o2.get("stat");
				int stat1=0,stat2=0;
				if(null != statObj1){
					stat1 = Integer.parseInt(statObj1.toString());
				}
				if(null != statObj2){
					stat2 = Integer.parseInt(statObj2.toString());
				}
				if(stat1 > stat2){
					return -1;
				}else if(stat1 < stat2){
					return 1;
				}
				return 0;
			}});
		return resultCollectors;
	}
	
	/**
	 * 查询某个/全部采集器的eps历史数据
	 * 
	 * @param id
	 *            采集器ID(*表示所有采集器)
	 * @param start
	 *            开始时间戳(0表示到目前为止的period秒时间)
	 * @param period
	 *            时长
	 * @param density
	 *            粒度(按5取整，最小为5)
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/collector/speed", method = RequestMethod.GET, produces = "application/json")
	public JSONObject collectorEpsHistory(
			@RequestParam(value = "id", defaultValue = "*") String id,
			@RequestParam(value = "start", defaultValue = "0") int start,
			int period, int density) throws Exception {
		density = getDensity(period, density);
		return api.collectorEpsHistory(id, start, period, density);
	}

	/**
	 * 查询各模块的eps历史数据
	 * 
	 * @param start
	 *            开始时间戳(0表示到目前为止的period秒时间)
	 * @param period
	 *            时长
	 * @param density
	 *            粒度(按5取整，最小为5)
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/eps", method = RequestMethod.GET, produces = "application/json")
	public JSONObject moduleEpsHistory(
			@RequestParam(value = "start", defaultValue = "0") int start,
			int period, int density) throws Exception {
		density = getDensity(period, density);
		return api.moduleEpsHistory(start, period, density);
	}

	private int getDensity(int period, int density)
			throws ParameterInvalidException {
		// The density is clamped to at least 5 and otherwise rounded down to a multiple of 5, so 3
		// becomes 5 and 17 becomes 15.
		if (density <= 5) {
			density = 5;
		} else {
			density = density / 5 * 5;
		}
		// The period must cover at least two density intervals; for example, period 25 with
		// density 17 gives density 15, and 25 < 30 throws error 110001.
		if (period < density * 2) {
			throw new ParameterInvalidException(
					110001,
					"period is smaller than density(" + density + ") * 2");
		}
		return density;
	}

	/**
	 * 监控采集器资源
	 * 
	 * @param id 采集器ID
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/collector/resource", method = RequestMethod.GET, produces = "application/json")
	public JSONObject collectorResource(String id) throws Exception {
		// A missing or empty id is rejected with error 110001 before the monitor API is called.
		if (id == null || id.equals("")) {
			throw new ParameterInvalidException(
					110001);
		}
		return api.collectorResouce(id);
	}

	
	@RequestMapping(path = "/bm/login", method = RequestMethod.GET, produces = "application/json")
	public JSONObject loginURL() throws Exception {
		return api.bmLoginURL();
	}
	
	@RequestMapping(path = "/bm/nodes", method = RequestMethod.GET, produces = "application/json")
	public JSONObject bmNodes() throws Exception {
		return api.bmNodes();
	}
	
	@RequestMapping(path = "/bm/load", method = RequestMethod.GET, produces = "application/json")
	public JSONObject bmLoad() throws Exception {
		return api.bmLoad();
	}
	
	@RequestMapping(path = "/bm/services", method = RequestMethod.GET, produces = "application/json")
	public JSONObject services() throws Exception {
		return api.bmServices();
	}
	
	/**
	 * 返回数据表/字段的目录结构, 用来查询前的选择
	 * 
	 * @param db
	 *            归属数据库(*表示全部)
	 * @param table
	 *            归属表(*表示某DB的全部)
	 * @param fields
	 *            是否返回具体的字段列表
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(path = "/storge/desc", method = RequestMethod.GET, produces = "application/json")
	public JSONArray storageStruct(
			@RequestParam(value = "db", defaultValue = "*") String db,
			@RequestParam(value = "table", defaultValue = "*") String table,
			@RequestParam(value = "fields", defaultValue = "0") int fields)
			throws Exception {
		// The "*" wildcard for db and table becomes null before the call.
		if (db.equals("*")) {
			db = null;
		} 
		if(table.equals("*")) {
			table = null;
		}
		// Any non-zero fields value asks for column details as well.
		boolean include_column = (fields != 0);
		return api.storageStruct(db, table, include_column);
	}

	/**
	 * 保存kv映射表
	 * 
	 * @param data json对象，包括以下字段：
	 *             kvname 名称，kvid 映射表id，kname key对应字段名，ktype key类型，
	 *             vname value对应字段名，vtype value类型，map_info 映射内容
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/kvmap/store", method = RequestMethod.PUT, consumes = "application/json", produces = "application/json")
	public JSONObject kvmapStore(@RequestBody JSONObject data)
			throws Exception {
		String kvname = data.getString("kvname");
    	String kvid   = data.getString("kvid");
    	String kname  = data.getString("kname");
    	String ktype  = data.getString("ktype");
    	String vname  = data.getString("vname");
    	String vtype  = data.getString("vtype");
    	// All six descriptive fields must be non-null and non-empty, or error 110001 is thrown
    	// before anything is stored.
    	if (kvname == null || kvname.equals("")
    			|| kvid == null || kvid.equals("")
    			|| kname == null || kname.equals("")
    			|| ktype == null || ktype.equals("")
    			|| vname == null || vname.equals("")
    			|| vtype == null || vtype.equals("")) {
    		throw new ParameterInvalidException(110001);
    	}
		// map_info itself is not checked here and is passed to the API as it was read.
		JSONArray ja = data.getJSONArray("map_info");
		boolean stored = api.kvmapStore(kvname, kvid, kname, ktype, vname, vtype, ja);
		// The request object is replaced, so the reply carries only the error code.
		data = new JSONObject();
		if (stored) {
			// The dictionary refresh command is sent only when the store succeeded; a failed store
			// answers error -1 without any refresh.
			kafkaService.sendInnerCmd(InnerCmd.DICT_REFRESH);
			data.put("error", 0);
		} else {
			data.put("error", -1);
		}
		return data;
	}
}
