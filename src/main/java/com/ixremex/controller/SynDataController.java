/*
 * Exposes HTTP endpoints under /basp/api/v1/externaldata/syn/{type} that hand externally supplied
 * records to SynExternalDataService, with the path segment type selecting which data set is
 * touched. The add, update and delete endpoints follow one path: parse the body as a JSON array of
 * objects, treat a null or empty list as a successful no-op, then call the matching service
 * method. Every failure, including malformed JSON, is caught and turned into an error
 * CommonResponse rather than an HTTP error. The refresh endpoint skips parsing and only asks the
 * service to send a refresh command for the type.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ixremex.dataprocess.common.SynDataException;
import com.ixremex.dataprocess.service.intf.SynExternalDataService;
import com.ixremex.response.CommonResponse;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据同步功能接口
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/externaldata/syn/{type}")
public class SynDataController {

	/**
	 * Field-injected; all four endpoints delegate their work to this one service.
	 */
	@Autowired
	private SynExternalDataService synExternalDataService;

	private final static Logger LOGGER = LoggerFactory.getLogger(SynDataController.class);

	/**
	 * 添加数据
	 * 
	 * @param type
	 * @param jsonRequest
	 * @return
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/add")
	@ResponseBody
	public CommonResponse addDataRequest(@PathVariable String type, @RequestBody String jsonRequest) {
		// Only the add endpoint logs the full request body; update and delete log just the type.
		LOGGER.info("执行数据同步增加,type={},data={}", type, jsonRequest);
		try {
			// The body must be a JSON array such as [{"id":1},{"id":2}], giving one map per
			// record; a JSON object or bad syntax throws and lands in the catch block.
			List<Map<String, Object>> data = JSON.parseObject(jsonRequest,
					new TypeReference<List<Map<String, Object>>>() {
					});
			// An empty array or a body that parses to null returns success with a prompt message,
			// so the service is never called with no records.
			if (CollectionUtils.isEmpty(data)) {
				return CommonResponse.buildWithSucces("请输入需要同步的数据");
			}
			synExternalDataService.synAddDataJson(type, data);

		} catch (Exception e) {
			LOGGER.warn("数据增加同步异常,dataType={}", type, e);
			// SynDataException messages are passed through to the caller only here; update and
			// delete always return their fixed text.
			if (e instanceof SynDataException) {
				return CommonResponse.buildWithErrMsg(e.getMessage());
			}
			return CommonResponse.buildWithErrMsg("数据增加同步异常");
		}
		LOGGER.info("完成执行数据同步增加,type={}", type);
		return CommonResponse.buildWithSucces();
	}

	/**
	 * 更新数据
	 * 
	 * @param jsonRequest
	 * @return
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/update")
	@ResponseBody
	public CommonResponse updateDataRequest(@PathVariable String type, @RequestBody String jsonRequest) {
		LOGGER.info("执行数据同步更新,type={}", type);
		try {
			List<Map<String, Object>> data = JSON.parseObject(jsonRequest,
					new TypeReference<List<Map<String, Object>>>() {
					});
			if (CollectionUtils.isEmpty(data)) {
				return CommonResponse.buildWithSucces("请输入需要同步的数据");
			}
			synExternalDataService.synUpdateDataJson(type, data);

		} catch (Exception e) {
			LOGGER.warn("数据更新同步异常,dataType={}", type, e);
			return CommonResponse.buildWithErrMsg("数据更新同步异常");
		}
		LOGGER.info("完成执行数据同步更新,type={}", type);
		return CommonResponse.buildWithSucces();
	}

	/**
	 * 删除数据
	 * 
	 * @param jsonRequest
	 * @return
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/delete")
	@ResponseBody
	public CommonResponse deleteDataRequest(@PathVariable String type, @RequestBody String jsonRequest) {
		LOGGER.info("执行数据同步删除,type={}", type);
		try {
			List<Map<String, Object>> data = JSON.parseObject(jsonRequest,
					new TypeReference<List<Map<String, Object>>>() {
					});
			if (CollectionUtils.isEmpty(data)) {
				return CommonResponse.buildWithSucces("请输入需要同步的数据");
			}
			synExternalDataService.synDeleteDataJson(type, data);

		} catch (Exception e) {
			LOGGER.warn("数据删除同步异常,dataType={}", type, e);
			return CommonResponse.buildWithErrMsg("数据删除同步异常");
		}
		LOGGER.info("完成执行数据同步删除,type={}", type);
		return CommonResponse.buildWithSucces();
	}

	/**
	 * 下发数据更新指令
	 * 
	 * @param type
	 *            需要刷新的数据类型
	 * @return
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/refresh")
	@ResponseBody
	public CommonResponse refreshCommandDataRequest(@PathVariable String type) {
		LOGGER.info("执行参数刷新指令,type={}", type);
		try {
			// GET with no body; any exception from the service becomes a failed response instead
			// of propagating.
			synExternalDataService.sendRefreshCmd(type);
		} catch (Exception e) {
			LOGGER.warn("数据更新同步异常,dataType={}", type, e);
			return CommonResponse.buildWithErrMsg("下发刷新指令失败");
		}
		LOGGER.info("完成执行参数刷新指令,type={}", type);
		return CommonResponse.buildWithSucces();
	}

}
