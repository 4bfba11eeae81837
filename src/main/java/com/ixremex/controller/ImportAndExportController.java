/*
 * Serves the spreadsheet import and export endpoints for collector settings and data-processing
 * policies, and the downloads of blank templates and of unparsed log lines. Each endpoint records
 * an event log and hands off to a private helper chosen by template type; a success log follows
 * once that helper has run without throwing. Collector imports and exports pass raw bytes to the
 * matching log service. Policy uploads for the six per-source templates are read here row by row:
 * each row is matched to a data source of the collector, and its policy is then created, bound or
 * overwritten. Third-party and flow-rate policies go to the data policy service in one call. Real
 * imports are serialised per endpoint by static flags, and ignore or coverage policy imports end
 * by sending a restart command through the Kafka service.
 */
package com.ixremex.controller;

import static com.ixremex.collector.common.ValidatorUtils.isIP;
import static com.ixremex.common.utils.LogUtils.addEventLog;
import static com.ixremex.common.utils.LogUtils.addSuccessLog;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.COLLECTOR_DB;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.COLLECTOR_SNMP;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.COLLECTOR_TEXT;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.COLLECTOR_WMI;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_DB;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_FLOWRATE;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_NETFLOW;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_SNMP;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_SYSLOG;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_TEXT;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_THIRDPART;
import static com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_WMI;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.Collector;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.service.intf.ICollectorService;
import com.ixremex.collector.service.intf.IDataPolicyService;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.vo.UnparsedLogVO;
import com.ixremex.collector.util.ExcelReaderUtil;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.PromptException;
import com.ixremex.common.utils.ImportPrompt;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.model.DestLog;
import com.ixremex.dataprocess.model.EnrichRule;
import com.ixremex.dataprocess.model.FilterRule;
import com.ixremex.dataprocess.model.GroupRule;
import com.ixremex.dataprocess.model.ParseRule;
import com.ixremex.dataprocess.model.Policy;
import com.ixremex.dataprocess.repository.DestLogJpaRepository;
import com.ixremex.dataprocess.repository.EnrichRuleJpaRepository;
import com.ixremex.dataprocess.repository.FilterRuleJpaRepository;
import com.ixremex.dataprocess.repository.GroupRuleJpaRepository;
import com.ixremex.dataprocess.repository.ParseRuleJpaRepository;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.intf.IPolicyDetailService;
import com.ixremex.dataprocess.service.intf.IPolicyService;
import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Spring creates one instance that serves every request, so its instance fields hold only injected
 * services and the fixed mode list. All per-import state, such as the row prompt and the set of
 * policy ids touched, lives in locals of the import call.
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")

public class ImportAndExportController {

	@Autowired
	private IWmiLogService wmiLogService;
	@Autowired
	private ITextLogService textLogService;
	@Autowired
	private ISyslogLogService syslogLogService;
	@Autowired
	private IPolicyService policyService;
	@Autowired
	private IDataPolicyService dataPolicyService;
	@Autowired
	private IPolicyDetailService policyDetailService;
	@Autowired
	private GroupRuleJpaRepository groupRuleJR;
	@Autowired
	private DestLogJpaRepository destlogJR;
	@Autowired
	private ParseRuleJpaRepository parseRuleJR;
	@Autowired
	private FilterRuleJpaRepository filterRuleJR;
	@Autowired
	private EnrichRuleJpaRepository enrichRuleJR;
	@Autowired
	private ICollectorService collectorService;
	@Autowired
	private ISnmpTrapLogService snmpTrapLogService;
	@Autowired
	private INetflowLogService netflowLogService;
	@Autowired
	private IDbLogService dbLogService;
	@Autowired
	private IKafkaService kafkaService;
	/**
	 * The position in this array is the numeric collect mode: FTP is 0, SFTP is 1 and the third
	 * entry is 2. findDataSource compares that number with TextLog.getCollectMode(), so reordering
	 * the entries changes which text sources a row matches.
	 */
	private String[] collectModeList = { "FTP", "SFTP", "本地采集" };

	/**
	 * Scans collectModeList for an exact, case-sensitive match. "SFTP" gives 1, while "sftp", a
	 * padded label or null gives -1.
	 */
	private int collectMode(String collectMode) {
		for (int i = 0; i < collectModeList.length; i++) {
			if (collectModeList[i].equals(collectMode)) {
				return i;
			}
		}
		return -1;
	}

	/* 下载导入模板 */
	private void importTemplate(ENUM_TEMPLATE_TYPE templateType, String fileName, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Builds the blank workbook for the template type and writes it to memory first, so its
		// byte length is known before sending. It is then streamed as an .xlsx attachment named
		// after fileName. The export helpers below repeat the same header steps.
		byte[] data = null;
		XSSFWorkbook workBook = XlsxTemplate.getInstance().buildXlsx(templateType);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			workBook.write(os);
			data = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A missing User-Agent header becomes an empty string, so the browser test below falls to
		// the URL-encoded branch instead of throwing.
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		// URLEncoder produces percent-encoded UTF-8 and turns each space into '+'.
		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		// reset clears any status, headers and buffered body already on the response, so it must
		// come before the headers set below. If the response has already been committed, it throws
		// IllegalStateException.
		response.reset();

		// Firefox gets the name's bytes in the platform default charset, reread as ISO-8859-1 so
		// that the header carries them byte for byte. Other agents get the percent-encoded UTF-8
		// name.
		if (agent.contains("firefox")) {
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition",
					"attachment;filename=" + new String(fileName.getBytes(), "ISO8859-1") + ".xlsx");
		} else {
			response.setHeader("content-disposition", "attachment;filename=" + fileNameEncode + ".xlsx");
		}

		// Content-Length is taken from the in-memory array, which is why the workbook is
		// serialised before anything is sent.
		response.addHeader("Content-Length", "" + data.length);
		response.setContentType("application/vnd.ms-excel");
		// The stream is flushed and closed here, so nothing more can be written to this response.
		// The endpoint's success log runs only after the body is complete.
		OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
		outputStream.write(data);
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * Maps a zero-based column index to its letter key in the row map: 0 gives "A" and 3 gives
	 * "D". Only indexes 0 to 25 yield a letter. That covers every column read in this class; the
	 * highest is 12, "M", the enrich rule of the database template.
	 */
	private String cellId(int index) {
		return String.valueOf((char) ('A' + index));
	}

	private String getDataSourceId(String collectorId, ENUM_TEMPLATE_TYPE templateType, Map<String, String> row)
			throws BaseException {
		String dataSourceId = null;
		switch (templateType) {
		case DATAPROCESS_WMI: {
			String ip = ExcelReaderUtil.getCellValue(row, cellId(0));
			dataSourceId = wmiLogService.findDataSourceId(collectorId, ip,
					wmiLogService.OsVersion(ExcelReaderUtil.getCellValue(row, cellId(1))),
					wmiLogService.LogType(ExcelReaderUtil.getCellValue(row, cellId(2))));
		}
			break;
		case DATAPROCESS_TEXT: {
			String ip = ExcelReaderUtil.getCellValue(row, cellId(0));
			if (!isIP(ip)) {
				throw new BaseException(1, "数据源IP地址地址格式不正确");
			}
			dataSourceId = textLogService.findDataSourceId(collectorId, ip,
					textLogService.CollectMode(ExcelReaderUtil.getCellValue(row, cellId(1))),
					textLogService.Path(ExcelReaderUtil.getCellValue(row, cellId(2))));
		}
			break;
		case DATAPROCESS_SYSLOG: {
			String ip = ExcelReaderUtil.getCellValue(row, cellId(0));
			if (!isIP(ip)) {
				throw new BaseException(1, "数据源IP地址地址格式不正确");
			}
			dataSourceId = syslogLogService.findDataSourceId(collectorId, ip);
		}
			break;
		case DATAPROCESS_SNMP: {
			String ip = ExcelReaderUtil.getCellValue(row, cellId(0));
			if (!isIP(ip)) {
				throw new BaseException(1, "数据源IP地址地址格式不正确");
			}
			dataSourceId = snmpTrapLogService.findDataSourceId(collectorId, ip,
					snmpTrapLogService.SnmpCommunity(ExcelReaderUtil.getCellValue(row, cellId(1))));
		}
			break;
		case DATAPROCESS_NETFLOW: {
			String ip = ExcelReaderUtil.getCellValue(row, cellId(0));
			if (!isIP(ip)) {
				throw new BaseException(1, "数据源IP地址地址格式不正确");
			}
			dataSourceId = netflowLogService.findDataSourceId(collectorId, ip);
		}
			break;
		case DATAPROCESS_DB: {
			String ip = ExcelReaderUtil.getCellValue(row, cellId(0));
			if (!isIP(ip)) {
				throw new BaseException(1, "数据源IP地址地址格式不正确");
			}
			int dataType = dbLogService.DataType(ExcelReaderUtil.getCellValue(row, cellId(4)));
			dataSourceId = dbLogService.findDataSourceId(collectorId, ip,
					dbLogService.DbType(ExcelReaderUtil.getCellValue(row, cellId(1))),
					dbLogService.DbVersion(ExcelReaderUtil.getCellValue(row, cellId(2))),
					dbLogService.DbName(ExcelReaderUtil.getCellValue(row, cellId(3))), dataType,
					dbLogService.Sql(dataType, ExcelReaderUtil.getCellValue(row, cellId(5))));
		}
			break;
		default:
			break;
		}
		if (null == dataSourceId) {
			throw new BaseException(1, "数据源不存在");
		}
		return dataSourceId;
	}

