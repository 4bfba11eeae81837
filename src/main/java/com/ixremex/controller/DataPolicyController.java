/*
 * Serves the REST endpoints under /basp/api/v1 that bind data-processing policies to data sources
 * and collectors. A request type of "6" works on collector–policy relations and is followed by a
 * SETL_RESTART Kafka command. Other types update the all-store flag through the matching log
 * service, write a datasource–policy relation and send RULE_REFRESH. Private policies (policy type
 * 1) are also recorded in a private-policy table, which is cleaned up together with the policy
 * when that policy is replaced or unlinked. The controller also pages a collector's policies in
 * memory, checks the relation count against a license limit, and streams unparsed logs as a
 * spreadsheet download.
 */
package com.ixremex.controller;

import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.CollectorPolicyRelation;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DatasourcePrivatePolicy;
import com.ixremex.collector.service.comparator.PolicyComparator;
import com.ixremex.collector.service.intf.ICommonService;
import com.ixremex.collector.service.intf.IDataPolicyService;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.request.CreatePolicyRequest;
import com.ixremex.collector.service.vo.DataPolicyVO;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.intf.IPolicyService;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyRequest;
import com.ixremex.dataprocess.service.vo.PolicyVO;
import com.ixremex.number.DatasourcePolicyNum;
import com.ixremex.response.CommonCreateResponse;
import com.ixremex.response.CommonListResponse;
import com.ixremex.response.CommonQuickSearchResult;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class DataPolicyController {
	private static final Logger logger = LoggerFactory.getLogger(
		DataPolicyController.class);

	@Autowired
	private IDataPolicyService dataPolicyService;
	@Autowired
	private IPolicyService policyService;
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
	@Autowired
	private ICommonService commonService;
	@Autowired
	private IKafkaService kafkaService;
	/**
	 * Sent as clientIP to the license-count lookup in checkLimitNum, together with serverPort
	 * (default 6780).
	 */
	@Value("${license.num.server.ip}")
	private String serverIp;
	@Value("${license.num.server.port:6780}")
	private int serverPort;
	/**
	 * Limit used in checkLimitNum when the license lookup throws; defaults to 500.
	 */
	@Value("${license.num.server.defaultNum:500}")
	private int licenseDefaultNum;

	/**
	 * Compared both with the operate path variable and with a policy's type; 1 marks a private
	 * policy.
	 */
	private static final int PRIVATE_POLICY = 1;

	/** 保存数据处理策略关系并新增策略 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(path = "/datapolicys/{type}/ids/{id}/{allStore}/{operate}",
		method = RequestMethod.PUT)
	public CommonCreateResponse addDataPolicy(@PathVariable String type,
		@PathVariable String id, @PathVariable int allStore,
		@PathVariable int operate,
		@Valid @RequestBody CreateOrModifyPolicyRequest request,
		BindingResult bindingResult) throws Exception {
		logger.info("enter addDataPolicy, type={}, id={}, " +
			"allStore={}, operate={}, request={}", type, id, allStore,
			operate, request);
		StringBuilder detail = new StringBuilder();
		detail.append("数据处理").append("-").append("修改").append("-")
			  .append("保存数据处理策略关系并新增策略");
		LogUtils.addEventLog("add data policy", "数据处理", "修改",
				detail.toString());

		// Validation runs only after the event log is written, so a rejected request still leaves
		// an event entry.
		if (bindingResult.hasErrors()) {
			throw new MethodArgumentNotValidException(null, bindingResult);
		}

		// When the caller is not saving a private policy, the datasource's existing private policy
		// is removed first: the link row, then the policy itself. This ensures the new shared
		// policy does not leave the old private one behind.
		if (operate != PRIVATE_POLICY) {
			DatasourcePrivatePolicy privatePolicy = dataPolicyService.findPrivatePolicyByDatasourceId(id);
			if (privatePolicy != null) {
				// 删除私有策略关系
				dataPolicyService.deleteDatasourcePrivatePolicy(id);
				// 删除私有策略
				List<String> ids = new ArrayList<>();
				ids.add(privatePolicy.getPolicyId());
				policyService.batchDelPolicies(ids);
			}
		}

		// The policy is created before any relation so that its id can be linked. With rollbackFor
		// = Exception, a failure in a later step rolls back this transaction's database work.
		String policyId = policyService.createPolicy(request);
		logger.info("policyId={}", policyId);

		// 添加关系
		String value = "";
		// Type "6" targets a collector, and that relation also stores the policy name. Every other
		// type goes through updateAllStore and the datasource relation.
		if ("6".equals(type)) {
			value = dataPolicyService.addCollectorPolicyRelation(id, policyId, request.getName());
			kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
		} else {
			long startTime = System.currentTimeMillis();
			// 更新全量存储状态
			updateAllStore(type, id, allStore);
			value = dataPolicyService.addDatasourcePolicyRelation(id, policyId);
			// 私有策略，添加私有策略关联表
			if (request.getPolicyType().intValue() == PRIVATE_POLICY) {
				dataPolicyService.addDatasourcePrivatePolicy(id, policyId);
			}
			kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
			logger.info("time={}ms", System.currentTimeMillis() - startTime);
		}

		LogUtils.addSuccessLog();
		logger.info("exit addDataPolicy, id={}", value);
		return new CommonCreateResponse(value);
	}

	/** 保存数据处理策略关系 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(path = "/datapolicys", method = RequestMethod.POST)
	public CommonCreateResponse
	addDataPolicyRelation(@RequestBody CreatePolicyRequest request)
		throws BaseException {
		logger.info("enter addDataPolicyRelation, request={}", request);
		StringBuilder detail = new StringBuilder();
		detail.append("数据处理").append("-").append("修改").append("-")
			  .append("保存数据处理策略关系");
		LogUtils.addEventLog("add data policy relation", "数据处理",
				"修改", detail.toString());

		String id = request.getId();
		String oldPolicyId = request.getOldPolicyId();
		String policyId = request.getPolicyId();
		String policyName = request.getPolicyName();
		String type = request.getType();

		String value = "";
		// For a collector, a relation that already exists for this policy skips the write and
		// leaves value as "". The restart command and match-type update still run. A blank
		// oldPolicyId adds a new relation; otherwise the old policy's relation is replaced.
		if ("6".equals(type)) {
			CollectorPolicyRelation relation = dataPolicyService.findRelationByCollectorIdAndPolicyId(id, policyId);
			if (relation == null) {
				if (StringUtils.isBlank(oldPolicyId)) {
					value = dataPolicyService.addCollectorPolicyRelation(id, policyId, policyName);
				} else {
					value = dataPolicyService.updateCollectorPolicyRelation(id, oldPolicyId, policyId, policyName);
				}
			}
			kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
		} else {
			// 更新全量存储状态
			updateAllStore(type, id, request.getAllStore());
			value = dataPolicyService.addDatasourcePolicyRelation(id, policyId);
			// 发送规则刷新指令
			kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
		}

		// 更新策略
		updateMatchType(policyId, request.getMatchType());
		LogUtils.addSuccessLog();
		logger.info("exit addDataPolicyRelation, id={}", value);
		return new CommonCreateResponse(value);
	}


	/**
	 * 更新策略
	 *
	 * @param policyId policyId
	 * @param matchType matchType
	 * @throws BaseException BaseException
	 */
	private void updateMatchType(String policyId, int matchType) throws BaseException {
		policyService.modifyPolicy(policyId, matchType);
	}

	/**
	 * 更新全量存储状态
	 *
	 * @param type     type
	 * @param id       id
	 * @param allStore allStore
	 */
	private void updateAllStore(String type, String id, int allStore) throws BaseException {
		// Type codes "0" to "5" select the log service whose all-store flag is updated. Any other
		// code, including "6", does nothing. A null type throws NullPointerException from the
		// string switch.
		switch (type) {
			case "0":
				syslogLogService.updateAllStore(id, allStore);
				break;
			case "1":
				snmpTrapLogService.updateAllStore(id, allStore);
				break;
			case "2":
				textLogService.updateAllStore(id, allStore);
				break;
			case "3":
				dbLogService.updateAllStore(id, allStore);
				break;
			case "4":
				wmiLogService.updateAllStore(id, allStore);
				break;
			case "5":
				netflowLogService.updateAllStore(id, allStore);
				break;
			default:
				break;
		}
	}
	
	/** 删除数据处理策略关系 */
	@RequestMapping(path = "/datapolicys/delete", method = RequestMethod.POST)
	public Map<String, Integer> deleteDataPolicyRelation(
		@RequestBody Map<String, Object> data) throws BaseException {
		logger.info("enter deleteDataPolicyRelation, data={}", data);
		// The body must contain "id"; a missing key throws NullPointerException on toString().
		String id = data.get("id").toString();
		DatasourcePolicyRelation relation =
			dataPolicyService.findPolicyByDatasourceId(id);
		Map<String, Integer> map = null;
		// Without a relation, nothing is deleted, no refresh is sent, and the reply maps the id to
		// 0.
		if (relation != null) {
			map = dataPolicyService.deleteDatasourceRelation(id);
			String policyId = relation.getPolicyId();
			PolicyVO policy = policyService.getPolicyById(policyId);
			// Only a private policy is deleted along with the relation; any other policy stays.
			if (policy != null && policy.getPolicyType() == PRIVATE_POLICY) {
				//删除私有策略关联表
				dataPolicyService.deleteDatasourcePrivatePolicy(id);
				//删除策略
				List<String> ids = new ArrayList<>();
				ids.add(policyId);
				policyService.batchDelPolicies(ids);
			}

			kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
		} else {
			map = new HashMap<>();
			map.put(id, 0);
		}

		logger.info("exit deleteDataPolicyRelation, map={}", map);
		return map;
	}

	/** 快速查询策略 */
	@RequestMapping(path = "/datapolicys/quicksearch", method = RequestMethod.GET)
	public CommonListResponse quickSearch(String id, Integer pickType) {
		logger.info("enter quickSearch, id={}, pickType={}", id, pickType);
		// Lists policies for the given pickType with an empty first condition. If the datasource
		// has a private policy, it is placed first under the fixed name "私有策略", and it counts
		// toward the total.
		List<Policy> policies = policyService.ListPoliciesByConditions
			("", pickType);
		CommonListResponse resp = new CommonListResponse();
		List<CommonQuickSearchResult> data = new ArrayList<>(
			policies.size());
		CommonQuickSearchResult resultData = null;
		DatasourcePrivatePolicy privatePolicy = dataPolicyService.findPrivatePolicyByDatasourceId(id);
		if (privatePolicy != null) {
			resultData = new CommonQuickSearchResult();
			resultData.setId(privatePolicy.getPolicyId());
			resultData.setName("私有策略");
			data.add(resultData);
		}
		for (Policy policy : policies) {
			resultData = new CommonQuickSearchResult();
			resultData.setId(policy.getId());
			resultData.setName(policy.getName());
			data.add(resultData);
		}

		resp.setTotal(data.size());
		resp.setData(data);
		logger.info("exit quickSearch, total={}", resp.getTotal());
		return resp;
	}

	/** 检查是否超过限制条数 */
	@RequestMapping(path = "/limitnum", method = RequestMethod.GET)
	public Map<String, Object> checkLimitNum(String id) throws BaseException {
		DatasourcePolicyRelation relation = dataPolicyService.findPolicyByDatasourceId(id);
		Map<String, Object> data = new HashMap<>();
		boolean flag = true;
		int overLimit = 0;
		// Only a datasource with no relation yet is checked. If a relation exists, flag stays true
		// and num is reported as 0.
		if (relation == null) {
			long num = dataPolicyService.getDatasourcePolicyRelatinNum();
			// The current HTTP request is taken from the thread-bound request context and passed
			// to the license lookup together with the configured server address.
			ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
			HttpServletRequest request = requestAttributes.getRequest();
			Map<String, Object> map = new HashMap<>();
			map.put("userName", "");
			map.put("request", request);
			map.put("clientIP", serverIp);
			map.put("port", serverPort);
			try {
				overLimit = DatasourcePolicyNum.getOverLimit(map);
				logger.info("请求证书数量, num={}", overLimit);
			} catch (Exception e) {
				overLimit = licenseDefaultNum;
				logger.error("请求证书数量接口错误！");
			}
			// Example: with a limit of 500, 500 existing relations give flag=false, while 499 give
			// flag=true.
			if (overLimit <= num) {
				flag = false;
			}
		}
		data.put("num", overLimit);

		data.put("flag", flag);

		return data;
	}

	/** 获取数据处理策略关系列表 */
	@RequestMapping(path = "/policy", method = RequestMethod.GET)
	public CommonListResponse
	queryDataPolicy(@RequestParam(required = false, defaultValue = "1") int page,
					@RequestParam(required = false, defaultValue = "10") int size,
					@RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
					@RequestParam(required = false, defaultValue = "ASC") String order,
					String collectorId, String policyName) throws BaseException {
		logger.info("enter queryDataPolicy, collectorId={}, policyName={}", collectorId, policyName);
		// orderColumn is checked against the pattern of sortable columns (policyName, enable,
		// latestLogTime, unparsedLog), together with order, before anything is queried.
		CommonUtils.validateParam(orderColumn,
				"(policyName)|(enable)|(latestLogTime)|(unparsedLog)", order);

		CommonListResponse clr = getDataPolicy(page, size, orderColumn, order, collectorId, policyName);

		//删除一页数据，查询不到数据，且当前的页数是大于1
		if ((clr.getData() == null || clr.getData().size() == 0) && page > 1) {
			clr = getDataPolicy(1, size, orderColumn, order, collectorId, policyName);
		}

		logger.info("exit queryDataPolicy, datasize={}", clr.getTotal());
		return clr;
	}

	/**
	 * 获取数据处理策略关系列表数据
	 *
	 * @param page        page
	 * @param size        size
	 * @param orderColumn orderColumn
	 * @param order       order
	 * @param collectorId collectorId
	 * @param policyName  policyName
	 * @return CommonListResponse
	 * @throws BaseException BaseException
	 */
	private CommonListResponse getDataPolicy(int page, int size, String orderColumn, String order, String collectorId, String policyName) throws BaseException {
		// Non-positive paging values fall back to page 1 and size 10.
		if (page < 1) {
			page = 1;
		}
		if (size < 1) {
			size = 10;
		}
		CommonListResponse clr = new CommonListResponse();
		List<CollectorPolicyRelation> list = dataPolicyService.listDataPolicy(collectorId, policyName);
		List<DataPolicyVO> data = new ArrayList<>();
		for (CollectorPolicyRelation relation : list) {
			DataPolicyVO dataPolicy = new DataPolicyVO();
			dataPolicy.setId(relation.getPolicyId());
			dataPolicy.setEnable(relation.getEnable());
			// Relations without a policy id are skipped, so they are missing from both the data
			// and the total.
			if (StringUtils.isEmpty(relation.getPolicyId())) {
				continue;
			}
			PolicyVO policy = policyService.getPolicyById(relation.getPolicyId());
			dataPolicy.setPolicyName(policy.getName());
			dataPolicy.setDescription(policy.getDesc());
			// The unparsed count and latest time are looked up by the policy name stored on the
			// relation, while the displayed name comes from the policy record.
			int unparsedLogNum = commonService.getUnparsedLogNum(relation.getPolicyName());
			dataPolicy.setUnparsedLog(unparsedLogNum);
			String latestLogTime = commonService.getLatestTime(relation.getPolicyName());
			// The latest time arrives as a string of epoch-style digits parsed to long; a blank
			// value becomes null.
			if (StringUtils.isNotBlank(latestLogTime)) {
				dataPolicy.setLatestLogTime(Long.parseLong(latestLogTime));
			} else {
				dataPolicy.setLatestLogTime(null);
			}
			data.add(dataPolicy);
		}

		// The whole filtered list is sorted in memory before one page is cut out, so the total is
		// the full count, not the page size.
		PolicyComparator comparator = new PolicyComparator(orderColumn, order);
		// 排序
		data.sort(comparator);
		clr.setTotal(data.size());
		clr.setData(new ArrayList<>());
		// Slices one page from the sorted list. Example: page=3, size=10, 25 rows gives num=25 and
		// subList(20, 25). When the start index is past num, the page is empty.
		int num = (page * size) > data.size() ? data.size() : (page * size);
		if ((((page - 1) * size) <= num) && (data.size() > 0)) {
			data = data.subList((page - 1) * size, num);
			clr.setData(data);
		}
		return clr;
	}

	/** 删除数据处理关系 */
	@RequestMapping(path = "/datapolicy/batchaction", method = RequestMethod.POST)
	public Map<String, Integer>
	deleteDataPolicy(@RequestBody Map<String, Object> request) throws Exception {
		// "ids" must be a JSON array, since it is cast to ArrayList, and "collectorId" must be
		// present, or toString() throws.
		List<String> policyIds = (ArrayList) request.get("ids");
		String collectorId = request.get("collectorId").toString();

		LogUtils.addEventLog("delete data policy", "数据处理", "删除",
				"数据处理-删除-" + policyIds);
		Map<String, Integer> map =
			dataPolicyService.deleteRelation(collectorId, policyIds);
		// The restart command is sent after every deletion call, whatever the returned map holds.
		kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
		LogUtils.addSuccessLog();
		return map;
	}
	
	@RequestMapping(value = "/unparsered/export", method = RequestMethod.GET)
	public void exportUnparsered(String topic, HttpServletRequest request, 
			HttpServletResponse response) throws IOException, 
		UnsupportedEncodingException, BaseException {
		LogUtils.addEventLog("unparsered export", "数据处理", "导出",
		                        "数据处理-导出-未解析日志导出");
		/**解析客户端类型，获取不同的文件文件名编码*/
		byte[] data = commonService.exportUnpresedLog(topic);
		// A missing User-Agent header becomes an empty string, so the contains check below still
		// works.
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
			"yyyyMMddHHmmss");
		String fileName = "未解析日志_" + LocalDateTime.now().format(formatter);
		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		// reset() clears any headers and buffered output before the download headers are set.
		response.reset();
		// Firefox gets the file name's default-charset bytes reinterpreted as ISO8859-1, with the
		// charset set to utf-8. Other clients get the URL-encoded UTF-8 name. Both names get the
		// .xlsx suffix.
		if (agent.contains("firefox")) {
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition",
			                   "attachment;filename=" + new String(fileName.getBytes(), "ISO8859-1") + ".xlsx");
		} else {
			response.setHeader("content-disposition", "attachment;filename=" + fileNameEncode + ".xlsx");
		}
		// Content-Length is taken from the byte array, so it matches exactly what is written
		// below.
		response.addHeader("Content-Length", "" + data.length);
		response.setContentType("application/vnd.ms-excel");
		// try-with-resources closes the buffered stream, which flushes it. Any write error is
		// logged and recorded as a failed event instead of being thrown to the caller.
		try (OutputStream outputStream = new BufferedOutputStream(response.getOutputStream())) {
			outputStream.write(data);
			LogUtils.addSuccessLog();
		} catch (Exception e) {
			logger.error(e.getMessage());
			LogUtils.addFailedLog("unparsered export failed!");
		}
	}
}
