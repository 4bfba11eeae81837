/*
 * Maintains the third-party references of log types by delete, update and rebuild calls to
 * IDestLogThirdRefService. Each handler returns {"code": 0} when the service call completes;
 * service exceptions propagate to the caller.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.service.intf.IDestLogThirdRefService;
import com.ixremex.dataprocess.service.request.DestLogThirdRefRequest;
import com.jayway.jsonpath.JsonPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/basp/api/v1/logtype/thirdref")
public class LogTypeThirdRefController {
    private static final Logger logger = LoggerFactory.getLogger(LogTypeThirdRefController.class);

    @Autowired
    private IDestLogThirdRefService destLogThirdRefService;

    /**
     * No HTTP method is given, so this and the other mappings here accept any method.
     */
    @RequestMapping(value = "/delete")
    public Map<String, Object> deleteRef(@RequestBody String data) throws BaseException {
        logger.info("data: {}", data);
        List<String> refNames = null;
        try {
            // The raw body is parsed with a JsonPath lookup of the top-level refNames field. A
            // malformed body or a missing field becomes ParameterInvalidException 140003.
            refNames = JsonPath.read(data, "$.refNames");
        } catch (Exception e) {
            throw new ParameterInvalidException(140003);
        }
        // The code does not check the number of names; the whole list is handed to the service in
        // one call.
        destLogThirdRefService.delete(refNames);
        Map<String, Object> resp = new HashMap<>();
        resp.put("code",0);
        logger.info("delete logtype third-reference success, result: {}", resp.toString());
        return resp;
    }

    @RequestMapping(value = "/update")
    public Map<String, Object> updateRef(@Valid @RequestBody  DestLogThirdRefRequest data) throws BaseException {
        logger.info("data: {}", data);
        // The validated request is passed to the service as a single update.
        destLogThirdRefService.update(data);
        Map<String, Object> resp = new HashMap<>();
        resp.put("code",0);
        logger.info("update logtype third-reference success, result: {}", resp.toString());
        return resp;
    }

    @RequestMapping(value = "/rebuild")
    public Map<String, Object> rebuildRef(@Valid @RequestBody List<DestLogThirdRefRequest> data) throws BaseException {
        logger.info("data: {}", data);
        // The full list is handed to the service in one call, so the rebuild covers all entries
        // sent in the body.
        destLogThirdRefService.rebuild(data);
        Map<String, Object> resp = new HashMap<>();
        resp.put("code",0);
        logger.info("rebuild logtype third-reference success, result: {}", resp.toString());
        return resp;
    }
}
