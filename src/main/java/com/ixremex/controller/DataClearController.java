/*
 * Serves the web and SOC endpoints for data clearing: the clearing strategy, the disk-load
 * dashboard, a filtered and paged list of clearable data, per-log-type minimum retention days, and
 * deletion. Each handler delegates to IDataClearStrategyService or IDataClearService. The strategy
 * and retention writes record an event log with a success or failure outcome through LogUtils.
 * Deletion returns the dashboard read again after the delete.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.BaspWebException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.service.intf.IDataClearService;
import com.ixremex.dataprocess.service.intf.IDataClearStrategyService;
import com.ixremex.dataprocess.service.vo.ClearDataVO;
import com.ixremex.dataprocess.service.vo.DataclearStrategyVO;
import com.ixremex.dataprocess.service.vo.DiskLoadVO;
import com.ixremex.dataprocess.service.vo.PageVo;
import com.ixremex.response.CommonResponse;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basp/api/v1/dataclear")
public class DataClearController {
	@Autowired
	private IDataClearStrategyService dataClearStrategyService;
	@Autowired
	private IDataClearService dataClearService;

	private static final Logger LOGGER = LoggerFactory.getLogger(DataClearController.class);

	// 1.保存当前数据清理策略
	@PostMapping("/strategy")
	public CommonResponse saveDataStrategy(@RequestBody DataclearStrategyVO dataclearStrategyVO) throws BaseException {
		// On failure a failure event log is written and the same exception is rethrown, so the
		// success log below is reached only when the save returns normally.
		try {
			dataClearStrategyService.saveDataClearStrategyForWeb(dataclearStrategyVO);
		} catch (Exception e) {
			LogUtils.addEventLog("数据清理-策略修改", "saveDataStrategy", "web", "失败",
					"更新的信息:" + dataclearStrategyVO.toString(), "web");
			throw e;
		}
		
		LogUtils.addEventLog("数据清理-策略修改", "saveDataStrategy", "web", "成功", 
				"更新的信息:" + dataclearStrategyVO.toString(), "web");
		
		return CommonResponse.buildWithSucces();
	}

	// 2.获取当前的数据清理的策略
	@GetMapping("/strategy")
	public DataclearStrategyVO getDataStrategyView() throws BaseException {
		return dataClearStrategyService.getDataClearStrategyForWeb();
	}

	// 3.获取数据清理的Dashboard
	@GetMapping("/dashboard")
	public DiskLoadVO getDashboardView() throws BaseException {
		return dataClearService.getDataclearDashboardForWeb();
	}

	// 4.获取清理数据list
	@GetMapping("/list")
	public PageVo<ClearDataVO> getClearDataList(@RequestParam(required= false) String likeQuery, @RequestParam(required= false)  String storeType,
			@RequestParam(required= false) String exceedHope, @RequestParam(required= false)  String importance, @RequestParam(required= false)  String partitionType,
			@RequestParam(required= false)  String orderColumn, @RequestParam(required= false)  String order,
			@RequestParam(required= false, defaultValue = "20")  int pageSize, @RequestParam(required= false, defaultValue = "1")  int page) throws BaseException {
		LOGGER.info("query data clean list params:likeQuery={},storeType={},exceedHope={},importance={},partitionType={}",likeQuery,storeType,exceedHope,importance,partitionType);
		PageVo<ClearDataVO> result = new PageVo<>();
		// When all five filters are empty, the default listing is used with only ordering and
		// paging; any non-empty filter switches to the query path. Paging defaults to pageSize 20
		// and page 1.
		if (StringUtils.isEmpty(likeQuery) && StringUtils.isEmpty(storeType) && StringUtils.isEmpty(exceedHope)
				&& StringUtils.isEmpty(importance) && StringUtils.isEmpty(partitionType)) {
			result = dataClearService.getClearDataListForWebDefault(orderColumn, order, pageSize, page);
		} else {
			// exceedHope becomes an int: absent or empty gives -1, a number such as 30 gives 30,
			// and text that does not parse leaves 0.
			int exceedHopeInt = 0;
			if (StringUtils.isEmpty(exceedHope)) {
				exceedHopeInt = -1;
			} else {
				try {
					exceedHopeInt = Integer.parseInt(exceedHope);
				} catch (Exception e) {
				}
			}
			// An empty storeType is passed on as null, while likeQuery, importance and
			// partitionType are passed on unchanged even when empty.
			if (StringUtils.isEmpty(storeType)) {
				storeType = null;
			}
			result = dataClearService.getClearDataListForWebQuery(likeQuery, storeType, exceedHopeInt, importance,
					partitionType, orderColumn, order, pageSize, page);
		}
		return result;

	}
	
	//update min save days
	@PutMapping("/update_min_save_days")
	public CommonResponse updateMinSaveDays(@RequestParam(required= false) String logTypeName, @RequestParam(required= false) String storeType, @RequestParam int minSaveDays
			)throws BaseException, BaspWebException{
		LOGGER.info("update min save days logTypeName={},storeType={},minSaveDays={}",logTypeName,storeType,minSaveDays);
		// Zero or negative days are rejected before the service is called, so minSaveDays=0 throws
		// without writing any event log.
		if(minSaveDays <= 0)
			throw new BaspWebException("最小保留天数必须大于0");
		
		// Unlike saveDataStrategy, a service failure is not rethrown: it is logged with its stack
		// trace and returned as an error response.
		try {
			dataClearService.updateMinSaveDays(logTypeName, storeType, minSaveDays);
		} catch (Exception e) {
			LogUtils.addEventLog("数据清理-最小保留天数修改", "updateMinSaveDays", "web", "失败", 
					"更新的信息:logTypeName=" + logTypeName + ",storeType=" + storeType +",minSaveDays=" + minSaveDays, 
					"web");
			
			LOGGER.warn("Failed to update min save days:logTypeName=" + logTypeName + ",storeType=" + storeType +",minSaveDays=" + minSaveDays,e);
			return CommonResponse.buildWithErrMsg("更新最小保留天数失败");
		}
		
		LogUtils.addEventLog("数据清理-最小保留天数修改", "updateMinSaveDays", "web", "成功", 
				"更新的信息:logTypeName=" + logTypeName + ",storeType=" + storeType +",minSaveDays=" + minSaveDays, 
				"web");
		
		return CommonResponse.buildWithSucces();
	}
	
	// 6.Delete Clear Data
	@PostMapping("/delete")
	public DiskLoadVO deleteData(@RequestBody ArrayList<ClearDataVO> deleteList) throws BaseException {
		// The dashboard is read only after the delete call returns, so its figures follow the
		// removals; if the delete throws, no dashboard is returned.
		dataClearService.deleteClearDataVoForWeb(deleteList);
		return dataClearService.getDataclearDashboardForWeb();
	}

	// 7.Data Clear Information For Soc
	@GetMapping("/soc/diskused")
	public Map<String, Object> getDiskUsagedForSoc() throws BaseException {
		// The service's map is returned unchanged for the SOC consumer.
		return dataClearService.getDataClearInfoForSoc();
	}

}
