/*
 * Serves the HTTP API under /basp/api/v1/datamanage for two kinds of records: value mappings
 * (kvid/kvname dictionaries with detail rows) and data fields. Handlers validate request
 * parameters and pass the work to IDataManageService, which does the parsing, persistence, export
 * and counting. File and write endpoints record an audit event through LogUtils.addEventLog, then
 * finish with addSuccessLog or addFailedLog. Each check endpoint passes true to the service import
 * and returns grouped BaseExceptions, while each import endpoint passes false and returns the
 * stored rows. Value-mapping changes (import, delete, create and both updates) send
 * InnerCmd.DICT_REFRESH through kafkaService once the service call has returned, while field
 * changes send nothing.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ConflictException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.model.DataField;
import com.ixremex.dataprocess.model.DataValueMapping;
import com.ixremex.dataprocess.model.ValueMappingDetail;
import com.ixremex.dataprocess.service.common.Utils;
import com.ixremex.dataprocess.service.intf.IDataManageService;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.request.DataFieldRequest;
import com.ixremex.dataprocess.service.request.DataFieldStats;
import com.ixremex.dataprocess.service.request.KVMapDetail;
import com.ixremex.dataprocess.service.request.KVMapRequest;
import com.ixremex.response.CommonListResponse;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.JsonPath;

import java.io.InputStream;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.http.MediaType;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@RestController
@RequestMapping("/basp/api/v1/datamanage")
public class DataFieldController {
	
	private static final Logger logger = LoggerFactory.getLogger(DataFieldController.class);
	/**
	 * Receives every read, write, import and export call that these handlers make.
	 */
	@Autowired
	private IDataManageService dataManageService = null;
	/**
	 * Used by both export handlers, and only there, to stream a blank template when the service
	 * has nothing to export.
	 */
	@Autowired
	private ParsePluginController parsePluginController = null;
	/**
	 * Carries the DICT_REFRESH command after value mappings change, so a failed service call skips
	 * the refresh.
	 */
	@Autowired
	private IKafkaService kafkaService = null;
	
	/**
	 * The kvid parameter is a comma-separated list of ids and is split without trimming, so "a,b"
	 * becomes ["a","b"] and "a, b" becomes ["a"," b"]. A blank or absent kvid leaves ids null, and
	 * that null goes to the service as is.
	 */
	@RequestMapping(value = "/mappings/export", method = RequestMethod.GET)
	public void exportValueMappings(String kvid, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.info("kvid: {}", kvid);
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("值映射表").append("-").append("导出");
		// The event is written before the export runs, so it is recorded even when the template
		// fallback is taken.
		LogUtils.addEventLog("export value mappings", "数据管理", "导出",
				builder.toString());
		List<String> ids = null;
		if (StringUtils.isNotBlank(kvid)) {
			ids = Arrays.stream(kvid.split(",")).collect(Collectors.toList());
		}
		byte[] bytes = dataManageService.exportValueMapping(ids);
		
		// Null or zero bytes mean there was nothing to export. The template download replaces the
		// zip, and no success log is written on this branch.
		if (bytes == null || bytes.length == 0) {
			parsePluginController.downloadTemplate("kvmap", request, response);
			return;
		}
		LogUtils.addSuccessLog();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		// The timestamp has the form yyyyMMddHHmmss, which gives names that sort by time. The name
		// contains non-ASCII text, so it is URL-encoded for the header, and ".zip" is appended
		// after encoding.
		String filename = "数据管理_值映射表_" + LocalDateTime.now().format(formatter);
			response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(filename, "UTF-8") + ".zip");
		response.setContentType("application/zip");
		response.getOutputStream().write(bytes);
		response.flushBuffer();
	}
	
	/**
	 * Dry run of a value-mapping import that stores nothing itself. It collects the problems the
	 * service reports for each uploaded file and returns counts plus up to 100 messages for each
	 * kind. A request that is not multipart skips the loop and returns zero counts.
	 */
	@RequestMapping(value = "/mappings/importcheck", 
			method = RequestMethod.POST, 
			consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
			produces = MediaType.APPLICATION_JSON_VALUE)
	public Map<String, Object> importCheckValueMappings(HttpServletRequest request) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("值映射表").append("-").append("导入");
		// The resolver is built per request and is used only for isMultipart. The cast on the next
		// branch relies on the request already being a MultipartHttpServletRequest, or it throws
		// ClassCastException.
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
		        request.getSession().getServletContext());
		List<BaseException> exceptionList = new ArrayList<>();
		if (multipartResolver.isMultipart(request)) {
		    MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
		    Iterator<?> iter = multiRequest.getFileNames();
		    while (iter.hasNext()) {
		        // A file name with no matching part yields null, and that entry is skipped.
		        MultipartFile file = multiRequest.getFile(iter.next().toString());
		        if (null != file) {
		        	logger.info("file name: {}, file size: {}", file.getOriginalFilename(), file.getSize());
		        	
		        	// Matching is a case-sensitive suffix test on the original name. "a.xlsx" and
		        	// "b.zip" pass, "a.XLSX" fails, and any name that merely ends in "zip" passes.
		        	if (!StringUtils.isBlank(file.getOriginalFilename())
		        			&& (file.getOriginalFilename().endsWith("xlsx")
		        					|| file.getOriginalFilename().endsWith("zip"))) {
		        		InputStream inputStream = file.getInputStream();
		        		// The whole upload is read into memory before the service sees it.
		        		byte[] data = IOUtils.toByteArray(inputStream);
		        		inputStream.close();
		        		try {
		        			// The true flag selects check mode, in which the service returns
		        			// BaseException items rather than stored rows.
		        			exceptionList.addAll(dataManageService.importValueMapping(data, true));
		        		} catch (DataIntegrityViolationException e) {
		        			logger.error("error", e);
		        			throw new ConflictException(140024);
		        		}
		        		
		        		// A file name is added to the audit text only after its check returned
		        		// normally.
		        		builder.append("-").append(file.getOriginalFilename());
		        	} else {
		        		// One unsupported file aborts the whole request. Results already gathered
		        		// for earlier files are not returned.
		        		throw new ParameterInvalidException(140091);
		        	}
		        }
		    }
		}
		// Runs after the loop, so any exception thrown above skips this event log.
		LogUtils.addEventLog("check tempaltes before importing", "数据管理", "导入", builder.toString());
		List<String> errorList = new ArrayList<>();
		List<String> conflictList = new ArrayList<>();
		// Only ParameterInvalidException and ConflictException are sorted into the two lists. Any
		// other BaseException subtype is counted in neither.
		exceptionList.forEach(item -> {
			if (item instanceof ParameterInvalidException) {
				errorList.add(item.getMsg());
			} else if (item instanceof ConflictException) {
				conflictList.add(item.getMsg());
			}
		});
		Map<String, Object> data = new HashMap<>();
		data.put("errorNum", errorList.size());
		data.put("conflictNum", conflictList.size());
		// The counts report full sizes while the lists are capped. With 250 errors, errorNum is
		// 250 and errors holds the first 100 as a subList view.
		data.put("errors", errorList.size() > 100 ? errorList.subList(0, 100) : errorList);
		data.put("conflicts", conflictList.size() > 100 ? conflictList.subList(0, 100) : conflictList);
		
		// A check that finds any error or conflict is logged as failed, even though the HTTP call
		// itself succeeds.
		if (errorList.size() == 0 && conflictList.size() == 0) {
			LogUtils.addSuccessLog();
		} else {
			LogUtils.addFailedLog("check templates, found errors.");
		}
		return data;
	}
	
	/**
	 * Real value-mapping import: the same file filter as the check endpoint, but the service is
	 * called with false and returns the stored KVMapRequest rows. At least one row must come back
	 * for the import to count as a success.
	 */
	@RequestMapping(value = "/mappings/import", 
			method = RequestMethod.POST, 
			consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
			produces = MediaType.APPLICATION_JSON_VALUE)
	public CommonListResponse importValueMappings(HttpServletRequest request) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("值映射表").append("-").append("导入");
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
		        request.getSession().getServletContext());
		List<KVMapRequest> kvList = new ArrayList<>();
		try {
			if (multipartResolver.isMultipart(request)) {
			    MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			    Iterator<?> iter = multiRequest.getFileNames();
			    while (iter.hasNext()) {
			        MultipartFile file = multiRequest.getFile(iter.next().toString());
			        if (null != file) {
			        	logger.info("file name: {}, file size: {}", file.getOriginalFilename(), file.getSize());
			        	if (!StringUtils.isBlank(file.getOriginalFilename())
			        			&& (file.getOriginalFilename().endsWith("xlsx")
			        					|| file.getOriginalFilename().endsWith("zip"))) {
			        		InputStream inputStream = file.getInputStream();
			        		byte[] data = IOUtils.toByteArray(inputStream);
			        		inputStream.close();
			        		try {
			        			kvList.addAll(dataManageService.importValueMapping(data, false));
			        		} catch (DataIntegrityViolationException e) {
			        			logger.error("error", e);
			        			// Only violations whose message mentions "constraint" become
			        			// conflict 140024. Any other violation is rethrown unchanged.
			        			if (e.getMessage().contains("constraint")) {
			        				throw new ConflictException(140024);
			        			}
			        			throw e;
			        		}
			        		
			        		builder.append("-").append(file.getOriginalFilename());
			        	} else {
			        		throw new ParameterInvalidException(140091);
			        	}
			        }
			    }
			}
			LogUtils.addEventLog("import value mappings from templates", "数据管理",
					"导入", builder.toString());
			// If the files produced no rows, a failed log is written before error 140122 is
			// thrown, and no refresh command is sent.
			if (kvList.isEmpty()) {
				LogUtils.addFailedLog(ErrorCodeUtils.getErrorMsg(140122));
				throw new ParameterInvalidException(140122);
			}
			// The refresh is sent only after rows were stored, so that consumers of the dictionary
			// reload it.
			kafkaService.sendInnerCmd(InnerCmd.DICT_REFRESH);
			LogUtils.addSuccessLog();
			CommonListResponse resp = new CommonListResponse();
			resp.setTotal(kvList.size());
			// The total is the full row count, but the response shows only a preview: 25 imported
			// rows give total 25 and data holding rows 0 to 9.
			resp.setData(kvList.size() > 10 ? kvList.subList(0, 10) : kvList);
			return resp;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}
	
	
	
	
	/**
	 * Dry run of a data-field import. Only .xlsx names are accepted, and a blank or other name
	 * fails at once with 140128, before any file is read.
	 */
	@RequestMapping(value = "/fields/importcheck", 
			method = RequestMethod.POST, 
			consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
			produces = MediaType.APPLICATION_JSON_VALUE)
	public Map<String, Object> importCheckDataField(HttpServletRequest request) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("字段").append("-").append("导入");
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
		        request.getSession().getServletContext());
		List<BaseException> exceptionList = new ArrayList<>();
		if (multipartResolver.isMultipart(request)) {
		    MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
		    Iterator<?> iter = multiRequest.getFileNames();
		    while (iter.hasNext()) {
		        MultipartFile file = multiRequest.getFile(iter.next().toString());
		        if (null != file) {
		        	logger.info("file name: {}, file size: {}", file.getOriginalFilename(), file.getSize());
		        	
		        	if (StringUtils.isBlank(file.getOriginalFilename())
		        			|| !file.getOriginalFilename().endsWith("xlsx")) {
		        		throw new ParameterInvalidException(140128);
		        	}
		        	InputStream inputStream = file.getInputStream();
	        		byte[] data = IOUtils.toByteArray(inputStream);
	        		inputStream.close();
	        		try {
	        			// Check mode again: the service returns BaseException items to sort into
	        			// errors and conflicts.
	        			exceptionList.addAll(dataManageService.importDataField(data, true));
	        		} catch (DataIntegrityViolationException e) {
	        			logger.error("error", e);
	        			// Violations whose message mentions "constraint" map to field conflict
	        			// 140027. Any other violation is rethrown as is.
	        			if (e.getMessage().contains("constraint")) {
	        				throw new ConflictException(140027);
	        			}
	        			throw e;
	        		}
		        }
		        builder.append("-").append(file.getOriginalFilename());
		    }
		}
		LogUtils.addEventLog("check tempaltes before importing", "数据管理", "导入", builder.toString());
		List<String> errorList = new ArrayList<>();
		List<String> conflictList = new ArrayList<>();
		exceptionList.forEach(item -> {
			if (item instanceof ParameterInvalidException) {
				errorList.add(item.getMsg());
			} else if (item instanceof ConflictException) {
				conflictList.add(item.getMsg());
			}
		});
		Map<String, Object> data = new HashMap<>();
		data.put("errorNum", errorList.size());
		data.put("conflictNum", conflictList.size());
		// Same cap as for value mappings: counts are exact, and each list holds at most 100
		// messages.
		data.put("errors", errorList.size() > 100 ? errorList.subList(0, 100) : errorList);
		data.put("conflicts", conflictList.size() > 100 ? conflictList.subList(0, 100) : conflictList);
		
		if (errorList.size() == 0 && conflictList.size() == 0) {
			LogUtils.addSuccessLog();
		} else {
			LogUtils.addFailedLog("check templates, found errors.");
		}
		return data;
	}
	
	
	/**
	 * Real data-field import that stores rows through the service with flag false. Unlike the
	 * value-mapping import, it sends no refresh command, and when nothing was imported it throws
	 * 140122 without writing a failed log.
	 */
	@RequestMapping(value = "/fields/import", 
			method = RequestMethod.POST, 
			consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
			produces = MediaType.APPLICATION_JSON_VALUE)
	public CommonListResponse importDataField(HttpServletRequest request) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("字段").append("-").append("导入");
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
		        request.getSession().getServletContext());
		List<DataFieldRequest> fieldList = new ArrayList<>();
		if (multipartResolver.isMultipart(request)) {
		    MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
		    Iterator<?> iter = multiRequest.getFileNames();
		    while (iter.hasNext()) {
		        MultipartFile file = multiRequest.getFile(iter.next().toString());
		        if (null != file) {
		        	logger.info("file name: {}, file size: {}", file.getOriginalFilename(), file.getSize());
		        	
		        	if (StringUtils.isBlank(file.getOriginalFilename())
		        			|| !file.getOriginalFilename().endsWith("xlsx")) {
		        		throw new ParameterInvalidException(140128);
		        	}
		        	InputStream inputStream = file.getInputStream();
	        		byte[] data = IOUtils.toByteArray(inputStream);
	        		inputStream.close();
	        		try {
	        			// The false flag makes the service store rows and return them as
	        			// DataFieldRequest objects.
	        			fieldList.addAll(dataManageService.importDataField(data, false));
	        		} catch (DataIntegrityViolationException e) {
	        			logger.error("error", e);
	        			if (e.getMessage().contains("constraint")) {
	        				throw new ConflictException(140027);
	        			}
	        			throw e;
	        		}
		        }
		        builder.append("-").append(file.getOriginalFilename());
		    }
		}
		LogUtils.addEventLog("import fields from templates", "数据管理", "导入", builder.toString());
		if (fieldList.isEmpty()) {
			throw new ParameterInvalidException(140122);
		}
		CommonListResponse resp = new CommonListResponse();
		resp.setTotal(fieldList.size());
		// The response previews at most 10 rows, while total carries the full count.
		resp.setData(fieldList.size() > 10 ? fieldList.subList(0, 10) : fieldList);
		LogUtils.addSuccessLog();
		return resp;
	}
	
	
	
	/**
	 * The fieldId parameter is a comma-separated list of ids, handled like kvid in the
	 * value-mapping export, and a blank value passes null ids. Empty output falls back to the
	 * "field" template. Otherwise the bytes are sent with an ".xlsx" name.
	 */
	@RequestMapping(value = "/fields/export", method = RequestMethod.GET)
	public void exportDataField(String fieldId, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.info("fieldId: {}", fieldId);
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("字段").append("-").append("导出");
		LogUtils.addEventLog("export fields", "数据管理", "导出",
				builder.toString());
		List<String> ids = null;
		if (StringUtils.isNotBlank(fieldId)) {
			ids = Arrays.stream(fieldId.split(",")).collect(Collectors.toList());
		}
		byte[] bytes = dataManageService.exportDataField(ids);
		
		if (bytes == null || bytes.length == 0) {
			parsePluginController.downloadTemplate("field", request, response);
			return;
		}
		LogUtils.addSuccessLog();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		String filename = "数据管理_字段_" + LocalDateTime.now().format(formatter);
		// The encoded name gets ".xlsx" appended after encoding, and the content type is set to
		// the Excel MIME type on the next line.
		response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(filename, "UTF-8") + ".xlsx");
		response.setContentType("application/vnd.ms-excel");
		response.getOutputStream().write(bytes);
		response.flushBuffer();
	}
	
	/**
	 * 获取字段类型
	 */
	@RequestMapping(value = "/fields/type", 
			method = RequestMethod.GET)
	public CommonListResponse getFieldType(
			@RequestParam(defaultValue="FIELD") String type) throws Exception {
		// The type parameter defaults to "FIELD" and is passed unchanged to the service lookup.
		List<Map<String,String>> list = dataManageService.getFieldTypes(type);
		CommonListResponse resp = new CommonListResponse();
		// A null or empty result is replaced by a new empty list, so the response serializes data
		// as [] rather than null.
		if (list == null || list.size() == 0) {
			resp.setTotal(0);
			resp.setData(new ArrayList<>());
			return resp;
		}
		resp.setTotal(list.size());
		resp.setData(list);
		return resp;
	}
	
	/**
	 * 更新字段类型
	 */
	@RequestMapping(value = "/fieldType/update", method = RequestMethod.POST, produces=MediaType.APPLICATION_JSON_VALUE)
	public Map<String,String> updateFieldType(
			@RequestBody List<String> addTimes) throws Exception {
		// The whole request body is serialized with fastjson into the log line.
		logger.info("updateFieldType start param:"+JSON.toJSONString(addTimes));
		
		Map<String,String> resultMap = new HashMap<>();
		
		try {
			// The map holds "success" only after the service returns. Any exception is logged and
			// then propagated.
			dataManageService.updateFieldType(addTimes);
			resultMap.put("result", "success");
		} catch(Exception e) {
			logger.error("service_config.yaml 时间模板更新失败.",e);
			resultMap.put("result", "failed");
			throw e;
		}
		
		return resultMap;
	}
	
	/**
	 * The mapping gives no method, so Spring routes every HTTP method here. The body must be JSON
	 * such as {"kvid":["1","2"]}.
	 */
	@RequestMapping(value = "/mappings/del", consumes = MediaType.APPLICATION_JSON_VALUE)
	public Object deleteValueMappings(@RequestBody String data) throws Exception {
		logger.info("data: {}", data);
		List<String> ids = null;
		try {
			// A body that does not parse, or has no $.kvid path, turns into parameter error 140003
			// before anything is logged.
			ids = JsonPath.read(data, "$.kvid");
		} catch (Exception e) {
			throw new ParameterInvalidException(140003);
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("值映射表").append("-").append("删除");
		LogUtils.addEventLog("delete value mappings", "数据管理", "删除",
				builder.toString());
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("code", 0);
		// The service reports how many mappings it removed, and that count is returned to the
		// caller.
		int deleted = dataManageService.deleteDataValueMapping(ids);
		// The refresh is skipped when nothing was deleted, for example when every id was unknown.
		if (deleted > 0) {
			// 发送字段基础数据更新命令
			kafkaService.sendInnerCmd(InnerCmd.DICT_REFRESH);
		}
		// With two rows removed, the response is {"code":0,"deleted":2}.
		node.put("deleted", deleted);
		LogUtils.addSuccessLog();
		logger.info("delete value mappings success, result: {}", node.toString());
		return node;
	}
	
	@RequestMapping(value = "/mappings/quicksearch", method = RequestMethod.GET)
	public CommonListResponse quickSearchValueMappings(
			@RequestParam(required = false) String kvname) throws BaseException {
		logger.info("kvname: {}", kvname);
		// The kvname parameter is optional, and a null value is passed unchanged to the service.
		List<DataValueMapping> list = dataManageService.quickSearchValueMapping(kvname);
		CommonListResponse resp = new CommonListResponse();
		// An empty result is returned with total 0 and an empty list, not null.
		if (list == null || list.size() == 0) {
			resp.setTotal(0);
			resp.setData(new ArrayList<DataValueMapping>());
			return resp;
		}
		resp.setTotal(list.size());
		resp.setData(list);
		logger.info("quick search success, list size: {}", list.size());
		return resp;
	}
	
	@RequestMapping(value = "/mappings/searchDeatails", method = RequestMethod.GET)
	public CommonListResponse quickSearch(
			@RequestParam(required = true) String kvId, 
			@RequestParam(required = false) String kvname) throws BaseException {
		return null;
	}
	
	
	/**
	 * The API uses 1-based pages, and the service gets a 0-based index: page=3, pageSize=10
	 * reaches the service as 2 and 10. Sorting uses orderColumn and an order that defaults to
	 * "ASC".
	 */
	@RequestMapping(value = "/mappings", method = RequestMethod.GET)
	public CommonListResponse findValueMappings(
			@RequestParam(required = false) String kvname, 
			@RequestParam(required = false) String orderColumn,
			@RequestParam(required = false, defaultValue = "ASC") String order,
			@RequestParam(required = false, defaultValue = "1") String page,
			@RequestParam(required = false, defaultValue = "10") String pageSize) throws Exception {
		logger.info("kvname:{}, orderColumn: {}, order: {}, page: {}, pageSize: {}", kvname, orderColumn,
				order, page, pageSize);
		
		// isDigits rejects "-1", "1.5" and "x" with 140001. "0" passes and reaches the service as
		// -1, and a digit string beyond int range passes but makes Integer.parseInt throw
		// NumberFormatException.
		if (StringUtils.isNotBlank(page) && !NumberUtils.isDigits(page)) {
            throw new ParameterInvalidException(140001);
        }
        if (StringUtils.isNotBlank(pageSize) && !NumberUtils.isDigits(pageSize)) {
            throw new ParameterInvalidException(140001);
        }
		
		CommonListResponse resp = new CommonListResponse();
		Page<KVMapRequest> kvPage = dataManageService.findDataValueMappings(kvname,
				orderColumn, order, Integer.parseInt(page) - 1, Integer.parseInt(pageSize));
		// A null page or a page with zero total elements gives an empty list with total 0.
		if (kvPage == null || kvPage.getTotalElements() == 0) {
			resp.setTotal(0);
			resp.setData(new ArrayList<KVMapRequest>());
			return resp;
		}
		// The total is the element count across all pages, while data is only the current page.
		resp.setTotal(kvPage.getTotalElements());
		resp.setData(kvPage.getContent());
		logger.info("search success, list size: {}", kvPage.getTotalElements());
		return resp;
	}
	
	
	/**
	 * The target is the kvid in the path. The event is logged before validation, so invalid bodies
	 * are still recorded as attempts.
	 */
	@RequestMapping(value = "/mappings/{kvid}", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE)
	public KVMapRequest updateValueMappings(@PathVariable String kvid, @Valid @RequestBody KVMapRequest kvmap,
			BindingResult bindingResult) throws Exception {
		logger.info("kvid: {}, kvmap: {}", kvid, kvmap);
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("值映射表").append("-").append("修改").append("-").append(kvid);
		LogUtils.addEventLog("modify value mappings", "数据管理", "修改",
				builder.toString());
		// BindingResult in the signature stops Spring from throwing on validation errors, so they
		// are raised here. This happens outside the try, so no failed log is written for them.
		if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
		try {
			// The refresh on the next lines is sent only if this update returns normally.
			kvmap = dataManageService.updateDataValueMapping(kvid, kvmap);
			logger.info("kvmap: {}", kvmap);
			// 发送字段基础数据更新命令
			this.kafkaService.sendInnerCmd(InnerCmd.DICT_REFRESH);
			LogUtils.addSuccessLog();
			return kvmap;
		} catch (DataIntegrityViolationException e) {
			logger.error("error", e);
			LogUtils.addFailedLog(Utils.getException(e));
			throw new ConflictException(140024);
		} catch (Exception e) {
        	LogUtils.addFailedLog(Utils.getException(e));
        	// BaseExceptions are expected business errors and are rethrown without a stack trace,
        	// while others are logged in full first.
        	if (!(e instanceof BaseException)) {
				logger.error("error", e);
			}
			throw e;
        }
	}
	
	/**
	 * Creates a value mapping. kvname is read for the audit text before validation, so a missing
	 * name appends the text "null".
	 */
	@RequestMapping(value = "/mappings", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	public KVMapRequest createValueMappings(@Valid @RequestBody KVMapRequest kvmap, BindingResult bindingResult) throws Exception {
		logger.info("kvmap: {}", kvmap);
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("值映射表").append("-").append("新增").append("-").append(kvmap.getKvname());
		LogUtils.addEventLog("create value mappings", "数据管理", "新增",
				builder.toString());
		if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
		try {
			// The service result replaces the request object, and that result is returned.
			kvmap = dataManageService.createDataValueMapping(kvmap);
			logger.info("kvmap: {}", kvmap);
			// 发送字段基础数据更新命令
			this.kafkaService.sendInnerCmd(InnerCmd.DICT_REFRESH);
			LogUtils.addSuccessLog();
			return kvmap;
		} catch (DataIntegrityViolationException e) {
			logger.error("error", e);
			LogUtils.addFailedLog(Utils.getException(e));
			throw new ConflictException(140024);
		} catch (Exception e) { 
			LogUtils.addFailedLog(Utils.getException(e));
			if (!(e instanceof BaseException)) {
				logger.error("error", e);
			}
        	throw e;
		}
	}
	
	/**
	 * Pages the detail rows of one mapping in memory. The service returns the full list filtered
	 * by type and name, and this method slices out the requested page.
	 */
	@RequestMapping(value = "/getById", method = RequestMethod.GET)
	public CommonListResponse findValueMappingsById(
			@RequestParam(required = true) String kvid, 
			@RequestParam(required = false) String type,
			@RequestParam(required = false) String name,
			@RequestParam(required = false) String orderColumn,
			@RequestParam(required = false, defaultValue = "ASC") String order,
			@RequestParam(required = false, defaultValue = "1") String page,
			@RequestParam(required = false, defaultValue = "10") String pageSize) throws Exception {
		CommonListResponse resp = new CommonListResponse();
		try {
			if (StringUtils.isNotBlank(page) && !NumberUtils.isDigits(page)) {
				throw new ParameterInvalidException(140001);
			}
			if (StringUtils.isNotBlank(pageSize) && !NumberUtils.isDigits(pageSize)) {
				throw new ParameterInvalidException(140001);
			}
			// Parameters are validated before the lookup, so bad paging fails with 140001 without
			// touching the service.
			List<KVMapDetail> list = dataManageService.findDataValueMappingsById(kvid,type,name);
			if (list == null || list.size() == 0) {
				resp.setTotal(0);
				resp.setData(new ArrayList<KVMapDetail>());
				return resp;
			}
			int pageNum = Integer.parseInt(page);
			int pageSizeNum = Integer.parseInt(pageSize);
			// The end index is capped at the list size. With 25 rows, page 3 and pageSize 10 give
			// end 25, and rows 20 to 24 are returned with total 25.
			int end = pageNum*pageSizeNum>list.size() ? list.size() : pageNum*pageSizeNum;
			// When the page is 0 or starts past the end, for example page 4 of 25 rows, neither
			// total nor data is set.
			if (pageNum > 0 && (pageNum - 1)*pageSizeNum <= end) {
				// With pageSize 0, both bounds are 0, so data is empty while total still reports
				// the list size.
				List<KVMapDetail> data = list.subList((pageNum - 1)*pageSizeNum, end);
				resp.setTotal(list.size());
				resp.setData(data);
			}
			logger.info("search success, list size: {}", resp.getTotal());
			return resp;
		} catch (Exception ex) {
			logger.error("getById error",ex);
			throw ex;
		}
	}
	
	/**
	 * 基础数据查询数据详情
	 */
	@RequestMapping(value = "/getDetailInfo", method = RequestMethod.GET)
	public CommonListResponse findKvDetailValues(
			@RequestParam(required = true) String kvid, String kvInfos) throws Exception {
		CommonListResponse resp = new CommonListResponse();
		List<ValueMappingDetail> kvDetailList = dataManageService.findDataByKvIdAndKinfos(kvid,kvInfos);
		// Only a null result is replaced. An empty list passes through with total 0.
		if (kvDetailList == null) {
			resp.setTotal(0);
			resp.setData(new ArrayList<ValueMappingDetail>());
		} else {
			resp.setTotal(kvDetailList.size());
			resp.setData(kvDetailList);
		}
		logger.info("search success, list size: {}", resp.getTotal());
		return resp;
	}
	
	
	/**
	 * 更新值映射定义
	 */
	@RequestMapping(value = "/updateKvDef/{kvid}", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE)
	public KVMapRequest updateKvDef(@PathVariable String kvid, @Valid @RequestBody KVMapRequest kvmap, BindingResult bindingResult) throws Exception {
		KVMapRequest result = null;
		kvmap.setKvid(kvid);
		logger.info("kvmap: {}", kvmap);
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("值映射表").append("-").append("修改").append("-").append(kvmap.getKvid());
		LogUtils.addEventLog("modify value mappings", "数据管理", "修改",
				builder.toString());
		if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
		try {
			// The method returns the service result, while the log line below prints the request
			// object.
			result = dataManageService.updateKvDef(kvmap);
			logger.info("kvmap: {}", kvmap);
			// 发送字段基础数据更新命令
			this.kafkaService.sendInnerCmd(InnerCmd.DICT_REFRESH);
			LogUtils.addSuccessLog();
			return result;
		} catch (DataIntegrityViolationException e) {
			logger.error("error", e);
			LogUtils.addFailedLog(Utils.getException(e));
			throw new ConflictException(140024);
		} catch (Exception e) {
        	LogUtils.addFailedLog(Utils.getException(e));
        	if (!(e instanceof BaseException)) {
				logger.error("error", e);
			}
			throw e;
        }
	}
	
	/**
	 * Unlike the mapping delete, this one accepts POST only and reads ids from $.fieldId, as in
	 * {"fieldId":["7"]}.
	 */
	@RequestMapping(value = "/fields/del", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	public Object deleteDataField(@RequestBody String data) throws Exception {
		logger.info("data: {}", data);
		List<String> ids = null;
		try {
			ids = JsonPath.read(data, "$.fieldId");
		} catch (Exception e) {
			throw new ParameterInvalidException(140003);
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("字段").append("-").append("删除");
		LogUtils.addEventLog("delete fields", "数据管理", "删除",
				builder.toString());
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("code", 0);
		// The deleted count goes straight into the response, and no refresh command is sent for
		// fields.
		node.put("deleted", dataManageService.deleteDataField(ids));
		LogUtils.addSuccessLog();
		logger.info("delete fields success, result: {}", node.toString());
		return node;
	}
	
	@RequestMapping(value = "/fields/quicksearch", method = RequestMethod.GET)
	public CommonListResponse quickSearchDataField(
			@RequestParam(required = false) String fieldName, 
			@RequestParam(required = false) String logId,
			@RequestParam(required = false, defaultValue = "DEST") String type) throws BaseException {
		logger.info("fieldName: {}, logId: {}, type: {}", fieldName, logId, type);
		CommonListResponse resp = new CommonListResponse();
		// The service returns a Page, and its content is used directly as the result list.
		Page<DataField> fieldPage = dataManageService.quickSearchDataFields(fieldName, logId, type);
		if (fieldPage == null || fieldPage.getTotalElements() == 0) {
			resp.setTotal(0);
			resp.setData(new ArrayList<DataField>());
			return resp;
		}
		resp.setTotal(fieldPage.getTotalElements());
		resp.setData(fieldPage.getContent());
		logger.info("search success, list size: {}", fieldPage.getTotalElements());
		return resp;
	}
	
	/**
	 * Same paging contract as the value-mapping search: 1-based page in, 0-based index to the
	 * service, and digits only.
	 */
	@RequestMapping(value = "/fields", method = RequestMethod.GET)
	public CommonListResponse findDataField(
			@RequestParam(required = false) String searchKey, 
			@RequestParam(required = false) String orderColumn,
			@RequestParam(required = false, defaultValue = "ASC") String order,
			@RequestParam(required = false, defaultValue = "1") String page,
			@RequestParam(required = false, defaultValue = "10") String pageSize) throws Exception {
		logger.info("searchKey: {}, orderColumn: {}, order: {}, page: {}, pageSize: {}", searchKey, orderColumn,
				order, page, pageSize);
		
		if (StringUtils.isNotBlank(page) && !NumberUtils.isDigits(page)) {
            throw new ParameterInvalidException(140001);
        }
        if (StringUtils.isNotBlank(pageSize) && !NumberUtils.isDigits(pageSize)) {
            throw new ParameterInvalidException(140001);
        }
		CommonListResponse resp = new CommonListResponse();
		Page<DataFieldRequest> fieldPage = dataManageService.findDataFields(searchKey, orderColumn, order,
				Integer.parseInt(page) - 1, Integer.parseInt(pageSize));
		if (fieldPage == null || fieldPage.getTotalElements() == 0) {
			resp.setTotal(0);
			resp.setData(new ArrayList<DataFieldRequest>());
			return resp;
		}
		// The total counts all matching fields, while data holds only the current page.
		resp.setTotal(fieldPage.getTotalElements());
		resp.setData(fieldPage.getContent());
		logger.info("search success, list size: {}", fieldPage.getTotalElements());
		return resp;
	}
	
	/**
	 * Updates one field. Note that the service takes the body first and the path id second.
	 */
	@RequestMapping(value = "/fields/{fieldId}", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE)
	public DataFieldRequest updateDataField(@PathVariable String fieldId, @Valid @RequestBody DataFieldRequest field,
			BindingResult bindingResult) throws Exception {
		logger.info("fieldId: {}, field: {}", fieldId, field);
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("字段").append("-").append("修改").append("-").append(fieldId);
		LogUtils.addEventLog("modify field", "数据管理", "修改",
				builder.toString());
		if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
		try {
			// No refresh command is sent after a field update.
			DataFieldRequest fieldRequest = dataManageService.updateDataField(field, fieldId);
			logger.info("modify success, fieldId: {}", fieldId);
			LogUtils.addSuccessLog();
			return fieldRequest;
		} catch (DataIntegrityViolationException e) {
			logger.error("error", e);
			LogUtils.addFailedLog(Utils.getException(e));
			// Field integrity violations map to 140027, unlike the 140024 used for value mappings.
			throw new ConflictException(140027);
		} catch (Exception e) {
        	LogUtils.addFailedLog(Utils.getException(e));
        	if (!(e instanceof BaseException)) {
				logger.error("error", e);
			}
			throw e;
        }
	}
	
	/**
	 * Creates a data field. fieldName is read for the audit text before validation, so a missing
	 * name appends "null".
	 */
	@RequestMapping(value = "/fields", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	public DataFieldRequest createDataField(@Valid @RequestBody DataFieldRequest field, BindingResult bindingResult) throws Exception {
		logger.info("field: {}", field);
		StringBuilder builder = new StringBuilder();
		builder.append("数据管理").append("字段").append("-").append("新增").append("-").append(field.getFieldName());
		LogUtils.addEventLog("create field", "数据管理", "新增",
				builder.toString());
		if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
		try {
			DataFieldRequest fieldRequest = dataManageService.createDataField(field);
			// The new fieldId is read from the service result, because the request body may not
			// carry one.
			logger.info("create success, fieldId: {}", fieldRequest.getFieldId());
			LogUtils.addSuccessLog();
			return fieldRequest;
		} catch (DataIntegrityViolationException e) {
			logger.error("error", e);
			LogUtils.addFailedLog(Utils.getException(e));
			throw new ConflictException(140027);
		} catch (Exception e) {
        	LogUtils.addFailedLog(Utils.getException(e));
        	if (!(e instanceof BaseException)) {
				logger.error("error", e);
			}
			throw e;
        }
	}
	
	@RequestMapping(value = "/stats", method = RequestMethod.GET)
	public DataFieldStats statsDataField() {
		// Returns the service's count object directly, with no audit logging and no null handling.
		return dataManageService.getDataFieldCount();
	}
	

}
