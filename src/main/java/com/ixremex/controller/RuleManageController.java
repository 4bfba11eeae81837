/*
 * Serves the HTTP endpoints that export, pre-check, import and provide blank templates for five
 * kinds of rule data: processing policies, group rules, parse rules, filter rules and enrich
 * rules. Export endpoints ask the rule service for a zip byte array and stream it. If the array is
 * empty, isExport switches to createTemplate, so the client receives a blank template instead.
 * Import-check and import endpoints share the same multipart loop. Both validate each file's
 * extension, read it into memory and pass it to the service with a check flag of true or false. A
 * check returns counts plus at most 100 messages, while a real import broadcasts a rule refresh
 * and returns at most 100 records or throws. Export and template code use the type codes 1 to 5,
 * whereas the import helpers use 0 to 4.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ConflictException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.intf.IRuleManageService;
import com.ixremex.response.CommonListResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * All mappings below sit under the /basp/api/v1 prefix, and the class has no mutable fields, only
 * injected services and constants.
 */
@RestController
@EnableAutoConfiguration
@RequestMapping(value = "/basp/api/v1")
public class RuleManageController {
	
	private static final Logger logger = LoggerFactory.getLogger(RuleManageController.class);
	
	/**
	 * Produces the export archives and performs imports; the boolean given to its import methods
	 * is true for a dry-run check and false for a real import.
	 */
	@Autowired
	private IRuleManageService ruleManageService;
	
	/**
	 * Base names for downloads: exportZip appends an underscore, a 14-digit yyyyMMddHHmmss
	 * timestamp and .zip, while createTemplate appends the word 模板 (template) instead.
	 */
	private static final String NAME_POLICY = "规则管理_数据处理策略";
	private static final String NAME_GROUP_RULE = "规则管理_组合规则";
	private static final String NAME_PARSE_RULE = "规则管理_解析规则";
	private static final String NAME_FILTER_RULE = "规则管理_过滤规则";
	private static final String NAME_ENRICH_RULE = "规则管理_富化规则";
	
	/**
	 * Type codes 1 to 5 used by the export endpoints, isExport, createTemplate and the template
	 * download parameter; the import endpoints pass a separate 0 to 4 numbering to importCheck and
	 * importData.
	 */
	private static final int TYPE_POLICY = 1;
	private static final int TYPE_GROUP_RULE = 2;
	private static final int TYPE_PARSE_RULE = 3;
	private static final int TYPE_FILTER_RULE = 4;
	private static final int TYPE_ENRICH_RULE = 5;
	
	/**
	 * Used only after a real import to broadcast InnerCmd.RULE_REFRESH; a send failure is logged
	 * and never fails the import itself.
	 */
	@Autowired
	private IKafkaService kafkaService;
	
