/*
 * Serves GET /basp/api/v1/labels by returning every rule item from IRuleItemService in one unpaged
 * CommonListResponse.
 */
package com.ixremex.controller;

import com.ixremex.dataprocess.model.RuleItem;
import com.ixremex.dataprocess.service.intf.IRuleItemService;
import com.ixremex.response.CommonListResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据处理技术Controller
 *
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/labels")
public class RuleItemController {

	private static final Logger logger = LoggerFactory.getLogger(RuleItemController.class);
	@Autowired
	private IRuleItemService ruleItemService;
	
	/**
	 * There is no paging or filtering: total is the size of the full list, so three rule items
	 * give total=3 with all three rows in data.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public CommonListResponse listLabels() {
		logger.info("enter listLabels.");
		CommonListResponse resp = new CommonListResponse();
		List<RuleItem> ruleItems = ruleItemService.listRuleItems();
		resp.setTotal(ruleItems.size());
		resp.setData(ruleItems);
		logger.info("exit listLabels, total={}", resp.getTotal());
		return resp;
	}
	
}
