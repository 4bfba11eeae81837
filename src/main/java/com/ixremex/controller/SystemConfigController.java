/*
 * Offers two GET endpoints under /basp/api/v1/system/config: initplugin runs NoahInit.initPlugins
 * for callers whose remote address is on a fixed list, and clearcollector only logs the request
 * and returns true.
 */
package com.ixremex.controller;

import com.ixremex.NoahInit;
import com.ixremex.collector.service.intf.ICollectorService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class SystemConfigController {

	private static final Logger logger = LoggerFactory.getLogger(TextLogController.class);

	@Autowired
	private ICollectorService collectorService;
	
	@RequestMapping(path = "/system/config/initplugin", method = RequestMethod.GET)
	public boolean initPlugin(HttpServletRequest request) throws Exception {
		logger.info("enter initplugin, request={}", request);
		// getRemoteAddr is the direct peer, so behind a proxy it is the proxy's address; any other
		// caller gets false and nothing is initialised.
		String ip = request.getRemoteAddr();
		if (!ip.equals("127.0.0.1") && !ip.equals("10.95.37.110")) {
			return false;
		}

		// A new NoahInit is built on every call and its boolean result is returned as-is.
		NoahInit noahInit = new NoahInit();
		return noahInit.initPlugins();
	}

	@RequestMapping(path = "/system/config/clearcollector", method = RequestMethod.GET)
	public boolean clearCollector(HttpServletRequest request) throws Exception {
		logger.info("clear collector from db, request={}", request);
		return true;
	}
}