	/**
	 * export policy file
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/policies/export", method = RequestMethod.GET)
	public void exportPolicy(
			@RequestParam(required = false) Integer pickType,
			@RequestParam(required = false) String label, 
			@RequestParam(required = false) String searchKey, 
			String kvid, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception
	{
		// pickType, label and searchKey are optional filters forwarded unchanged to the service;
		// kvid has no annotation, so Spring binds it from a same-named request parameter and
		// leaves it null when absent.
		logger.info("enter exportPolicy, pickType={}, label={}, searchKey={}, kvid={}", pickType, label, searchKey, kvid);
		
		StringBuilder detail= new StringBuilder();
		detail.append("规则管理").append("-")
		.append("数据处理策略").append("-")
		.append("导出");
		// The audit event is recorded before the export runs, so it is logged even when the
		// service call below throws.
		LogUtils.addEventLog("export policy","规则管理","导出",detail.toString());
		
			// Null or zero-length bytes mean nothing to export; isExport then streams the policy
			// template itself and returns false, so exportZip is skipped.
			byte[] bytes = ruleManageService.exportPolicy(pickType, label, searchKey, kvid);
			if (isExport(bytes, request, response, TYPE_POLICY))
				exportZip(request, response, NAME_POLICY, bytes);
	}
	
	/**
	 * export groupRule file
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/grouprules/export", method = RequestMethod.GET)
	public void exportGroupRule(
			@RequestParam(required = false) String label, 
			@RequestParam(required = false) String searchKey, 
			String kvid, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception
	{
		logger.info("enter exportPolicy, label={}, searchKey={}, kvid={}", label, searchKey, kvid);
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("组合规则").append("-").append("导出");
		LogUtils.addEventLog("export grouprule","规则管理","导出",detail.toString());
			// Same flow as the policy export: empty bytes fall back to the group-rule xlsx
			// template.
			byte[] bytes = ruleManageService.exportGroupRule(label, searchKey, kvid);
			if (isExport(bytes, request, response, TYPE_GROUP_RULE))
				exportZip(request, response, NAME_GROUP_RULE, bytes);
	}
	
	/**
	 * export exportParseRule file
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/parserules/export", method = RequestMethod.GET)
	public void exportParseRule(
			@RequestParam(required = false) Integer ruleType, 
			@RequestParam(required = false) String searchKey, 
			String kvid, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception
	{
		logger.info("exportPolicy, ruleType={}, searchKey={}, kvid={}", ruleType, searchKey, kvid);
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("导出");
		LogUtils.addEventLog("export parserule","规则管理","导出",detail.toString());
		
			// When the client omits ruleType, the service receives -1 instead of null.
			if (null == ruleType) {
				ruleType = -1;
			}
			byte[] bytes = ruleManageService.exportParseRule(ruleType, searchKey, kvid);
			// An empty result here streams parserule_template.xml rather than a zip.
			if (isExport(bytes, request, response, TYPE_PARSE_RULE))
				exportZip(request, response, NAME_PARSE_RULE, bytes);
	}
	
	/**
	 * export filterRule file
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/filterrules/export", method = RequestMethod.GET)
	public void exportFilterRule(
			@RequestParam(required = false) String searchKey, 
			String kvid, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception
	{
		logger.info("exportPolicy, searchKey={}, kvid={}", searchKey, kvid);
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("过滤规则").append("-").append("导出");
		LogUtils.addEventLog("export filterrule","规则管理","导出",detail.toString());
		
			// Empty bytes fall back to filterrule_template.xml through isExport.
			byte[] bytes = ruleManageService.exportFilterRule(searchKey, kvid);
			if (isExport(bytes, request, response, TYPE_FILTER_RULE))
				exportZip(request, response, NAME_FILTER_RULE,bytes);
	}
	
	/**
	 * export enrichRule file
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/enrichrules/export", method = RequestMethod.GET)
	public void exportEnrichRule(
			@RequestParam(required = false) String searchKey, 
			String kvid, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception
	{
		logger.info("exportPolicy, searchKey={}, kvid={}", searchKey, kvid);
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("富化规则").append("-").append("导出");
		LogUtils.addEventLog("export enrichrule","规则管理","导出",detail.toString());
		
			// Empty bytes fall back to enrichrule_template.xml through isExport.
			byte[] bytes = ruleManageService.exportEnrichRule(searchKey, kvid);
			if (isExport(bytes, request, response, TYPE_ENRICH_RULE))
				exportZip(request, response, NAME_ENRICH_RULE,bytes);
	}
	
	/**
	 * Chooses between a real export and a fallback. For null or empty bytes it writes the template
	 * for the given 1 to 5 code straight to the response and returns false, so the caller must
	 * write nothing more. For example, an empty filter-rule export (code 4) sends
	 * filterrule_template.xml as an .xml attachment.
	 */
	private boolean isExport(byte[] bytes, HttpServletRequest request, HttpServletResponse response, int type) throws Exception {
		if (null == bytes || bytes.length == 0) {
			createTemplate(type, request, response);
			return false;
		}
		return true;
	}
	
	private void exportZip(HttpServletRequest request, HttpServletResponse response,String name,byte[] bytes) throws Exception {
		// A missing User-Agent header becomes an empty string through defaultString, so the
		// non-Firefox branch below is taken.
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		
		// The name is the base name, an underscore and a 14-digit local timestamp, so two exports
		// within one second get the same file name.
		String fileName =  name + "_" + LocalDateTime.now().format(formatter);
		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		
		// Firefox gets the raw name, turned into platform-default bytes and reread as ISO-8859-1;
		// other browsers get the URL-encoded UTF-8 form. URLEncoder turns spaces into '+', which
		// would show in those browsers if a base name ever contained spaces.
		if(agent.contains("firefox"))
		{
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition","attachment;filename="+ new  String(fileName.getBytes(),"ISO8859-1") + ".zip");
		}
		else
		{
			response.setHeader("content-disposition","attachment;filename="+ fileNameEncode + ".zip");
		}
		response.setContentType("application/zip");
		// The bytes are written without buffering and the stream is not closed here; flushBuffer
		// commits headers and body before the success entry is logged.
		response.getOutputStream().write(bytes);
		response.flushBuffer();
		
		LogUtils.addSuccessLog();
	}
	
