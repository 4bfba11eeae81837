/*
 * Starts a connectivity test for a collector and lets clients poll its result by id. A test run
 * creates a random UUID and registers it with IConnexityTestService. It then passes that id, with
 * the request's collector id, type and params, to the service. The response holds the collector id
 * and test id so the caller can query later.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.service.intf.IConnexityTestService;
import com.ixremex.collector.service.request.ConnexityTestRequest;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.LogUtils;

import java.util.UUID;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basp/api/v1/connexity")
public class ConnexityTestController {

	@Autowired
	private IConnexityTestService connexityTestService;
	
	@RequestMapping(value="/test",method=RequestMethod.POST,produces="application/json")
    public JSONObject connexityTestRequest(@Valid @RequestBody ConnexityTestRequest connexityTestRequest)  
    		throws Exception{
		StringBuilder detail = new StringBuilder();
		detail.append("数据接入").append("-").append("采集配置").append("-").append("连通性测试")
		.append("-").append("日志转发");

		LogUtils.addEventLog("test ftp config", "数据接入","连通性测试", detail.toString());
		// The id is registered with NewConnexityTestId before ConnexityTest is called, so the
		// service already knows the id when the test starts.
		String connexityTestId = UUID.randomUUID().toString();
		connexityTestService.NewConnexityTestId(connexityTestId);
		JSONObject response = new JSONObject();
		response.put("collecotrId", connexityTestRequest.getCollectorId());
		response.put("connexityTestID", connexityTestId);
		connexityTestService.ConnexityTest(connexityTestId, 
				connexityTestRequest.getCollectorId(), connexityTestRequest.getType(), connexityTestRequest.getParams());
		return response;
	}
	
	/**
	 * Looks up a test started by /test using the connexityTestID it returned; no HTTP method is
	 * restricted here.
	 */
	@RequestMapping(value="/query")
	public JSONObject connexityTestQuery(String id)  
    		throws ParameterInvalidException {
		return connexityTestService.ConnexityTestQuery(id);
			
	}
}
