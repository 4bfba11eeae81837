/*
 * Serves the system parameter endpoints: two PUT updates and a GET listing. The two updates differ
 * only in the service method they call, updateParamConf or updateParamConfByParamKey. Each update
 * logs an event containing the whole request as JSON before the service call and a success log
 * after it.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.service.intf.IParamConfService;
import com.ixremex.dataprocess.service.request.ParamConfRequest;
import com.ixremex.dataprocess.service.vo.ParamConfVO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 参数配置相关
 */
@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/paramConf")
public class ParamConfController {
    private static final Logger logger = LoggerFactory.getLogger(ParamConfController.class);

    @Autowired
    private IParamConfService paramConfService;

    /**
     * With rollbackFor = Exception.class, checked exceptions also roll back the transaction, not
     * only unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    @RequestMapping(path = "/modify", method = RequestMethod.PUT)
    public ParamConfVO modifyParamConf(@RequestBody ParamConfRequest paramConfRequest) throws Exception {
        logger.info("enter modifyParamConf, request={}", paramConfRequest);
        StringBuilder detail = new StringBuilder();
        detail.append("参数管理").append("-").append("系统参数").append("-").append("修改").append("-")
                .append(JSON.toJSONString(paramConfRequest));
        // The event detail embeds the full request serialised as JSON.
        LogUtils.addEventLog("modify param conf", "参数管理", "修改", detail.toString());
        ParamConfVO update = paramConfService.updateParamConf(paramConfRequest);
        logger.info("exit modifyParamConf, paramConf={}", update);
        // Reached only when the update returned, so a failed update leaves just the event entry.
        LogUtils.addSuccessLog();
        return update;
    }

    /**
     * Same flow and transaction rule as modifyParamConf, but the service looks the entry up by its
     * parameter key.
     */
    @Transactional(rollbackFor = Exception.class)
    @RequestMapping(path = "/updateByParamKey", method = RequestMethod.PUT)
    public ParamConfVO modifyParamConfByParamKey(@RequestBody ParamConfRequest paramConfRequest) throws Exception {
        logger.info("enter modifyParamConf, request={}", paramConfRequest);
        StringBuilder detail = new StringBuilder();
        detail.append("参数管理").append("-").append("系统参数").append("-").append("修改").append("-")
                .append(JSON.toJSONString(paramConfRequest));
        LogUtils.addEventLog("modify param conf", "参数管理", "修改", detail.toString());
        ParamConfVO update = paramConfService.updateParamConfByParamKey(paramConfRequest);
        logger.info("exit modifyParamConf, paramConf={}", update);
        LogUtils.addSuccessLog();
        return update;
    }

   /**
    * Read-only listing with no transaction or event logging.
    */
   @RequestMapping(path = "/list",method = RequestMethod.GET, produces = "application/json" )
    public List<ParamConfVO> listParamConfInfos() throws BaseException{
        logger.info("enter listParamConfInfos");
        List<ParamConfVO> params = paramConfService.queryList();
        logger.info("exit listParamConfInfos");
        return params;
    }

}