	/* 各数据处理模板中策略名称所在列的下标 */
	private int getPolicyStartColumn(ENUM_TEMPLATE_TYPE templateType) {
		// The policy name sits just after the columns that identify the data source: WMI 3 (D),
		// text 4 (E), Syslog and Netflow 1 (B), SNMP 2 (C), database 6 (G). Any other template
		// gives 0, which is the IP column.
		int pos = 0;
		switch (templateType) {
		case DATAPROCESS_WMI:
			pos = 3;
			break;
		case DATAPROCESS_TEXT:
			pos = 4;
			break;
		case DATAPROCESS_SYSLOG:
			pos = 1;
			break;
		case DATAPROCESS_SNMP:
			pos = 2;
			break;
		case DATAPROCESS_NETFLOW:
			pos = 1;
			break;
		case DATAPROCESS_DB:
			pos = 6;
			break;
		default:
			break;
		}
		return pos;
	}

	/**
	 * Sets the pick type stored on a policy created for a row with no policy name: Syslog 1, SNMP
	 * 2, text 3, database 4, WMI 5, Netflow 6, and 0 for any other template. For example, a Syslog
	 * row creates a policy with pick type 1.
	 */
	private int PickType(ENUM_TEMPLATE_TYPE templateType) {
		/* 模板类型对应的拾取类型编号 */
		int pickType = 0;
		switch (templateType) {
		case DATAPROCESS_WMI:
			pickType = 5;
			break;
		case DATAPROCESS_TEXT:
			pickType = 3;
			break;
		case DATAPROCESS_SYSLOG:
			pickType = 1;
			break;
		case DATAPROCESS_SNMP:
			pickType = 2;
			break;
		case DATAPROCESS_NETFLOW:
			pickType = 6;
			break;
		case DATAPROCESS_DB:
			pickType = 4;
			break;
		default:
			break;
		}
		return pickType;
	}

