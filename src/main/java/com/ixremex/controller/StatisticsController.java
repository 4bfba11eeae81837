/*
 * Serves GET /basp/api/v1/statistics/rulecounts by returning the RuleCount aggregate from
 * IStatisticsService unchanged, with logging on entry and exit.
 */
package com.ixremex.controller;

import com.ixremex.dataprocess.service.intf.IStatisticsService;
import com.ixremex.dataprocess.service.vo.RuleCount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Statistics Controller
 *
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/statistics")
public class StatisticsController {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsController.class);
	
	@Autowired
	private IStatisticsService statisticsService;
	
	@RequestMapping(path = "/rulecounts", method = RequestMethod.GET)
	public RuleCount getRuleCounts(){
		// These entry and exit lines are logged at debug rather than info, so they appear only
		// when debug logging is enabled for this class.
		logger.debug("enter getRuleCounts");
		RuleCount counts = statisticsService.getRuleCounts();
		logger.debug("exit getRuleCounts, result={}", counts);
		return counts;
	}
}