	/**
	 * import check policy file, don't actually import
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/policies/importcheck", method = RequestMethod.POST,produces = {"application/json"})
	public Map<String, Object> importCheckPolicy(HttpServletRequest request) throws Exception
	{
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("数据处理策略").append("-").append("导入").append("-").append("核查");
		LogUtils.addEventLog("import check policy","规则管理","导入",detail.toString());		
		
		// 0 is the import numbering for policies, unlike TYPE_POLICY (1) used by export; the
		// service is called with check=true, so nothing is stored.
		return importCheck(request, 0);
	}
	
	/**
	 * import policy file, actually import
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/policies/import", method = RequestMethod.POST,produces = {"application/json"})
	public CommonListResponse importPolicy(HttpServletRequest request) throws Exception	{
			
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("数据处理策略").append("-").append("导入");
		LogUtils.addEventLog("import policy","规则管理","导入",detail.toString());
		
		// Same 0 code as the check endpoint, but importData calls the service with check=false, so
		// the records are stored and a refresh is broadcast.
		return importData(request, 0);
	}
	
	/**
	 * import check groupRule file, don't actually import
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/grouprules/importcheck", method = RequestMethod.POST,produces = {"application/json"})
	public Map<String, Object> importCheckGroupRule(HttpServletRequest request) throws Exception {
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("组合规则").append("-").append("导入").append("-").append("核查");
		LogUtils.addEventLog("import check grouprule","规则管理","导入",detail.toString());		
				
		// Import code 1 selects group rules, whose files must end in xlsx or zip.
		return importCheck(request, 1);
	}
	
	@RequestMapping(value = "/grouprules/import", method = RequestMethod.POST,produces = {"application/json"})
	public CommonListResponse importGroupRule(HttpServletRequest request) throws Exception {
	
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("组合规则").append("-").append("导入");
		LogUtils.addEventLog("import grouprule","规则管理","导入",detail.toString());
		// Real group-rule import with import code 1.
		return importData(request, 1);
	}
	
	
	@RequestMapping(value = "/parserules/importcheck", method = RequestMethod.POST,produces = {"application/json"})
	public Map<String, Object> importCheckParseRule(HttpServletRequest request) throws Exception {
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("导入").append("-").append("核查");
		LogUtils.addEventLog("import check parserule","规则管理","导入",detail.toString());		
				
		// Import code 2 selects parse rules, whose files must end in xml or zip.
		return importCheck(request, 2);
	}
	@RequestMapping(value = "/parserules/import", method = RequestMethod.POST,produces = {"application/json"})
	public CommonListResponse importParseRule(HttpServletRequest request) throws Exception {
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("解析规则").append("-").append("导入");
		LogUtils.addEventLog("import parserule","规则管理","导入",detail.toString());
		
		// Real parse-rule import with import code 2.
		return importData(request, 2);
	}
	
	@RequestMapping(value = "/filterrules/importcheck", method = RequestMethod.POST,produces = {"application/json"})
	public Map<String, Object> importCheckFilterRule(HttpServletRequest request) throws Exception {
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("过滤规则").append("-").append("导入").append("-").append("核查");
		LogUtils.addEventLog("import check filterrule","规则管理","导入",detail.toString());		
				
		// Import code 3 selects filter rules, checked as xml or zip.
		return importCheck(request, 3);
	}
	@RequestMapping(value = "/filterrules/import", method = RequestMethod.POST,produces = {"application/json"})
	public CommonListResponse importFilterRule(HttpServletRequest request) throws Exception {
	
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("过滤规则").append("-").append("导入");
		LogUtils.addEventLog("import filterrule","规则管理","导入",detail.toString());
		
		// Real filter-rule import with import code 3.
		return importData(request, 3);
	}
	
	
	@RequestMapping(value = "/enrichrules/importcheck", method = RequestMethod.POST,produces = {"application/json"})
	public Map<String, Object> importCheckEnrichRule(HttpServletRequest request) throws Exception {
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("富化规则").append("-").append("导入").append("-").append("核查");
		LogUtils.addEventLog("import check enrichrule","规则管理","导入",detail.toString());		
				
		// Import code 4 selects enrich rules, checked as xml or zip.
		return importCheck(request, 4);
	}
	@RequestMapping(value = "/enrichrules/import", method = RequestMethod.POST,produces = {"application/json"})
	public CommonListResponse importEnrichRule(HttpServletRequest request) throws Exception {
	
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-").append("富化规则").append("-").append("导入");
		LogUtils.addEventLog("import enrichrule","规则管理","导入",detail.toString());
		
		// Real enrich-rule import with import code 4.
		return importData(request, 4);
	}
	
	/**
	 * Dry run of an upload. Each file part is validated by extension, read fully into memory and
	 * passed to the service with check=true. The problems the service returns are collected, not
	 * thrown. In the result, errorNum and conflictNum hold full counts, while errors and conflicts
	 * hold at most the first 100 messages; for example, 250 invalid rows give errorNum 250 and an
	 * errors list of 100 items.
	 */
	private Map<String, Object> importCheck(HttpServletRequest request, int type) throws Exception{

		// A new resolver is built on every call only to test whether the request is multipart; a
		// non-multipart request skips the loop and returns zero counts and empty lists.
		CommonsMultipartResolver multipartResolver=new CommonsMultipartResolver(request.getSession().getServletContext());
		
		List<BaseException> exceptionList = new ArrayList<BaseException>();
		
		//检查form中是否有enctype="multipart/form-data"
		if( multipartResolver.isMultipart(request)) {
			//将reqeust强制转换
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			//获取request中所有的文件名
			Iterator<String> iter = multiRequest.getFileNames();
			// Every file field is processed in iteration order, and the problems from all files
			// are merged into one list.
			while(iter.hasNext()) {
				MultipartFile file = multiRequest.getFile(iter.next());
				if(file != null) {
					// Codes 0 and 1 (policy and group rule) accept names ending in xlsx or zip, or
					// fail with 140091; codes 2 to 4 accept xml or zip, or fail with 140092. This
					// is a plain case-sensitive suffix test with no dot, so 'rules.XML' is
					// rejected and 'rules_xml' is accepted.
					if (type != 0 && type != 1)
					{
						if (StringUtils.isBlank(file.getOriginalFilename())
								|| (!file.getOriginalFilename().endsWith("xml")
										&& !file.getOriginalFilename().endsWith("zip")))
						{
							// Throwing aborts the whole request, including any files already
							// checked earlier in the loop.
							throw new ParameterInvalidException(140092);
						}
					} else if (StringUtils.isBlank(file.getOriginalFilename())
							|| (!file.getOriginalFilename().endsWith("xlsx")
									&& !file.getOriginalFilename().endsWith("zip")))
					{
						throw new ParameterInvalidException(140091);
					}

					// The whole upload is buffered into a byte array before the service sees it.
					InputStream inputStream = file.getInputStream();
					byte[] data = IOUtils.toByteArray(inputStream);
					inputStream.close();
					// A type outside 0 to 4 matches no branch, so the file is read and then
					// ignored.
					if (type == 0) {
						exceptionList.addAll(ruleManageService.importPolicy(data, true));
					} else if (type == 1) {
						exceptionList.addAll(ruleManageService.importGroupRule(data, true));
					} else if (type == 2) {
						exceptionList.addAll(ruleManageService.importParseRule(data, true));
					}else if ( type == 3) {
						exceptionList.addAll(ruleManageService.importFilterRule(data, true));
					}else if (type == 4) {
						exceptionList.addAll(ruleManageService.importEnrichRule(data, true));
					}
				}
			}
		}
		
		List<String> errorList = new ArrayList<String>();
		List<String> conflictList = new ArrayList<String>();
		// Only ParameterInvalidException (counted as errors) and ConflictException (counted as
		// conflicts) are kept; any other BaseException subtype returned by the service is dropped
		// from the result.
		exceptionList.forEach(item ->{
			if (item instanceof ParameterInvalidException) {
				errorList.add(item.getMsg());
			}else if (item instanceof ConflictException) {
				conflictList.add(item.getMsg());
			}
		});
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("errorNum", errorList.size());
		
		data.put("conflictNum", conflictList.size());
		
		// subList returns a view of the first 100 entries, so the lists in the map still refer to
		// the originals.
		data.put("errors", errorList.size() > 100 ? errorList.subList(0, 100) : errorList);
		data.put("conflicts", conflictList.size() > 100 ? conflictList.subList(0, 100) : conflictList);
		
		LogUtils.addSuccessLog();
		return data;
	}
	