	/**
	 * Looks up the first data source of the collector whose IP equals column A and, depending on
	 * the template, whose other identifying columns match too. It scans the full list returned by
	 * the service and returns that source's id. It returns null when nothing matches or the
	 * template type has no case.
	 */
	private String findDataSource(String collectorId, ENUM_TEMPLATE_TYPE templateType, Map<String, String> row) throws BaseException {
		String id = null;
		String ip = ExcelReaderUtil.getCellValue(row, cellId(0));
		switch (templateType) {
		// WMI sources match on IP alone; the other cells of the row are not compared here.
		case DATAPROCESS_WMI: {
			List<WmiLog> list = wmiLogService.getAllByCollectorId(collectorId);
			for (WmiLog log : list) {
				if (log.getIp().equals(ip)) {
					id = log.getId();
					break;
				}
			}
		}
			break;
		case DATAPROCESS_TEXT: {
			// The label in column B is turned into its index in collectModeList, and column C must
			// equal the stored path exactly. An unknown label gives -1 and matches only a source
			// stored with mode -1.
			int collectMode = collectMode(ExcelReaderUtil.getCellValue(row, cellId(1)));
			String path = ExcelReaderUtil.getCellValue(row, cellId(2));
			List<TextLog> list = textLogService.getAllByCollectorId(collectorId);
			for (TextLog log : list) {
				if (log.getIp().equals(ip) && (log.getCollectMode() == collectMode) && log.getPath().equals(path)) {
					id = log.getId();
					break;
				}
			}
		}
			break;
		case DATAPROCESS_SYSLOG: {
			List<Syslog> list = syslogLogService.getAllByCollectorId(collectorId);
			for (Syslog log : list) {
				if (log.getIp().equals(ip)) {
					id = log.getId();
					break;
				}
			}
		}
			break;
		case DATAPROCESS_SNMP: {
			List<SnmpTrapLog> list = snmpTrapLogService.getAllByCollectorId(collectorId);
			for (SnmpTrapLog log : list) {
				if (log.getIp().equals(ip)) { // Community不比较
					id = log.getId();
					break;
				}
			}
		}
			break;
		case DATAPROCESS_NETFLOW: {
			List<Netflow> list = netflowLogService.getAllByCollectorId(collectorId);
			for (Netflow log : list) {
				if (log.getIp().equals(ip)) {
					id = log.getId();
					break;
				}
			}
		}
			break;
		case DATAPROCESS_DB: {
			// Database sources must agree on every field: IP, type, version and name from columns
			// A to D, and the data type from column E. DbType, DbVersion and DataType turn the
			// cell text into the int values compared with DbLog.
			int dbType = dbLogService.DbType(ExcelReaderUtil.getCellValue(row, cellId(1)));
			int dbVersion = dbLogService.DbVersion(ExcelReaderUtil.getCellValue(row, cellId(2)));
			String dbName = ExcelReaderUtil.getCellValue(row, cellId(3));
			int dataType = dbLogService.DataType(ExcelReaderUtil.getCellValue(row, cellId(4)));
			String sql = ExcelReaderUtil.getCellValue(row, cellId(5));
			List<DbLog> list = dbLogService.getAllByCollectorId(collectorId);
			// Each break here leaves the for loop, so the first matching log in list order wins.
			for (DbLog log : list) {
				if (log.getIp().equals(ip)) {
					if (log.getDbType() == dbType) {
						if (log.getDbVersion() == dbVersion) {
							if (log.getDbName().equals(dbName)) {
								if (log.getDataType() == dataType) {
									// The SQL in column F matters only when the data type is 1.
									// For any other data type, two sources differing only in SQL
									// cannot be told apart and the first one is taken.
									if (log.getDataType() != 1) {
										id = log.getId();
										break;
									} else { // 数据类型为1时还需比较SQL
										if (log.getSql().equals(sql)) {
											id = log.getId();
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
			break;
		default:
			break;
		}
		return id;
	}

	/**
	 * Validates one data row and applies it according to option, throwing PromptException with a
	 * code in its third argument. processPolicyXlsx reports code 1 as a row error and code 2 as a
	 * conflict. A row either names an existing policy, which is then bound to the data source, or
	 * leaves the name blank and lists rule names. Those rule names become a detail of the source's
	 * policy, which is created if the source has none. tmpPolicyIdSet is shared by all rows of one
	 * upload.
	 */
	private void ProcessPolicyRow(String collectorId, ENUM_TEMPLATE_TYPE templateType,
			ENUM_IMPORT_OPTION option, Map<String, String> row, Set<String> tmpPolicyIdSet) throws PromptException {
		/* 查找数据源 */
		String dataSourceId;
		// A thrown BaseException and a null or blank id both end as the same row error, so every
		// lookup failure shows one message.
		try {
			dataSourceId = findDataSource(collectorId, templateType, row);
		} catch (BaseException e1) {
			throw new PromptException(1, "数据源不存在", 1);
		}
		if (StringUtils.isBlank(dataSourceId)) {
			throw new PromptException(1, "数据源不存在", 1);
		}
		
		/* 如果找到数据源, 开始处理策略 */
		int index = getPolicyStartColumn(templateType);
		// index advances after each read, so the reads that follow walk the columns to the right
		// of the policy name in a fixed order: encode, group rule, log type, parse rule, filter
		// rule, enrich rule. For the database template that means G for the name and H to M for
		// the rest. For Syslog it means B for the name and C to H for the rest.
		String policyName = ExcelReaderUtil.getCellValue(row, cellId(index++));
		// Only U+0020 spaces are stripped for this test. A cell holding just a tab therefore
		// counts as a name and is looked up as a policy.
		if (policyName.replace(" ", "").isEmpty()) { // 如果策略名称为空（全是空格也算）
			// The encode value is not checked here; it is passed to createPolicyDetail as read.
			String encode = ExcelReaderUtil.getCellValue(row, cellId(index++));
			String groupRule = ExcelReaderUtil.getCellValue(row, cellId(index++));
			// Each of the five rule-name cells from here on is capped at 32 characters, and the
			// cap is checked before the name is looked up.
			if(groupRule.length() > 32){
				throw new PromptException(1, "组合规则长度大于32个字符",
						1);
			}
			
			// When a group rule is given, a lookup by name must return at least one rule. The log
			// type and parse rule then become optional, as the checks below show.
			if (StringUtils.isNotBlank(groupRule)) { // 如果校验组合规则数据
				List<GroupRule> groupRuleList = groupRuleJR.findByName(groupRule);
				if (CollectionUtils.isEmpty(groupRuleList)) {
					throw new PromptException(1, "组合规则不存在。",
							1);
				}
			}
			
			String destLogName = ExcelReaderUtil.getCellValue(row, cellId(index++));
			// Without a group rule, the log type is required; with one, it may be blank.
			if (StringUtils.isBlank(groupRule) && StringUtils.isBlank(destLogName)) {
				throw new PromptException(1, "日志类型必填。",
						1);
			}
			if(destLogName.length() > 32){
				throw new PromptException(1, "日志类型长度大于32个字符",
						1);
			}
			
			// destLog stays null when the log type is blank. Each later rule check compares owners
			// only when destLog is set.
			DestLog destLog = null;
			if (StringUtils.isNotBlank(destLogName)) { // 如果校验日志类型数据
				destLog = destlogJR.findByLogName(destLogName);
				if (destLog == null) {
					throw new PromptException(1, "日志类型不存在。",
							1);
				}
			}
			
			String parseRuleName = ExcelReaderUtil.getCellValue(row, cellId(index++));
			// As with the log type, the parse rule may be blank only when a group rule was given.
			if(StringUtils.isBlank(groupRule) && StringUtils.isBlank(parseRuleName)){
				throw new PromptException(1, "解析规则必填。",
						1);
			}
			if(parseRuleName.length() > 32){
				throw new PromptException(1, "解析规则长度大于32个字符",
						1);
			}

			if (StringUtils.isNotBlank(parseRuleName)) { // 如果校验解析规则数据
				List<ParseRule> parseRuleList = parseRuleJR.findByName(parseRuleName);
				if (CollectionUtils.isEmpty(parseRuleList)) {
					throw new PromptException(1, "解析规则不存在。",
							1);
				}
				// Names are looked up as lists and only the first entry is checked, so with
				// duplicate names the rule returned first decides the match. Example: log type X
				// with a parse rule P owned by log type Y fails with the unrelated-rule error.
				ParseRule parseRule = parseRuleList.get(0);
				if (destLog != null && !destLog.getId().equals(parseRule.getDestlog().getId())) { // destLog!=null表示日志类型不为空
					throw new PromptException(1, "解析规则与日志类型不相关。",
							1);
				}
			}
			
			// Filter and enrich rules are optional whatever the group rule. When present, they
			// must exist and, if a log type was given, belong to it.
			String filterRuleName = ExcelReaderUtil.getCellValue(row, cellId(index++));
			if(filterRuleName.length() > 32){
				throw new PromptException(1, "过滤规则长度大于32个字符",
						1);
			}
			if (StringUtils.isNotBlank(filterRuleName)) {
				List<FilterRule> filterRuleList = filterRuleJR.findByName(filterRuleName);
				if (CollectionUtils.isEmpty(filterRuleList)) {
					throw new PromptException(1, "过滤规则不存在。",
							1);
				}
				FilterRule filterRule = filterRuleList.get(0);
				if (destLog != null && !destLog.getId().equals(filterRule.getDestLog().getId())) { // destLog!=null表示日志类型不为空
					throw new PromptException(1, "过滤规则与日志类型不相关。",
							1);
				}
			}
			
			String enrichRuleName = ExcelReaderUtil.getCellValue(row, cellId(index++));
			if(enrichRuleName.length() > 32){
				throw new PromptException(1, "富化规则长度大于32个字符",
						1);
			}
			if (StringUtils.isNotBlank(enrichRuleName)) {
				List<EnrichRule> enrichRuleList = enrichRuleJR.findByName(enrichRuleName);
				if (CollectionUtils.isEmpty(enrichRuleList)) {
					throw new PromptException(1, "富化规则不存在。",
							1);
				}
				EnrichRule enrichRule = enrichRuleList.get(0);
				if (destLog != null && !destLog.getId().equals(enrichRule.getDestlog().getId())) { // destLog!=null表示日志类型不为空
					throw new PromptException(1, "富化规则与日志类型不相关。",
							1);
				}
			}

			// 查询该数据源id，是否已经存在数据源和策略之间的关系。
			String policyId = dataPolicyService.getPolicyId(dataSourceId);
			// The data source already has a policy, and the branches decide whether this row adds
			// its rule detail to it. No create, bind or detail call runs under verify. Nothing
			// adds to tmpPolicyIdSet in verify mode, so there the set stays empty and every
			// existing policy is a conflict.
			if (!StringUtils.isEmpty(policyId))// 已经存在
			{
				// tmpPolicyIdSet holds the policies of this import only. In verify mode a policy
				// recorded in the set counts as success, and any other existing one is a conflict.
				if (option == ENUM_IMPORT_OPTION.verify) {
					if (tmpPolicyIdSet.contains(policyId))
						return; // 如果在本次导入中已经将该策略录入，仍然当作成功
					else
						throw new PromptException(1, "该配置已存在",
								2);
				} else if (option == ENUM_IMPORT_OPTION.ignore) {
					// Ignore skips a policy that existed before this upload. A policy created or
					// taken over earlier in the same upload falls through and gets this row's
					// detail as well, so several rows can add details to one policy.
					if (!tmpPolicyIdSet.contains(policyId))
						return; // 已存在的配置直接忽略
				} else if (option == ENUM_IMPORT_OPTION.coverage) {
					// 该数据源对应的策略还没有录入过
					if(!tmpPolicyIdSet.contains(policyId)){
						// Under coverage the existing policy is recorded as touched by this
						// upload, and the row always falls through to add its detail.
						tmpPolicyIdSet.add(policyId);
					}
				}
			}else{// 如果数据源和策略之间的关系不存在，需要创建策略，并将该条关系加入dataSourcePolicyRelation

				/* 检测license是否允许，然后创建关系 */
				Map<String, Object> limitNum = dataPolicyService.checkLimitNum(dataSourceId);
				// The license check reports its verdict in the flag entry. Only the exact text
				// "false" blocks the row.
				String flag = limitNum.get("flag").toString();

				if ("false".equals(flag)) {
					throw new PromptException(1, "已达到license限制，无法导入。", 1);
                }
				
				// Verify stops right after the license check. It creates no policy and adds
				// nothing to tmpPolicyIdSet, so two rows for the same new source both pass.
				if(option == ENUM_IMPORT_OPTION.verify){
					return;
				}
                
                // The new policy carries only match type 0, policy type 1 and the pick type from
                // PickType. The rule names are added afterwards as its detail.
                CreateOrModifyPolicyRequest request = new CreateOrModifyPolicyRequest();
			    request.setMatchType(0);
			    request.setPolicyType(1);
			    int pickType = PickType(templateType);
			    request.setPickType(pickType);
			    try{
			    	policyId =  policyService.createPolicy(request);
			    }catch(Exception e){
			    	throw new PromptException(1, "创建策略失败", 1);
			    }
			    
				// The source is bound to the new policy twice: as a relation and as its private
				// policy. A BaseException keeps its own message as the row error; any other
				// failure gets a generic message.
				try {
					dataPolicyService.addDatasourcePolicyRelation(dataSourceId, policyId);
					dataPolicyService.addDatasourcePrivatePolicy(dataSourceId, policyId);
				} catch (BaseException e) {
					throw new PromptException(e, 1);
				} catch (Exception e){
					throw new PromptException(1, "关联数据源和策略失败", 1);
				}
				
				// Recording the new id means that a later row whose source returns this id from
				// getPolicyId is treated as part of this upload. Under ignore, that row then adds
				// its detail instead of being skipped.
				tmpPolicyIdSet.add(policyId);
			}
			
			
			// Every path that reaches here holds a policy id, either from the existing relation or
			// from the policy just created. Any failure while adding the detail becomes one row
			// error.
			try{
				policyDetailService.createPolicyDetail(policyId, encode, groupRule, destLogName, parseRuleName, filterRuleName, enrichRuleName);
			}catch(Exception e){
				throw new PromptException(1, "创建策略详情失败", 1);
			}
		} else { // 如果策略名称不为空
			// A filled name must match an existing policy. On this path the rule columns after it
			// are not read.
			Policy policy = policyService.getPolicyByName(policyName);
			
			if (null == policy) { // 如果填写了策略，却找不到
				throw new PromptException(1, "策略名称不存在", 1);
			}
			
			/* 检测是否有冲突 */
			DatasourcePolicyRelation relation = dataPolicyService.findPolicyByDatasourceId(dataSourceId);
			// Without an existing relation this is a first binding, so it counts against the
			// license. Rebinding an existing relation does not.
			if(relation==null){ // 数据源和策略首次绑定，需要检验license限制
				
				Map<String, Object> limitNum = dataPolicyService.checkLimitNum(dataSourceId);
				String flag = limitNum.get("flag").toString();
                
                if("false".equals(flag)){
                	throw new PromptException(1, "已达到license限制，无法导入。", 1);
                }
				if(option == ENUM_IMPORT_OPTION.verify){
					return;
				}
					
				try {
					dataPolicyService.addDatasourcePolicyRelation(dataSourceId, policy.getId()); // 保存数据源与策略关系
				} catch (Exception e) {
					throw new PromptException(1, "为数据源关联数据策略失败", 1);
				}
			}else{ // 数据源和策略已经绑定
				
				// When a relation is already present, ignore reports a conflict and coverage
				// rebinds the relation to the named policy. Verify falls through with no prompt,
				// so the row counts as valid.
				if(option==ENUM_IMPORT_OPTION.ignore){
					throw new PromptException(1, "该配置已经存在", 2);
				}else if(option==ENUM_IMPORT_OPTION.coverage){
					try {
						// The relation keeps its id and only its policy changes, so the source
						// stays bound to exactly one policy.
						dataPolicyService.updateDatasourcePolicyRelation(relation.getId(), policy.getId()); // 更新数据源与策略关系
					} catch (Exception e) {
						throw new PromptException(1, "为数据源关联数据策略失败", 1);
					}
				}
			}
		}
	}

	/**
	 * Reads the first sheet of the upload. The first seven entries of its row list are template rows
	 * and data starts at index 7, so the count passed to ImportPrompt is the list size minus 7. A
	 * sheet read failure becomes parameter error 122008.
	 */
	private JSONObject processPolicyXlsx(String collectorId, byte[] data, ENUM_TEMPLATE_TYPE templateType,
			ENUM_IMPORT_OPTION option) throws BaseException {
		InputStream inputStream = new ByteArrayInputStream(data);
		ExcelReaderUtil excel = new ExcelReaderUtil();
		try {
			excel.readOneSheet(inputStream, 1);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParameterInvalidException(122008);
		}
		List<Map<String, String>> dataList = excel.getDataList();
		ImportPrompt prompt = new ImportPrompt(option, dataList.size() - ImportPrompt.FIRST_ROW);
		/* 记录导入过程中已创建或已覆盖的策略id。 */
		Set<String> tmpPolicyIdSet = new HashSet<String>();
		
		// Rows are numbered by their index in the sheet list, and that index is what the error and
		// conflict prompts carry.
		for (int rowNum = ImportPrompt.FIRST_ROW; rowNum < dataList.size(); rowNum++) {

			Map<String, String> row = dataList.get(rowNum);
			// A row map with no entries is passed to TotalRelease and not processed.
			if(0 == row.size()){ 
				prompt.TotalRelease();
			}else{
				try {
					ProcessPolicyRow(collectorId, templateType, option, row, tmpPolicyIdSet);
				} catch (PromptException e) {
					// Only codes 1 and 2 are recorded, so a PromptException with any other code
					// leaves no prompt. Exceptions of other types are not caught here and end the
					// whole import.
					if(Integer.valueOf(1).equals(e.getExtMsg())){
						prompt.AddErrorPrompt(rowNum, e.getMsg());
					}else if(Integer.valueOf(2).equals(e.getExtMsg())){
						prompt.AddConflictPrompt(rowNum, e.getMsg());
					}
				}
				prompt.ImportSuccess();
			}
		}

		/* 重新加载策略 */
		if (ENUM_IMPORT_OPTION.ignore == option || ENUM_IMPORT_OPTION.coverage == option) {
			// Ignore and coverage may have changed policies, so a restart command is sent, while
			// verify sends nothing. The command goes out once per upload, after all rows, even
			// when every row failed.
			kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
		}
		return prompt.result();
	}

	/**
	 * Runs processPolicyXlsx on every uploaded file part; with several parts, only the last part's
	 * result is returned. A request that is not multipart returns null and still records a success
	 * log.
	 */
	private JSONObject dataPolicysImport(String collectorId, ENUM_TEMPLATE_TYPE templateType, ENUM_IMPORT_OPTION option,
			HttpServletRequest request) throws IOException, BaseException {

		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
				request.getSession().getServletContext());
		JSONObject jsonObject = null;
		if (multipartResolver.isMultipart(request)) {
			// isMultipart only inspects the request; the cast relies on the request already
			// reaching the controller as a MultipartHttpServletRequest.
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			Iterator iter = multiRequest.getFileNames();
			while (iter.hasNext()) {
				// Each name from getFileNames is looked up with getFile, and a name without a file
				// is skipped.
				MultipartFile file = multiRequest.getFile(iter.next().toString());
				if (null != file) {
					byte[] data = file.getBytes();
					jsonObject = processPolicyXlsx(collectorId, data, templateType, option);
				}
			}
		}
		addSuccessLog();
		return jsonObject;
	}

	/**
	 * Exports the policies bound to the chosen data sources of a collector. The template workbook
	 * is filled and sent as an attachment named from the collector, fileProfix and the current
	 * time.
	 */
	private void exportPolicy(String collectorId, ENUM_TEMPLATE_TYPE templateType, String fileProfix, String datasourceIdList,
			HttpServletRequest request, HttpServletResponse response) throws IOException {

		List<String> dataSourceIdArray = null;
		// A null or empty list leaves dataSourceIdArray null, and that null is passed on to the
		// log service. split drops trailing empty pieces: "a,b," gives [a, b], while ",a" gives
		// ["", a]. Ids are not trimmed.
		if (!StringUtils.isEmpty(datasourceIdList)) {
			dataSourceIdArray = Arrays.asList(datasourceIdList.split(","));
		}

		Map<String, List<String>> policyIdMap = null;
		switch (templateType) {
		case DATAPROCESS_WMI:
			policyIdMap = wmiLogService.findPolicyIdByDatasourceIdList(collectorId, dataSourceIdArray);
			break;
		case DATAPROCESS_TEXT:
			policyIdMap = textLogService.findPolicyIdByDatasourceIdList(collectorId, dataSourceIdArray);
			break;
		case DATAPROCESS_SYSLOG:
			policyIdMap = syslogLogService.findPolicyIdByDatasourceIdList(collectorId, dataSourceIdArray);
			break;
		case DATAPROCESS_SNMP:
			policyIdMap = snmpTrapLogService.findPolicyIdByDatasourceIdList(collectorId, dataSourceIdArray);
			break;
		case DATAPROCESS_NETFLOW:
			policyIdMap = netflowLogService.findPolicyIdByDatasourceIdList(collectorId, dataSourceIdArray);
			break;
		case DATAPROCESS_DB:
			policyIdMap = dbLogService.findPolicyIdByDatasourceIdList(collectorId, dataSourceIdArray);
			break;
		default:
			break;
		}

		// The template workbook is built fresh for each export and handed to the policy service
		// together with the map of policy ids per source.
		byte[] data = policyService.exportPolicy(XlsxTemplate.getInstance().buildXlsx(templateType), policyIdMap);

		// If the collector is not found, its name part is empty, giving a name such as
		// 数据处理__Syslog_ followed by the timestamp.
		String collectorName = "";
		Collector collector = collectorService.findOne(collectorId);
		if (null != collector) {
			collectorName = collector.getName();
		}
		// The pattern yyyyMMddHHmmss gives a 14-digit local time with no separators, so two
		// exports in the same second get the same file name.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		String fileName = "数据处理_" + collectorName + "_" + fileProfix + "_" + LocalDateTime.now().format(formatter);

		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		response.reset();

		if (agent.contains("firefox")) {
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition",
					"attachment;filename=" + new String(fileName.getBytes(), "ISO8859-1") + ".xlsx");
		} else {
			response.setHeader("content-disposition", "attachment;filename=" + fileNameEncode + ".xlsx");
		}

		response.addHeader("Content-Length", "" + data.length);
		response.setContentType("application/vnd.ms-excel");
		OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
		outputStream.write(data);
		outputStream.flush();
		outputStream.close();
	}

	/*------------------------------------------- 数据接入 ------------------------------------------------------*/
	private JSONObject collectorImport(ENUM_TEMPLATE_TYPE templateType, ENUM_IMPORT_OPTION option, String collectorId, HttpServletRequest request)
			throws IOException, ParameterInvalidException {

		// Data-access imports pass each uploaded file's bytes to the log service for the template
		// type, which parses and applies them. This helper only selects the service and keeps the
		// last result.
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());
		JSONObject jsonObject = null;
		if (multipartResolver.isMultipart(request)) {
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			Iterator iter = multiRequest.getFileNames();
			while (iter.hasNext()) {
				MultipartFile file = multiRequest.getFile(iter.next().toString());
				if (null != file) {
					byte[] data = file.getBytes();
					// Only the WMI, text, SNMP and database collector templates have a case; any
					// other type leaves the result null.
					switch (templateType) {
					case COLLECTOR_WMI:
						jsonObject = wmiLogService.importCollectorConfig(collectorId, option, data);
						break;
					case COLLECTOR_TEXT:
						jsonObject = textLogService.importCollectorConfig(collectorId, option, data);
						break;
					case COLLECTOR_SNMP:
						jsonObject = snmpTrapLogService.importCollectorConfig(collectorId, option, data);
						break;
					case COLLECTOR_DB:
						jsonObject = dbLogService.importCollectorConfig(collectorId, option, data);
						break;
                    default:
                        break;
					}
				}
			}
		}
		addSuccessLog();
		return jsonObject;
	}

	/**
	 * Public but not mapped to a route, this helper asks the template's log service for a complete
	 * workbook of the listed ids and sends it. idList is split on commas in the same way as
	 * datasourceIdList in exportPolicy, and a null or empty list passes null.
	 */
	public void exportCollector(ENUM_TEMPLATE_TYPE templateType, String fileProfix, String collectorId, String idList,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ParameterInvalidException {

		List<String> idArray = null;
		if (!StringUtils.isEmpty(idList)) {
			idArray = Arrays.asList(idList.split(","));
		}

		byte[] data = null;
		switch (templateType) {
		case COLLECTOR_WMI:
			data = wmiLogService.exportCollectorConfig(collectorId, idArray);
			break;
		case COLLECTOR_TEXT:
			data = textLogService.exportCollectorConfig(collectorId, idArray);
			break;
		case COLLECTOR_SNMP:
			data = snmpTrapLogService.exportCollectorConfig(collectorId, idArray);
			break;
		case COLLECTOR_DB:
			data = dbLogService.exportCollectorConfig(collectorId, idArray);
			break;
        default:
            break;
		}

		String collectorName = "";
		Collector collector = collectorService.findOne(collectorId);
		if (null != collector) {
			// Spaces are removed from the collector name, and trim then drops leading and trailing
			// control characters. This file name therefore has no spaces for URLEncoder to turn
			// into '+', while the policy exports keep the name as stored.
			collectorName = collector.getName().replace(" ","").trim();
		}
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		String fileName = "数据接入_" + collectorName + "_" + fileProfix + "_" + LocalDateTime.now().format(formatter);
		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		response.reset();

		if (agent.contains("firefox")) {
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition",
					"attachment;filename=" + new String(fileName.getBytes(), "ISO8859-1") + ".xlsx");
		} else {
			response.setHeader("content-disposition", "attachment;filename=" + fileNameEncode + ".xlsx");
		}

		response.addHeader("Content-Length", "" + data.length);
		response.setContentType("application/vnd.ms-excel");
		OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
		outputStream.write(data);
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * Builds the unparsed-log workbook first. If that returns null, the response is left untouched
	 * and the endpoint still records success.
	 */
	private void exportUnparsered(ENUM_TEMPLATE_TYPE templateType, String fileProfix, String dataSourceId, String encode, HttpServletRequest request, HttpServletResponse response) throws IOException, BaseException{
		byte[] data = exportUnpresedLog(templateType, dataSourceId, encode);
		if(data == null){
			return;
		}
		
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		String fileName = "未解析日志_" + fileProfix + "_" + LocalDateTime.now().format(formatter);
		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		response.reset();

		if (agent.contains("firefox")) {
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition",
					"attachment;filename=" + new String(fileName.getBytes(), "ISO8859-1") + ".xlsx");
		} else {
			response.setHeader("content-disposition", "attachment;filename=" + fileNameEncode + ".xlsx");
		}

		response.addHeader("Content-Length", "" + data.length);
		response.setContentType("application/vnd.ms-excel");
		OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
		outputStream.write(data);
		outputStream.flush();
		outputStream.close();
	}
	
	/**
	 * Writes a new workbook with a single sheet named "0". Row 0 holds the two headings, and each
	 * unparsed log then takes the next row, with its formatted collect time in column A and the
	 * raw text in column B. encode is passed to the log service unchanged.
	 */
	private byte[] exportUnpresedLog(ENUM_TEMPLATE_TYPE templateType, String dataSourceId, String encode)
			throws BaseException {
		byte[] data = null;
		XSSFWorkbook workBook = new XSSFWorkbook();
		XSSFSheet sheet = workBook.createSheet("0");

		int index = 0;
		// index is post-incremented, so the title goes to row 0 and the first log to row 1.
		XSSFRow dataRowTitle = sheet.createRow(index++);
		dataRowTitle.createCell(0).setCellValue("采集时间");
		dataRowTitle.createCell(1).setCellValue("未解析日志");

		List<UnparsedLogVO> unparsedLogVOList = null;
		switch (templateType) {
		case DATAPROCESS_WMI:
			unparsedLogVOList = wmiLogService.getUnparsedLogDetail(dataSourceId, encode);
			break;
		case DATAPROCESS_TEXT:
			unparsedLogVOList = textLogService.getUnparsedLogDetail(dataSourceId, encode);
			break;
		case DATAPROCESS_SYSLOG:
			unparsedLogVOList = syslogLogService.getUnparsedLogDetail(dataSourceId, encode);
			break;
		case DATAPROCESS_SNMP:
			unparsedLogVOList = snmpTrapLogService.getUnparsedLogDetail(dataSourceId, encode);
			break;
		case DATAPROCESS_NETFLOW:
			unparsedLogVOList = netflowLogService.getUnparsedLogDetail(dataSourceId, encode);
			break;
		case DATAPROCESS_DB:
			unparsedLogVOList = dbLogService.getUnparsedLogDetail(dataSourceId, encode);
			break;
		default:
			break;
		}

		// Logs are written in the order the service returns them. With no logs, the file holds
		// only the heading row.
		for (UnparsedLogVO unparsedLogVO : unparsedLogVOList) {
			XSSFRow dataRow = sheet.createRow(index++);
			dataRow.createCell(0).setCellValue(changeTime(unparsedLogVO.getCollectTime()));
			dataRow.createCell(1).setCellValue(unparsedLogVO.getUnparsedLog());
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			workBook.write(os);
			data = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * A blank value yields an empty cell instead of a parse error.
	 */
	private String changeTime(String millis) {
		if(StringUtils.isBlank(millis)){
			return "";
		}
		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// The value goes to new Date(long), which counts milliseconds since the epoch, so "1500"
		// is 1.5 seconds past it. It is formatted in the JVM default time zone, and a non-numeric
		// value throws NumberFormatException.
		return sdf.format(new Date(Long.valueOf(millis)));
	}
	
	/*--------------------------------------------统一采集器(thirdPart，flowRate)-------------------------------------------------*/
	
	private JSONObject datapolicyImport(String collectorId, ENUM_IMPORT_OPTION option, HttpServletRequest request) throws Exception{
		
		// Third-party and flow-rate uploads are parsed by the data policy service. For each file
		// it receives a mapping between policy ids and names that is read fresh. Without a
		// multipart request the result is null, and the restart command and success log still
		// follow.
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
				request.getSession().getServletContext());
		JSONObject jsonObject = null;
		if (multipartResolver.isMultipart(request)) {
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			Iterator iter = multiRequest.getFileNames();
			while (iter.hasNext()) {
				MultipartFile file = multiRequest.getFile(iter.next().toString());
				if (null != file) {
					byte[] data = file.getBytes();
					// The mapping is reloaded for each file part, so a later part sees policies
					// that an earlier part created.
					Map<String, String> policyDict = policyService.ListPolicyIdNameMapping();
					jsonObject = dataPolicyService.importCollectorPolicy(collectorId, option, data, policyDict);
				}
			}
		}

		/* 重新加载策略 */
		if (ENUM_IMPORT_OPTION.ignore == option || ENUM_IMPORT_OPTION.coverage == option) {
			// Unlike processPolicyXlsx, the restart here is sent even when no file was read.
			kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
		}
		
		addSuccessLog();
		return jsonObject;
	}
	
	/**
	 * This overload of exportPolicy serves the third-party and flow-rate endpoints. The data
	 * policy service fills the template, given the collector, the optional policy name and kvid,
	 * and the bytes are sent as an attachment.
	 */
	private void exportPolicy(String collectorId, String fileProfix, String policyName, String kvid, HttpServletRequest request, HttpServletResponse response) throws IOException{
		
		// Both endpoints use DATAPROCESS_THIRDPART here, while the flow-rate template download
		// builds DATAPROCESS_FLOWRATE.
		byte[] data = dataPolicyService.exportCollectorPolicy(XlsxTemplate.getInstance().buildXlsx(ENUM_TEMPLATE_TYPE.DATAPROCESS_THIRDPART), collectorId, policyName, kvid);
		
		String collectorName = "";
		Collector collector = collectorService.findOne(collectorId);
		if (null != collector) {
			collectorName = collector.getName();
		}
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		String fileName = "数据处理_" + collectorName + "_" + fileProfix + "_" + LocalDateTime.now().format(formatter);

		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		response.reset();

		if (agent.contains("firefox")) {
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition",
					"attachment;filename=" + new String(fileName.getBytes(), "ISO8859-1") + ".xlsx");
		} else {
			response.setHeader("content-disposition", "attachment;filename=" + fileNameEncode + ".xlsx");
		}

		response.addHeader("Content-Length", "" + data.length);
		response.setContentType("application/vnd.ms-excel");
		OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
		outputStream.write(data);
		outputStream.flush();
		outputStream.close();
	}
	
	/****
	 * 
	 * 数据采集--数据库 -模板下载
	 * 
	 */
	@RequestMapping("/dblogs/collector/importTemplate")
	public void dblogsCollectorImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Each template download logs the event, streams the workbook and then logs success. An
		// IOException while streaming propagates and skips the success log.
		addEventLog("dblogs collector down import template", "采集配置", "导入");
		importTemplate(COLLECTOR_DB, "数据接入模板_数据库", request, response);
		addSuccessLog();
	}

	/****
	 * 
	 * 数据采集--snmp -模板下载
	 * 
	 */
	@RequestMapping("/snmplogs/collector/importTemplate")
	public void snmpCollectorImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		addEventLog("snmplogs collector down import template", "采集配置", "导入");
		importTemplate(COLLECTOR_SNMP, "数据接入模板_Snmp", request, response);
		addSuccessLog();
	}

	/****
	 * 
	 * 数据采集--text -模板下载
	 * 
	 */
	@RequestMapping("/text/collector/importTemplate")
	public void textCollectorImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		addEventLog("text collector down import template", "采集配置", "导入");
		importTemplate(COLLECTOR_TEXT, "数据接入模板_文本格式", request, response);
		addSuccessLog();
	}

	/****
	 * 
	 * 数据采集--wmi -模板下载
	 * 
	 */
	@RequestMapping("/wmi/collector/importTemplate")
	public void wmiCollectorImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		addEventLog("wmi collector down import template", "采集配置", "导入");
		importTemplate(COLLECTOR_WMI, "数据接入模板_WMI", request, response);
		addSuccessLog();
	}

	/****
	 * 
	 * 数据采集--数据库 -模拟导入
	 * 
	 */
	@RequestMapping("/dblogs/collector/importverify")
	public JSONObject verifyLoggerSource(String collectorId, HttpServletRequest request) throws IOException, ParameterInvalidException {
		// Verify endpoints always use the verify option and take no import flag, so they can run
		// alongside a real import of the same type.
		addEventLog("db collector import verify", "采集配置", "导入");
		return collectorImport(COLLECTOR_DB, ENUM_IMPORT_OPTION.verify, collectorId, request);
	}

	/****
	 * 
	 * 数据采集--snmp -模拟导入
	 * 
	 */
	@RequestMapping("/snmplogs/collector/importverify")
	public JSONObject snmplogsCollectorImportVerify(String collectorId, HttpServletRequest request) throws IOException, ParameterInvalidException {
		addEventLog("snmp collector import verify", "采集配置", "导入");
		return collectorImport(COLLECTOR_SNMP, ENUM_IMPORT_OPTION.verify, collectorId, request);
	}

	/****
	 * 
	 * 数据采集--text -模拟导入
	 * 
	 */
	@RequestMapping("/textlogs/collector/importverify")
	public JSONObject textCollectorImportVerify(String collectorId, HttpServletRequest request) throws IOException, ParameterInvalidException {
		addEventLog("text collector import verify", "采集配置", "导入");
		return collectorImport(COLLECTOR_TEXT, ENUM_IMPORT_OPTION.verify, collectorId, request);
	}

	/****
	 * 
	 * 数据采集--wmi -模拟导入
	 * 
	 */
	@RequestMapping("/wmilogs/collector/importverify")
	public JSONObject wmiCollectorImportVerify(String collectorId, HttpServletRequest request) throws IOException, ParameterInvalidException {
		addEventLog("wmi collector import verify", "采集配置", "导入");
		return collectorImport(COLLECTOR_WMI, ENUM_IMPORT_OPTION.verify, collectorId, request);
	}

	/**
	 * The flag is static, so it is shared process-wide rather than held per request. It allows one
	 * database collector import at a time, and each import endpoint has its own flag.
	 */
	static AtomicBoolean collectorDBImportAtomic = new AtomicBoolean(false);

	/****
	 * 
	 * 数据采集--数据库 -导入
	 * 
	 */
	@RequestMapping("/dblogs/collector/import")
	public JSONObject importLoggerSource(String collectorId, int option, HttpServletRequest request)
			throws IOException, ParameterInvalidException {
		addEventLog("db collector import", "采集配置", "导入");
		// compareAndSet sets the flag only when it was clear, so exactly one of two racing calls
		// gets in and the other skips the import.
		if (collectorDBImportAtomic.compareAndSet(false, true)) {
			try {
				// option is used as an index into ENUM_IMPORT_OPTION.values(), so its meaning
				// follows the enum's declaration order. A negative or too large value throws
				// ArrayIndexOutOfBoundsException before the import starts, and the finally block
				// still clears the flag.
				return collectorImport(COLLECTOR_DB, ENUM_IMPORT_OPTION.values()[option], collectorId, request);
			} finally {
				// Clearing the flag in finally releases it even when the import throws, so a
				// failed upload does not block the next one.
				collectorDBImportAtomic.set(false);
			}
		}
		// A call that finds the flag already set returns null with no import and no success log,
		// so the caller gets no prompt result.
		return null;
	}

	/**
	 * This is the same guard as for the database import, held separately for SNMP collector
	 * imports.
	 */
	static AtomicBoolean collectorSnmpImportAtomic = new AtomicBoolean(false);

	/****
	 * 
	 * 数据采集--snmp -导入
	 * 
	 */
	@RequestMapping("/snmplogs/collector/import")
	public JSONObject snmplogsCollectorImport(String collectorId, int option, HttpServletRequest request)
			throws IOException, ParameterInvalidException {
		addEventLog("snmp collector import", "采集配置", "导入");
		if (collectorSnmpImportAtomic.compareAndSet(false, true)) {
			try {
				return collectorImport(COLLECTOR_SNMP, ENUM_IMPORT_OPTION.values()[option], collectorId, request);
			} finally {
				collectorSnmpImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * This is the separate guard for text collector imports.
	 */
	static AtomicBoolean collectorTextImportAtomic = new AtomicBoolean(false);

	/****
	 * 
	 * 数据采集--text -导入
	 * 
	 */
	@RequestMapping("/textlogs/collector/import")
	public JSONObject textCollectorImport(String collectorId, int option, HttpServletRequest request)
			throws IOException, ParameterInvalidException {
		addEventLog("text collector import", "采集配置", "导入");
		if (collectorTextImportAtomic.compareAndSet(false, true)) {
			try {
				return collectorImport(COLLECTOR_TEXT, ENUM_IMPORT_OPTION.values()[option], collectorId, request);
			} finally {
				collectorTextImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * This is the separate guard for WMI collector imports.
	 */
	static AtomicBoolean collectorWmiImportAtomic = new AtomicBoolean(false);

	/****
	 * 
	 * 数据采集--wmi -导入
	 * 
	 */
	@RequestMapping("/wmilogs/collector/import")
	public JSONObject wmiCollectorImport(String collectorId, int option, HttpServletRequest request) throws Exception {
		addEventLog("wmi collector import", "采集配置", "导入");
		if (collectorWmiImportAtomic.compareAndSet(false, true)) {
			try {
				return collectorImport(COLLECTOR_WMI, ENUM_IMPORT_OPTION.values()[option], collectorId, request);
			} finally {
				collectorWmiImportAtomic.set(false);
			}
		}
		return null;
	}

	/****
	 * 
	 * 数据采集--数据库 -导出
	 * 
	 */
	@RequestMapping("/dblogs/collector/export")
	public void dblogsCollectorExport(String collectorId, String idList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ParameterInvalidException {
		// Collector exports pass a short label that goes into the file name. idList may be
		// omitted, which passes null to the service.
		addEventLog("db collector export", "采集配置", "导出");
		exportCollector(COLLECTOR_DB, "数据库", collectorId, idList, request, response);
		addSuccessLog();
	}

	/****
	 * 
	 * 数据采集--snmp -导出
	 * 
	 */
	@RequestMapping(value = "/snmplogs/collector/export", method = RequestMethod.GET)
	public void snmpCollectorExport(String collectorId, String idList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ParameterInvalidException {
		addEventLog("snmp collector export", "采集配置", "导出");
		exportCollector(COLLECTOR_SNMP, "Snmp", collectorId, idList, request, response);
		addSuccessLog();
	}

	/****
	 * 
	 * 数据采集--text -导出
	 * 
	 */
	@RequestMapping("/textlogs/collector/export")
	public void textCollectorExport(String collectorId, String idList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ParameterInvalidException {
		addEventLog("text collector export", "采集配置", "导出");
		exportCollector(COLLECTOR_TEXT, "文本格式", collectorId, idList, request, response);
		addSuccessLog();
	}

	/****
	 * 
	 * 数据采集--wmi -导出
	 * 
	 */
	@RequestMapping("/wmilogs/collector/export")
	public void wmiCollectorExport(String collectorId, String idList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ParameterInvalidException {
		addEventLog("wmi collector export", "采集配置", "导出");
		exportCollector(COLLECTOR_WMI, "WMI", collectorId, idList, request, response);
		addSuccessLog();
	}

	/*------------------------------------ 数据处理 ------------------------------------------------------*/

	// 模板下载====================================================================

	/**
	 * 
	 * 数据处理--wmi -模板下载
	 * 
	 */
	@RequestMapping("/wmilogs/datapolicys/importTemplate")
	public void wmiImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Follows the same flow as the collector template downloads, with a DATAPROCESS template
		// type in place of a COLLECTOR one.
		addEventLog("wmilogs datapolicys down import template", "数据处理", "导入");
		importTemplate(DATAPROCESS_WMI, "数据处理模板_WMI", request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--第三方采集器-模板下载
	 * 
	 */
	@RequestMapping("/thirdpart/datapolicys/importTemplate")
	public void thirdpartImportTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		addEventLog("thirdpart datapolicys down import template", "数据处理", "导入");
		// The third-party template is also the workbook that exportPolicy fills for both
		// third-party and flow-rate exports.
		importTemplate(DATAPROCESS_THIRDPART, "数据处理模板_第三方采集器", request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--text -模板下载
	 * 
	 */
	@RequestMapping("/textlogs/datapolicys/importTemplate")
	public void textlogsImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		addEventLog("text datapolicys down import template", "数据处理", "导入");
		importTemplate(DATAPROCESS_TEXT, "数据处理模板_文本格式", request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--syslog -模板下载
	 * 
	 */
	@RequestMapping("/syslog/datapolicys/importTemplate")
	public void syslogImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		addEventLog("syslog datapolicys down import template", "数据处理", "导入");
		importTemplate(DATAPROCESS_SYSLOG, "数据处理模板_Syslog", request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--snmplogs -模板下载
	 * 
	 */
	@RequestMapping("/snmplogs/datapolicys/importTemplate")
	public void snmplogsImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		addEventLog("snmplogs datapolicys down import template", "数据处理", "导入");
		importTemplate(DATAPROCESS_SNMP, "数据处理模板_Snmp", request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--netflow -模板下载
	 * 
	 */
	@RequestMapping("/netflow/datapolicys/importTemplate")
	public void netflowImportTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		addEventLog("netflow datapolicys down import template", "数据处理", "导入");
		importTemplate(DATAPROCESS_NETFLOW, "数据处理模板_Netflow", request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--流量探针 -模板下载
	 * 
	 */
	@RequestMapping("/flowrate/datapolicys/importTemplate")
	public void flowrateImportTemplate(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		addEventLog("flowrate datapolicys down import template", "数据处理", "导入");
		// Flow-rate has its own template for this download, while its import and export go through
		// the same helpers as third-party.
		importTemplate(DATAPROCESS_FLOWRATE, "数据处理模板_流量探针", request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--database -模板下载
	 * 
	 */
	@RequestMapping("/dblogs/datapolicys/importTemplate")
	public void dbImportTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		addEventLog("dblogs datapolicys down import template", "数据处理", "导入");
		importTemplate(DATAPROCESS_DB, "数据处理模板_数据库", request, response);
		addSuccessLog();
	}

	// 模拟导入
	/**
	 * 
	 * 数据处理--netflow -模拟导入
	 * 
	 */
	@RequestMapping("/netflow/datapolicys/importverify")
	public JSONObject netflowVerifyDatapolicysImport(String collectorId, HttpServletRequest request)
			throws IOException, BaseException {
		// Verify runs processPolicyXlsx with the verify option. It checks data sources, rule names
		// and the license limit without writing, and sends no restart command.
		addEventLog("netflow datapolicys import verify", "数据处理", "导入");
		return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_NETFLOW, ENUM_IMPORT_OPTION.verify,
				request);
	}

	/**
	 * 
	 * 数据处理--snmplogs -模拟导入
	 * 
	 */
	@RequestMapping("/snmplogs/datapolicys/importverify")
	public JSONObject snmpVerifyDatapolicysImport(String collectorId, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("snmplogs datapolicys import verify", "数据处理", "导入");
		return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_SNMP, ENUM_IMPORT_OPTION.verify, request);
	}

	/**
	 * 
	 * 数据处理--syslog -模拟导入
	 * 
	 */
	@RequestMapping("/syslog/datapolicys/importverify")
	public JSONObject syslogVerifyDatapolicysImport(String collectorId, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("syslog datapolicys import verify", "数据处理", "导入");
		return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_SYSLOG, ENUM_IMPORT_OPTION.verify,
				request);
	}

	/**
	 * 
	 * 数据处理--text -模拟导入
	 * 
	 */
	@RequestMapping("/textlogs/datapolicys/importverify")
	public JSONObject textVerifyDatapolicysImport(String collectorId, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("textlogs datapolicys import verify", "数据处理", "导入");
		return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_TEXT, ENUM_IMPORT_OPTION.verify, request);
	}

	/**
	 * 
	 * 数据处理--wmi -模拟导入
	 * 
	 */
	@RequestMapping("/wmilogs/datapolicys/importverify")
	public JSONObject wmiVerifyDatapolicysImport(String collectorId, HttpServletRequest request) throws IOException, BaseException {
		addEventLog("wmilogs datapolicys import verify", "数据处理", "导入");
		return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_WMI, ENUM_IMPORT_OPTION.verify, request);
	}

	/**
	 * 
	 * 数据处理--database -模拟导入
	 * 
	 */
	@RequestMapping("/dblogs/datapolicys/importverify")
	public JSONObject dblogsVerifyDatapolicysImport(String collectorId, HttpServletRequest request) throws IOException, BaseException {
		addEventLog("dblogs datapolicys import verify", "数据处理", "导入");
		return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_DB, ENUM_IMPORT_OPTION.verify, request);
	}

	// 真实导入

	static AtomicBoolean datapolicysDbImportAtomic = new AtomicBoolean(false);

	/**
	 * 
	 * 数据处理--database -导入
	 * 
	 */
	@RequestMapping("/dblogs/datapolicys/import")
	public JSONObject dblogsImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("dblogs datapolicys import", "数据处理", "导入");
		// The policy import flags work like the collector ones. The database, Netflow, SNMP,
		// Syslog, text and WMI imports each have their own flag, so different types can import at
		// the same time.
		if (datapolicysDbImportAtomic.compareAndSet(false, true)) {
			try {
				return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_DB, ENUM_IMPORT_OPTION.values()[option],
						request);
			} finally {
				datapolicysDbImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * This is the separate guard for Netflow policy imports.
	 */
	static AtomicBoolean datapolicysNetflowImportAtomic = new AtomicBoolean(false);

	/**
	 * 
	 * 数据处理--netflow -导入
	 * 
	 */
	@RequestMapping("/netflow/datapolicys/import")
	public JSONObject netflowImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("netflow datapolicys import", "数据处理", "导入");
		if (datapolicysNetflowImportAtomic.compareAndSet(false, true)) {
			try {
				return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_NETFLOW,
						ENUM_IMPORT_OPTION.values()[option], request);
			} finally {
				datapolicysNetflowImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * This is the separate guard for SNMP policy imports.
	 */
	static AtomicBoolean datapolicysSnmpImportAtomic = new AtomicBoolean(false);

	/**
	 * 
	 * 数据处理--snmplogs -导入
	 * 
	 */
	@RequestMapping("/snmplogs/datapolicys/import")
	public JSONObject snmpImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("snmplogs datapolicys import", "数据处理", "导入");
		if (datapolicysSnmpImportAtomic.compareAndSet(false, true)) {
			try {
				return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_SNMP, ENUM_IMPORT_OPTION.values()[option],
						request);
			} finally {
				datapolicysSnmpImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * This is the separate guard for Syslog policy imports.
	 */
	static AtomicBoolean datapolicysSyslogImportAtomic = new AtomicBoolean(false);

	/**
	 * 
	 * 数据处理--syslog -导入
	 * 
	 */
	@RequestMapping("/syslog/datapolicys/import")
	public JSONObject syslogImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("syslog datapolicys import", "数据处理", "导入");
		if (datapolicysSyslogImportAtomic.compareAndSet(false, true)) {
			try {
				return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_SYSLOG,
						ENUM_IMPORT_OPTION.values()[option], request);
			} finally {
				datapolicysSyslogImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * This is the separate guard for text policy imports.
	 */
	static AtomicBoolean datapolicysTextImportAtomic = new AtomicBoolean(false);

	/**
	 * 
	 * 数据处理--text -导入
	 * 
	 */
	@RequestMapping("/textlogs/datapolicys/import")
	public JSONObject textImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("textlogs datapolicys import", "数据处理", "导入");
		if (datapolicysTextImportAtomic.compareAndSet(false, true)) {
			try {
				return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_TEXT, ENUM_IMPORT_OPTION.values()[option],
						request);
			} finally {
				datapolicysTextImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * This is the separate guard for WMI policy imports.
	 */
	static AtomicBoolean datapolicysWmiImportAtomic = new AtomicBoolean(false);

	/**
	 * 
	 * 数据处理--wmi -导入
	 * 
	 */
	@RequestMapping("/wmilogs/datapolicys/import")
	public JSONObject wmiImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws IOException, BaseException {
		addEventLog("wmilogs datapolicys import", "数据处理", "导入");
		if (datapolicysWmiImportAtomic.compareAndSet(false, true)) {
			try {
				return dataPolicysImport(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_WMI, ENUM_IMPORT_OPTION.values()[option],
						request);
			} finally {
				datapolicysWmiImportAtomic.set(false);
			}
		}
		return null;
	}

	/**
	 * 
	 * 数据处理--database -导出
	 * 
	 */
	@RequestMapping(path = "/dblogs/datapolicys/export", method = RequestMethod.GET)
	public void dblogsExportPolicy(String collectorId, String datasourceIdList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, UnsupportedEncodingException, BaseException {
		addEventLog("db datapolicys export", "数据处理", "导出");
		// datasourceIdList is a comma-separated list of data source ids. When it is omitted, null
		// goes to the log service.
		exportPolicy(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_DB, "数据库", datasourceIdList, request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--netflow -导出
	 * 
	 */
	@RequestMapping(path = "/netflow/datapolicys/export", method = RequestMethod.GET)
	public void netflowExportPolicy(String collectorId, String datasourceIdList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, UnsupportedEncodingException, BaseException {
		addEventLog("netflow datapolicys export", "数据处理", "导出");
		exportPolicy(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_NETFLOW, "Netflow", datasourceIdList, request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--snmplogs -导出
	 * 
	 */
	@RequestMapping(path = "/snmplogs/datapolicys/export", method = RequestMethod.GET)
	public void snmplogsExportPolicy(String collectorId, String datasourceIdList, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		addEventLog("snmp datapolicys export", "数据处理", "导出");
		exportPolicy(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_SNMP, "Snmp", datasourceIdList, request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--syslog -导出
	 * 
	 */
	@RequestMapping(path = "/syslog/datapolicys/export", method = RequestMethod.GET)
	public void syslogExportPolicy(String collectorId, String datasourceIdList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, UnsupportedEncodingException, BaseException {
		addEventLog("syslog datapolicys export", "数据处理", "导出");
		exportPolicy(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_SYSLOG, "Syslog", datasourceIdList, request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--textlog -导出
	 * 
	 */
	@RequestMapping(path = "/textlogs/datapolicys/export", method = RequestMethod.GET)
	public void textlogsExportPolicy(String collectorId, String datasourceIdList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, UnsupportedEncodingException, BaseException {
		addEventLog("text datapolicys export", "数据处理", "导出");
		exportPolicy(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_TEXT, "文本格式", datasourceIdList, request, response);
		addSuccessLog();
	}

	/**
	 * 
	 * 数据处理--wmi -导出
	 * 
	 */
	@RequestMapping(path = "/wmilogs/datapolicys/export", method = RequestMethod.GET)
	public void wmiLogsExportPolicy(String collectorId, String datasourceIdList, HttpServletRequest request,
			HttpServletResponse response) throws IOException, UnsupportedEncodingException, BaseException {
		addEventLog("wmi datapolicys export", "数据处理", "导出");
		exportPolicy(collectorId, ENUM_TEMPLATE_TYPE.DATAPROCESS_WMI, "WMI", datasourceIdList, request, response);
		addSuccessLog();
	}
	
	/*-----------------------------------------未解析日志导出-----------------------------------*/
	/**
	 *  未解析日志导出-数据库
	 */
	@RequestMapping(value="/dblogs/unparsered/export",method = RequestMethod.GET)
	public void dblogsExportUnparsered (String dataSourceId,String encode,HttpServletRequest request,HttpServletResponse response) throws IOException, UnsupportedEncodingException, BaseException {
		addEventLog("dblogs unparsered export", "数据处理", "导出");
		// Unparsed logs are exported for a single data source, and encode is passed down to the
		// log service unchanged.
		exportUnparsered(DATAPROCESS_DB, "数据库", dataSourceId, encode, request, response);
		addSuccessLog();
	}
	
	/**
	 *  未解析日志导出-netflow
	 */
	@RequestMapping(value="/netflow/unparsered/export",method = RequestMethod.GET)
	public void netflowExportUnparsered (String dataSourceId,String encode,HttpServletRequest request,HttpServletResponse response) throws IOException, BaseException {
		addEventLog("unparsered export", "数据处理", "导出");
		exportUnparsered(DATAPROCESS_NETFLOW, "Netflow", dataSourceId, encode, request, response);
		addSuccessLog();
	}
	
	/**
	 *  未解析日志导出-snmp
	 */
	@RequestMapping(value="/snmplogs/unparsered/export",method = RequestMethod.GET)
	public void snmplogsExportUnparsered (String dataSourceId,String encode,HttpServletRequest request,HttpServletResponse response) throws IOException, BaseException {
		addEventLog("snmp unparsered export", "数据处理", "导出");
		exportUnparsered(DATAPROCESS_SNMP, "Snmp", dataSourceId, encode, request, response);
		addSuccessLog();
	}
	
	/**
	 *  未解析日志导出-syslog
	 */
	@RequestMapping(value="/syslog/unparsered/export",method = RequestMethod.GET)
	public void syslogExportUnparsered (String dataSourceId,String encode,HttpServletRequest request,HttpServletResponse response) throws IOException, BaseException{
		addEventLog("syslog unparsered export", "数据处理", "导出");
		exportUnparsered(DATAPROCESS_SYSLOG, "Syslog", dataSourceId, encode, request, response);
		addSuccessLog();
	}
	
	/**
	 *  未解析日志导出-textlogs
	 */
	@RequestMapping(value="/textlogs/unparsered/export",method = RequestMethod.GET)
	public void textlogsExportUnparsered (String dataSourceId,String encode,HttpServletRequest request,HttpServletResponse response) throws IOException, BaseException {
		addEventLog("textlogs unparsered export", "数据处理", "导出");
		exportUnparsered(DATAPROCESS_TEXT, "文本日志", dataSourceId, encode, request, response);
		addSuccessLog();
	}
	
	/**
	 *  未解析日志导出-wmi
	 */
	@RequestMapping(value="/wmilogs/unparsered/export",method = RequestMethod.GET)
	public void wmiExportUnparsered (String dataSourceId,String encode,HttpServletRequest request,HttpServletResponse response) throws IOException, BaseException {
		addEventLog("wmi unparsered export", "数据处理", "导出");
		exportUnparsered(DATAPROCESS_WMI, "WMI", dataSourceId, encode, request, response);
		addSuccessLog();
	}
	
	/*-------------------------------------统一采集器（thirdPart,flowRate）导入导出-----------------------------------------------*/
	/**
	 * 
	 * 数据处理-- thirdpart -模拟导入
	 * 
	 */
	@RequestMapping("/thirdpart/datapolicys/importverify")
	public JSONObject thirdpartVerifyDatapolicysImport(String collectorId, HttpServletRequest request)
			throws Exception {
		addEventLog("thirdpart datapolicys import verify", "采集配置", "导入");
		// Both verify endpoints run the same helper with no template type, so the data policy
		// service handles third-party and flow-rate uploads the same way.
		return datapolicyImport(collectorId, ENUM_IMPORT_OPTION.verify, request);
	}
	
	/**
	 * 
	 * 数据处理-- flowrate -模拟导入
	 * 
	 */
	@RequestMapping("/flowrate/datapolicys/importverify")
	public JSONObject flowrateVerifyDatapolicysImport(String collectorId, HttpServletRequest request)
			throws Exception {
		addEventLog("flowrate datapolicys import verify", "采集配置", "导入");
		return datapolicyImport(collectorId, ENUM_IMPORT_OPTION.verify, request);
	}
	
	/**
	 * Third-party and flow-rate imports have separate flags but call the same helper, so one of
	 * each can run at once.
	 */
	static AtomicBoolean datapolicyThirdpartImportAtomic = new AtomicBoolean(false);
	/**
	 * 
	 * 数据处理--thirdpart -导入
	 * 
	 */
	@RequestMapping("/thirdpart/datapolicys/import")
	public JSONObject thridpartImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws Exception {
		addEventLog("thirdpart datapolicys import", "采集配置", "导入");
		if (datapolicyThirdpartImportAtomic.compareAndSet(false, true)) {
			try {
				return datapolicyImport(collectorId, ENUM_IMPORT_OPTION.values()[option], request);
			} finally {
				datapolicyThirdpartImportAtomic.set(false);
			}
		}
		return null;
	}
	
	static AtomicBoolean datapolicyFlowrateImportAtomic = new AtomicBoolean(false);
	/**
	 * 
	 * 数据处理--flowrate -导入
	 * 
	 */
	@RequestMapping("/flowrate/datapolicys/import")
	public JSONObject flowrateImportDatapolicys(String collectorId, int option, HttpServletRequest request)
			throws Exception {
		addEventLog("flowrate datapolicys import", "采集配置", "导入");
		if (datapolicyFlowrateImportAtomic.compareAndSet(false, true)) {
			try {
				return datapolicyImport(collectorId, ENUM_IMPORT_OPTION.values()[option], request);
			} finally {
				datapolicyFlowrateImportAtomic.set(false);
			}
		}
		return null;
	}
	
	/**
	 * 
	 * 数据处理--thirdpart -导出
	 * 
	 */
	@RequestMapping(path = "/thirdpart/datapolicys/export", method = RequestMethod.GET)
	public void thirdpartExportPolicy(String collectorId, @RequestParam(required=false) String policyName, String kvid, HttpServletRequest request, HttpServletResponse response)
			throws IOException, UnsupportedEncodingException, BaseException {
		// These exports pass a fourth detail argument to addEventLog, built by joining three
		// labels with hyphens.
		StringBuilder detail = new StringBuilder();
		detail.append("数据处理").append("-").append("第三方采集器").append("-").append("导出");
		addEventLog("thirdpart datapolicys export", "数据处理", "导出", detail.toString());
		exportPolicy(collectorId, "第三方采集器", policyName, kvid, request, response);
		addSuccessLog();
	}
	
	/**
	 * 
	 * 数据处理--flowrate -导出
	 * 
	 */
	@RequestMapping(path = "/flowrate/datapolicys/export", method = RequestMethod.GET)
	public void flowrateExportPolicy(String collectorId, @RequestParam(required=false) String policyName, String kvid, HttpServletRequest request, HttpServletResponse response)
			throws IOException, UnsupportedEncodingException, BaseException {
		StringBuilder detail = new StringBuilder();
		detail.append("数据处理").append("-").append("流量采集器").append("-").append("导出");
		addEventLog("flowrate datapolicys export", "数据处理", "导出", detail.toString());
		// Unannotated String parameters such as collectorId and kvid bind from request parameters
		// of the same name and are null when absent. policyName is marked optional explicitly.
		exportPolicy(collectorId, "流量采集器", policyName, kvid, request, response);
		addSuccessLog();
	}
}
