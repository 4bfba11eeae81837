/*
 * Reads and writes the FTP collection settings of a single collector. Reads fall back to a
 * default-filled object when nothing is stored, so the form always has values to show. Writes log
 * the operation first, then delegate to IFtpConfService and echo the submitted request as JSON.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.FtpConf;
import com.ixremex.collector.service.intf.IFtpConfService;
import com.ixremex.collector.service.request.SetFtpConfig;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.LogUtils;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 1.FTP采集器配置 
 * 提供前台根据采集器id查找ftp配置信息
 * 提供前台修改参数后写入
 */
@RestController
@EnableAutoConfiguration
@RequestMapping(value = "/basp/api/v1/ftp")
public class CollectorFtpController {
	
	@Autowired
	private IFtpConfService ftpConfService;
	
	/**
	 * 技术描述：
	 * 1.返回ftpconf
	 * 2.如果查不到，返回一个填充了collector_id和默认值的配置
	 * @param collectorId
	 * @return
	 */
	@RequestMapping(value = "/getConfig")
	public FtpConf getFtpConfig(String collectorId) {
		FtpConf ftpConf =  ftpConfService.getFtpConf(collectorId);
		// The default object carries the requested collectorId, port 21, empty strings and zero
		// counts. This method only builds and returns it; it is not saved here.
		if(null==ftpConf) {
			ftpConf = new FtpConf();
			ftpConf.setPort(21);
			ftpConf.setCollectorId(collectorId);
			ftpConf.setIp("");
			ftpConf.setDir("");
			ftpConf.setRecursion(false);
			ftpConf.setMatchMode("");
			ftpConf.setCollectMode(0);
			ftpConf.setStoredLogNums(0);
			ftpConf.setTimeout(0);
			ftpConf.setPassword("");
			ftpConf.setUsername("");
		}
		return ftpConf;
	}
	
	/**
	 * 保存前端提交的ftp配置
	 * 并记录操作日志
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(value = "/postConfig", 
            method = RequestMethod.POST,
            produces = { MediaType.APPLICATION_JSON_VALUE }
	)
	public JSONObject postFtpConfig(@Valid @RequestBody SetFtpConfig request) throws Exception {
		StringBuilder detail = new StringBuilder();
		detail.append("数据接入")
			.append("-").append("采集配置").append("-").append("修改").append("-").append("日志转发");
		// The event log is written before saving, so a rejected save still leaves an event entry
		// without the matching success entry.
		LogUtils.addEventLog("modify ftp config", "数据接入", "修改", detail.toString());
		
		boolean flag = ftpConfService.postFtpConf(request);
		// A false result from the service is reported as invalid parameters with code 110001. No
		// success log is written in that case.
		if(!flag)
			throw new ParameterInvalidException(110001,"请求参数不对.");
		LogUtils.addSuccessLog();
		return request.toJson();
	}
	
}