	/**
	 * Performs the real import with the same multipart and extension rules as importCheck, but
	 * calls the service with check=false and gathers the imported records it returns. After each
	 * file, a RULE_REFRESH command is sent through kafkaService if the gathered list is non-empty.
	 * The method returns the total count and the first 100 records. If nothing was imported, it
	 * logs a failure with code 140122 and throws ParameterInvalidException(140122).
	 */
	private CommonListResponse importData(HttpServletRequest request, int type) throws Exception{

		CommonsMultipartResolver multipartResolver=new CommonsMultipartResolver(request.getSession().getServletContext());
		List<Object> list = new ArrayList<Object>();
		
		//检查form中是否有enctype="multipart/form-data"
		if( multipartResolver.isMultipart(request)) {
			//将reqeust强制转换
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			//获取request中所有的文件名
			Iterator<String> iter = multiRequest.getFileNames();
			while(iter.hasNext()) {
				MultipartFile file = multiRequest.getFile(iter.next());
				if(file != null) {
					if (type != 0 && type != 1)
					{
						if (StringUtils.isBlank(file.getOriginalFilename())
								|| (!file.getOriginalFilename().endsWith("xml")
										&& !file.getOriginalFilename().endsWith("zip")))
						{
							throw new ParameterInvalidException(140092);
						}
					} else if (StringUtils.isBlank(file.getOriginalFilename())
							|| (!file.getOriginalFilename().endsWith("xlsx")
									&& !file.getOriginalFilename().endsWith("zip")))
					{
						throw new ParameterInvalidException(140091);
					}

					
					InputStream inputStream = file.getInputStream();
					byte[] data = IOUtils.toByteArray(inputStream);
					inputStream.close();
					if(type == 0) {
						try {
							list.addAll(ruleManageService.importPolicy(data, false));
							// The list gathers records across files, so once an earlier file has
							// imported records, every later file sends another refresh, even one
							// that imports nothing.
							if (list.size() > 0) {
								// A refresh failure is caught, written as a failed audit event and
								// logged as a warning, so records already stored are still
								// reported as imported.
								try {
									kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
									LogUtils.addEventLog("数据处理策略导入",
											"数据处理策略导入",
											"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
											"成功","下发成功");
								} catch (Exception e) {
									LogUtils.addEventLog("数据处理策略导入",
											"数据处理策略导入",
											"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
											"失败","下发失败");
									logger.warn("数据处理策略导入,下发ruleRefresh重启指令 failed",e);
								}
							}
						}catch(BaseException e) {
							// Only the policy branch translates service code 140106: it writes a
							// failed log with that code's message and rethrows it as
							// ParameterInvalidException. Other BaseExceptions here, and all
							// exceptions from the other type branches, propagate unchanged.
							if (e.getCode() == 140106) {
								LogUtils.addFailedLog(ErrorCodeUtils.getErrorMsg(140106));
								throw new ParameterInvalidException(140106);
							}
							throw e;
						}
					}else if (type == 1) {
						// Group-rule import has no exception translation; a service failure ends
						// the request and skips any files after this one.
						list.addAll(ruleManageService.importGroupRule(data, false));
						if (list.size() > 0) {
							try {
								kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
								LogUtils.addEventLog("组合规则导入",
										"组合规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"成功","下发成功");
							} catch (Exception e) {
								LogUtils.addEventLog("组合规则导入",
										"组合规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"失败","下发失败");
								logger.warn("组合规则导入,下发ruleRefresh重启指令 failed",e);
							}
						}
					}else if ( type == 2) {
						// Same refresh pattern as above, keyed on the shared list rather than this
						// file's own result.
						list.addAll(ruleManageService.importParseRule(data, false));
						if (list.size() > 0) {
							try {
								kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
								LogUtils.addEventLog("解析规则导入",
										"解析规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"成功","下发成功");
							} catch (Exception e) {
								LogUtils.addEventLog("解析规则导入",
										"解析规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"失败","下发失败");
								logger.warn("解析规则导入,下发ruleRefresh重启指令 failed",e);
							}
						}
						
					}else if (type == 3) {
						// Filter-rule import follows the same store-then-refresh order; the
						// refresh is sent only after the service call returns.
						list.addAll(ruleManageService.importFilterRule(data, false));
						if (list.size() > 0) {
							try {
								kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
								LogUtils.addEventLog("过滤规则导入",
										"过滤规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"成功","下发成功");
							} catch (Exception e) {
								LogUtils.addEventLog("过滤规则导入",
										"过滤规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"失败","下发失败");
								logger.warn("过滤规则导入,下发ruleRefresh重启指令 failed",e);
							}
						}
					}else if (type == 4) {
						// Enrich-rule import, again refreshing whenever the combined list is
						// non-empty.
						list.addAll(ruleManageService.importEnrichRule(data, false));
						if (list.size() > 0) {
							try {
								kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
								LogUtils.addEventLog("富化规则导入",
										"富化规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"成功","下发成功");
							} catch (Exception e) {
								LogUtils.addEventLog("富化规则导入",
										"富化规则导入",
										"下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数",
										"失败","下发失败");
								logger.warn("富化规则导入,下发ruleRefresh重启指令 failed",e);
							}
						}
					}
				}
			}
		}
		
		// Non-empty means at least one record came back from the service across all uploaded
		// files.
		if(list.size()>0)
		{
			CommonListResponse resp = new CommonListResponse();
			resp.setTotal(list.size());
			// total carries the full count, while data is capped at a 100-item view; for example,
			// 130 imported records give total 130 and 100 data items.
			resp.setData(list.size() > 100 ? list.subList(0, 100) : list);
			LogUtils.addSuccessLog();
			return resp;
		}
		
		// Reached when the request was not multipart, had no file parts, or the service returned
		// empty lists for every file.
		LogUtils.addFailedLog(ErrorCodeUtils.getErrorMsg(140122));
		throw new ParameterInvalidException(140122);
		
	}
	
	@RequestMapping(value = "/template/download", method = RequestMethod.GET)
	public void downloadTemplate(int type, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		StringBuilder detail=new StringBuilder();
		detail.append("规则管理").append("-");
		// Unlike the import endpoints, type here uses the 1 to 5 numbering; an unknown code leaves
		// the rule kind out of the audit detail, and createTemplate then writes nothing.
		if(type == TYPE_POLICY)
		{
			detail.append("数据处理策略");
		}
		else if(type == TYPE_GROUP_RULE)
		{
			detail.append("组合规则");
		}
		else if(type == TYPE_PARSE_RULE)
		{
			detail.append("解析规则");
		}
		else if(type == TYPE_FILTER_RULE)
		{
			detail.append("过滤规则");
		}
		else if(type == TYPE_ENRICH_RULE)
		{
			detail.append("富化规则");
		}
		detail.append("-").append("导出").append("-").append("模板下载");
		LogUtils.addEventLog("export template","规则管理","导出",detail.toString());
		
		createTemplate(type, request, response);
	}
	
	/**
	 * Policy and group-rule templates are built as xlsx workbooks by XlsxTemplate and streamed
	 * under a timestamped name. Parse, filter and enrich templates are fixed XML files read from
	 * the template folder under base.dir and handed to exportXml, which adds no timestamp. Any
	 * other code returns without writing a body.
	 */
	private void createTemplate(int type, HttpServletRequest request, HttpServletResponse response) throws Exception {
		byte[] data = null;
		XSSFWorkbook workBook = null;
		
		// When the base.dir system property is unset, System.getProperty returns null, so the path
		// becomes 'null/' relative to the working directory.
		String path = System.getProperty("base.dir") + "/";
		logger.info("template path={}", path);
		
		String name = "";
		String temp = "模板";
		if(type == TYPE_POLICY)
		{
			name = NAME_POLICY.concat(temp);
			workBook = XlsxTemplate.getInstance().buildXlsx(XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAPROCESS_POLICY);
		}
		else if(type == TYPE_GROUP_RULE)
		{
			name = NAME_GROUP_RULE.concat(temp);
			workBook = XlsxTemplate.getInstance().buildXlsx(XlsxTemplate.ENUM_TEMPLATE_TYPE.GROUP_RULE);
		}
		else if(type == TYPE_PARSE_RULE)
		{
			name = NAME_PARSE_RULE.concat(temp);
			
			// A missing or unreadable file makes readFileToByteArray throw IOException, which
			// propagates out of the endpoint.
			data = FileUtils.readFileToByteArray(new File(path+"template/parserule_template.xml"));
			exportXml(request, response, name, data);
			return;
		}
		else if(type == TYPE_FILTER_RULE)
		{
			name = NAME_FILTER_RULE.concat(temp);
			
			data = FileUtils.readFileToByteArray(new File(path+"template/filterrule_template.xml"));
			exportXml(request, response, name, data);
			return;
		}
		else if(type == TYPE_ENRICH_RULE)
		{
			name = NAME_ENRICH_RULE.concat(temp);
			
			data = FileUtils.readFileToByteArray(new File(path+"template/enrichrule_template.xml"));
			exportXml(request, response, name, data);
			return;
		}
		else
		{
			// Unknown codes return here with the response untouched, so the client gets an empty
			// body.
			return;
		}
		
		// Only the two workbook types reach this point; the workbook is serialised into memory
		// first so its size is known for Content-Length.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			workBook.write(os);
			data = os.toByteArray();
		}
		catch(IOException e)
		{
			// An IOException while writing the workbook is logged, not rethrown, and data is then
			// still null.
			logger.error(e.getMessage());
		}
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");  
		
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		
		String fileName =  name + "_" + LocalDateTime.now().format(formatter);
		String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
		
		// reset clears any status, headers and buffered body set earlier, which matters when an
		// export endpoint falls back here through isExport.
		response.reset();
		// Same browser split as exportZip: Firefox gets the ISO-8859-1 reread name, and other
		// browsers get the URL-encoded form, here with .xlsx.
		if(agent.contains("firefox"))
		{
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition","attachment;filename="+ new  String(fileName.getBytes(),"ISO8859-1") + ".xlsx");
		}
		else
		{
			response.setHeader("content-disposition","attachment;filename="+ fileNameEncode + ".xlsx");
		}
		
	    // The length comes from the buffered workbook bytes computed above.
	    response.addHeader("Content-Length", "" + data.length); 
	    response.setContentType("application/vnd.ms-excel");
	    
	    // try-with-resources closes the buffered wrapper and with it the response stream, flushing
	    // the body. Write errors are logged and recorded as a failed log instead of propagating.
	    try (OutputStream outputStream = new BufferedOutputStream(response.getOutputStream())) {
	    	outputStream.write(data);
	    	LogUtils.addSuccessLog();
	    }
	    catch (Exception e) {
	    	logger.error(e.getMessage());
	    	LogUtils.addFailedLog("downloadTemplate failed!");
	    }
	}
	
	/**
	 * Streams a fixed template XML as the name plus .xml, with no timestamp; for example, the
	 * parse-rule template downloads as 规则管理_解析规则模板.xml. It uses the same Firefox split as
	 * exportZip, but unlike the xlsx path it does not reset the response first.
	 */
	private void exportXml(HttpServletRequest request, HttpServletResponse response,String name,byte[] bytes) throws Exception {
		String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		
		String fileNameEncode = URLEncoder.encode(name, "UTF-8");
		
		if(agent.contains("firefox"))
		{
			response.setCharacterEncoding("utf-8");
			response.setHeader("content-disposition","attachment;filename="+ new  String(name.getBytes(),"ISO8859-1") + ".xml");
		}
		else
		{
			response.setHeader("content-disposition","attachment;filename="+ fileNameEncode + ".xml");
		}
		
	    // Content-Length is taken from the file bytes read by createTemplate.
	    response.addHeader("Content-Length", "" + bytes.length); 
	    response.setContentType("text/xml");
	    // As in createTemplate, closing the wrapper flushes and closes the response stream, and
	    // write errors become a failed log entry rather than an exception.
	    try (OutputStream outputStream = new BufferedOutputStream(response.getOutputStream())) {
	    	outputStream.write(bytes);
	    	LogUtils.addSuccessLog();
	    }
	    catch (Exception e) {
	    	logger.error(e.getMessage());
	    	LogUtils.addFailedLog("exportXml failed!");
	    }
	}
}
