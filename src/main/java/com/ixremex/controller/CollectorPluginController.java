/*
 * Exposes HTTP endpoints that read and replace a collector's plugin configuration through
 * IPluginConfService. The update path loads the stored configuration and compares it field by
 * field with the request to build an audit detail string. It writes that event log, then saves the
 * request, and adds a success log only when the service reports success.
 */
package com.ixremex.controller;

import com.ixremex.collector.model.PluginConf;
import com.ixremex.collector.service.intf.IPluginConfService;
import com.ixremex.collector.service.request.SetPluginConfig;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.LogUtils;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/")
public class CollectorPluginController {

	@Autowired
	private IPluginConfService pluginConfService;
	
	/**
	 * No HTTP method is restricted, so any verb reaches this endpoint; collectorId binds from the
	 * request parameter of the same name and the stored config is returned as-is.
	 */
	@RequestMapping(value="/getPluginConfig")
	public PluginConf getPluginConfig(String collectorId) {
		return pluginConfService.getPluginConf(collectorId);
	}
	
	@RequestMapping(value="/postPluginConfig",method=RequestMethod.POST,produces="application/json")
    public SetPluginConfig postPluginConfig(@Valid @RequestBody SetPluginConfig request)  
    		throws ParameterInvalidException{
		// The stored config must be loaded before the save so that each field can be compared with
		// the value currently stored.
		PluginConf oldConf = pluginConfService.getPluginConf(request.getCollectorId());
		StringBuilder detail = new StringBuilder();
		detail.append("数据接入").append("-").append("采集器管理").append("-").append("修改")
		.append("-").append("基础配置修改");
		// Each of the seven on/off checks appends a plugin label and a start or stop word only
		// when the flag differs; turning FTP on while every other flag stays the same adds only
		// the FTP segment.
		if(request.isFtpOn() != oldConf.isFtpOn()) {
			detail.append("-FTP插件");
			if(request.isFtpOn()) {
				detail.append("启动");
			}else {
				detail.append("停止");
			}
		}
		
		if(request.isNetflowOn() != oldConf.isNetflowOn()) {
			detail.append("-Netflow插件");
			if(request.isNetflowOn()) {
				detail.append("启动");
			}else {
				detail.append("停止");
			}
		}
		
		if(request.isWmiOn() != oldConf.isWmiOn()) {
			detail.append("-WMI插件");
			if(request.isWmiOn()) {
				detail.append("启动");
			}else {
				detail.append("停止");
			}
		}
		
		if(request.isDbOn() != oldConf.isDbOn()) {
			detail.append("-数据库插件");
			if(request.isDbOn()) {
				detail.append("启动");
			}else {
				detail.append("停止");
			}
		}
		
		if(request.isTextOn() != oldConf.isTextOn()) {
			detail.append("-文本插件");
			if(request.isTextOn()) {
				detail.append("启动");
			}else {
				detail.append("停止");
			}
		}
		
		if(request.isSnmpTrapOn() != oldConf.isSnmpTrapOn()) {
			detail.append("-SNMP插件");
			if(request.isSnmpTrapOn()) {
				detail.append("启动");
			}else {
				detail.append("停止");
			}
		}
		
		if(request.isSyslogOn() != oldConf.isSyslogOn()) {
			detail.append("-Syslog插件");
			if(request.isSyslogOn()) {
				detail.append("启动");
			}else {
				detail.append("停止");
			}
		}
		
		// Port changes append only the new value in brackets; if the SNMP v1 port moves to 1162,
		// the segment ends with [1162].
		if(request.getSnmpV1Port() != oldConf.getSnmpV1Port()) {
			detail.append("-Snmp V1 端口号[");
			detail.append(request.getSnmpV1Port());
			detail.append("]");
		}
		
		if(request.getSnmpV2Port() != oldConf.getSnmpV2Port()) {
			detail.append("-Snmp V2 端口号[");
			detail.append(request.getSnmpV2Port());
			detail.append("]");
		}
		
		if(request.getSyslogPort() != oldConf.getSyslogPort()) {
			detail.append("-Syslog 端口号[");
			detail.append(request.getSyslogPort());
			detail.append("]");
		}
		// The event log is written before the save, so it is recorded even when postPluginConf
		// then returns false and the method throws.
		LogUtils.addEventLog("modify plugin config", "数据接入","修改", detail.toString());
		boolean ret = pluginConfService.postPluginConf(request);
		if(!ret) {
			// A false result from the service becomes a ParameterInvalidException with code
			// 110001, and no success log is added.
			throw new ParameterInvalidException(110001,"请求参数不对.");
		}else {
			LogUtils.addSuccessLog();
		}
		return request;
	}
}
