/*
 * Exposes two endpoints under /sdc that read SafeLogCol records one page at a time, sorted
 * ascending by id. One returns only the rows as a List; the other returns the Spring Data Page
 * with its totals.
 */
package com.ixremex.controller;

import com.ixremex.dataprocess.model.SafeLogCol;
import com.ixremex.dataprocess.service.intf.ISafeLogColService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SafeLogCol Controller
 *
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/sdc")
public class SafeLogColController{

	private static final Logger logger = LoggerFactory.getLogger(SafeLogColController.class);
	@Autowired
	private ISafeLogColService safelogColService;
	
	/**
	 * page and size bind from query parameters of the same names. PageRequest numbers pages from
	 * 0, so page=0, size=20 reads the first 20 rows by id.
	 */
	@RequestMapping("/safelog-cols")
	public List<SafeLogCol> getSafeLogCols(int page, int size){
		Pageable pageable = new PageRequest(page, size, Sort.Direction.ASC, new String[] {"id"});
		return safelogColService.findAll(pageable);
	}
	
	@RequestMapping("/safelog-cols1")
	public Page<SafeLogCol> getSafeLogCols1(int page, int size){
		Pageable pageable = new PageRequest(page, size, Sort.Direction.ASC, new String[] {"id"});
		return safelogColService.findPage(pageable);
	}
}
