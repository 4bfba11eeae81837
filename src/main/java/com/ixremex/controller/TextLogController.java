/*
 * Serves the REST endpoints for text-log collection settings under /basp/api/v1: create and modify
 * a record, push uploaded files to a collector host over FTP, and three paged listings. Create and
 * modify write an audit event before validating the body. Modify then sends a RULE_REFRESH inner
 * command through the Kafka service. The upload path goes from the TextLog record to its
 * Collector's IP and the log's path, and it rejects bad or clashing names before it stores any
 * file. For the listings, the public endpoint checks the sort settings and a getLog-style helper
 * either sorts the whole filtered list in memory and slices out one page, or hands paging to the
 * service through a Pageable.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.common.CommonUtils;
import com.ixremex.collector.model.Collector;
import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.service.comparator.TextComparator;
import com.ixremex.collector.service.intf.ICollectorService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.request.CreateTextRequest;
import com.ixremex.collector.service.request.ModifyTextRequest;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.response.CommonCreateResponse;
import com.ixremex.response.CommonListResponse;
import com.ixremex.util.EncryptUtil;
import com.ixremex.util.FTPClientUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** 文本日志采集模块
 *
 */

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class TextLogController {

    private static final Logger logger = LoggerFactory.getLogger(TextLogController.class);
    
    @Autowired
    private ITextLogService textLogService;
    
    @Autowired
    private ICollectorService collectorService;
    
    @Autowired
    private IKafkaService kafkaService;

    /**
     * FTP login name and password used for every collector host.
     */
    @Value("${config.common.ftp_username}")
    private String ftpUserName;

    @Value("${config.common.ftp_password}")
    private String ftpPassword;
    /**
     * When this is 0, ftpPassword is used as configured; any other value makes the upload decrypt
     * it with EncryptUtil before connecting.
     */
    @Value("${config.encrypt}")
    private int encrypt;

    @RequestMapping(path = "/textlogs", method = RequestMethod.POST)
    public CommonCreateResponse addTextLog(@Valid @RequestBody CreateTextRequest request, BindingResult bindingResult) throws Exception {

        logger.info("enter addTextLog, request={}", request);
        //字符串拼接
        StringBuilder detail = new StringBuilder();
        detail.append("数据接入").append("-").append("采集配置").append("-").append("新增")
                .append("-").append("文本格式日志").append(request.getIp());
        // The audit event is written before validation, so a request later rejected for a bad body
        // still leaves an event; addSuccessLog runs only after the service returns.
        LogUtils.addEventLog("add textlog", "数据接入", "新增", detail.toString());

        //校验传入参数
        if(bindingResult.hasErrors()) {
            // Validation errors are rethrown as MethodArgumentNotValidException so Spring's
            // handling of invalid request bodies applies; the method-parameter argument is null.
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        // The service returns the new record's id, which is wrapped in CommonCreateResponse.
        String id = textLogService.addTextLog(request);
        LogUtils.addSuccessLog();
        logger.info("exit addTextLog, id={}", id);
        return new CommonCreateResponse(id);
    }

    @RequestMapping(path = "/textlogs/{id}", method = RequestMethod.PUT)
    public TextLog modifyTextLog(@PathVariable String id, @Valid @RequestBody ModifyTextRequest request, BindingResult bindingResult) throws Exception {

        // The id from the path overwrites any id in the body, so the path decides which record is
        // modified.
        request.setId(id);
        logger.info("enter modifyTextLog, request={}", request);
        //字符串拼接
        StringBuilder detail = new StringBuilder();
        detail.append("数据接入").append("-").append("采集配置").append("-").append("修改")
                .append("-").append("文本格式日志").append(id);
        LogUtils.addEventLog("modify textlog", "数据接入", "修改", detail.toString());
        //校验传入参数
        if(bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        TextLog log = textLogService.modifyTextLog(request);
        // Reached only if modifyTextLog did not throw, so the refresh command follows a completed
        // change.
        kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
        LogUtils.addSuccessLog();

        logger.info("exit modifyTextLog, log={}", log);
        return log;
    }

    /**
     * 接收上传文件
     * step=1 表示上传，并将文件放到对应服务器的ftp目录对等位置
     *
     * @param id id是textlogId
     */
    @RequestMapping(path = "/textupload", method = RequestMethod.POST)
    public JSONObject uploadCollectDataFile(@RequestParam String id, @RequestParam int step,
            @RequestParam(required = false, value = "file") MultipartFile[] multipartFiles) {
        // Start time for the elapsed-time figure logged after a transfer.
        long start = System.currentTimeMillis();
        logger.info("Receive upload data file length={} id={} step={}", multipartFiles == null ? 0 : multipartFiles.length, id, step);
        // A missing or empty file part returns errorNum 1 before any lookup or FTP work.
        if (multipartFiles == null || multipartFiles.length == 0) {
            return result(1,"没有上传的文件");
        }
        //根据id查找到对应的textLog记录
        TextLog textLog = textLogService.findById(id);
        if (null == textLog) {
            logger.warn("can not find textLog record id={}", id);
            return result(1, "没有查找到对应id=" + id + "的TextLog配置信息");
        }
        FTPClient ftp = null;
        try {
            //创建ftp连接
            if (step == 1) {
                String collectorId = textLog.getCollectorId();
                Collector collector = collectorService.findOne(collectorId);
                if (null == collector) {
                    logger.warn("can not find collector id={}", id);
                    return result(1, "没有查找到对应collectorId=" + collectorId + "的采集器信息");
                }
                String collectorIp = collector.getIp();
                String ftpDir = textLog.getPath();
                // A charset value of 0 selects UTF-8 and any other value selects GB2312; the
                // result is passed to createFtpClient.
                String charSet = textLog.getCharset() == 0 ? "UTF-8" : "GB2312";
                String pwd = encrypt == 0 ? ftpPassword : EncryptUtil.decrypt(ftpPassword);
                // Connects to the collector's IP on port 21 with the log's path as the directory;
                // a null client ends the request with an error.
                ftp = FTPClientUtils.
                        createFtpClient(collectorIp, 21, ftpUserName, pwd, charSet, 30000, ftpDir);
                if (null == ftp) {
                    return result(1, "创建FTP请求失败");
                }
                // Every name is checked before anything is sent, so a single bad name rejects the
                // whole batch. Names are checked after baseName strips directories: "logs/"
                // becomes empty and is refused, as are "." and "..".
                for (MultipartFile multipartFile : multipartFiles) {
                    String fileName = baseName(multipartFile.getOriginalFilename());
                    if (null == fileName || fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                        return result(1, "文件名不合法");
                    }
                }
                // Any clash with a file already in the directory aborts the upload before any file
                // is stored.
                String repeatResult = checkRepeatFile(ftp, ftpDir, multipartFiles);
                if (null != repeatResult) {
                    return result(1, repeatResult);
                }
                //文件传输
                for (MultipartFile multipartFile : multipartFiles) {
                    // try-with-resources closes each upload stream even when storeFile returns
                    // false or throws. Files are stored one at a time, so a failure returns at
                    // once and leaves the earlier files on the server.
                    try (InputStream fis = multipartFile.getInputStream()) {
                        if (!ftp.storeFile(baseName(multipartFile.getOriginalFilename()), fis)) {
                            return result(1, "文件处理失败");
                        }
                    }
                }
                long end = System.currentTimeMillis();
                logger.info("Text log import file success,step={},coustime={}ms", step, end-start);
            }
        } catch (IOException e) {
            logger.error("File transfer failed,error={}", e);
            return result(1,"文件处理失败");
        } catch (BaseException e) {
            logger.error("File transfer failed,error={}", e);
            return result(1, e.getMsg());
        } finally {
            if (null != ftp){
                try {
                    ftp.logout();
                } catch (IOException e) {
                    logger.error("Ftp logout failed,error={}", e);
                }
                try {
                    ftp.disconnect();
                } catch (IOException e) {
                    logger.error("Ftp disconnect failed,error={}", e);
                }
            }
        }
        // Success has errorNum 0 and no errors key.
        return result(0,null);
    }

    // 返回与ftp目录中已有文件重名的上传文件列表信息，无重名时返回null
    private String checkRepeatFile(FTPClient ftp, String dir, MultipartFile[] files) throws IOException {
        FTPFile[] dstFiles = ftp.listFiles(dir);
        List<String> repeatFiles = new ArrayList<>();
        for (FTPFile existFile : dstFiles) {
            String existName = existFile.getName();
            System.out.println(existName);
            for (MultipartFile file : files) {
                String name = baseName(file.getOriginalFilename());
                if (existName.equals(name)) {
                    repeatFiles.add(name);
                }
            }
        }
        if(!CollectionUtils.isEmpty(repeatFiles)) {
            StringBuffer stringBuffer = new StringBuffer();
            for(String str : repeatFiles) {
                stringBuffer.append(str).append(",");
            }
            int len = stringBuffer.length();
            // substring drops the trailing comma added after the last name.
            return "文件名重复:" + stringBuffer.toString().substring(0, len - 1);
        }
        return null;
    }

    // 去掉上传文件名中的目录部分，只保留文件名
    private static String baseName(String originalFilename) {
        if (null == originalFilename) {
            return null;
        }
        int idx = Math.max(originalFilename.lastIndexOf('/'), originalFilename.lastIndexOf('\\'));
        return originalFilename.substring(idx + 1);
    }

    /**
     * Builds the reply used by every upload outcome: total, conflictNum and success are always 0.
     * The errors list is added only when errorMsg is non-null, so a success reply has no errors
     * key.
     */
    public  JSONObject result(int errorNum, String errorMsg) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("total", 0);
        resultMap.put("conflictNum", 0);
        resultMap.put("errorNum", errorNum);
        resultMap.put("success", 0);
        List<String> errorList = new ArrayList<>();
        if (null != errorMsg) {
            errorList.add(errorMsg);
            resultMap.put("errors", errorList);
        }
        return (JSONObject) JSON.toJSON(resultMap);
    }

    //查询接口支持latestLogTime排序
    @RequestMapping(path = "/textlogs", method = RequestMethod.GET)
    public CommonListResponse queryTextLog(@RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "state") String orderColumn,
            String order, String collectorId, String state, String ip) throws BaseException {
        // Checks orderColumn against the allowed columns, and order, before any query.
        CommonUtils.validateParam(orderColumn, "(collectMode)|(ip)|(state)|(latestLogTime)", order);
        CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, state, ip);

        // If a page past the end comes back empty, page 1 is fetched and returned in its place,
        // with that query's total.
        if ((null == clr.getData() || clr.getData().size() == 0) && page > 1) {
            clr = getLog(1, size, orderColumn, order, collectorId, state, ip);
        }
        return clr;
    }

    /**
     * Page values below 1 become 1 and sizes below 1 become 10.
     */
    private CommonListResponse getLog(int page, int size, String orderColumn, String order,
            String collectorId, String state, String ip) {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }
        CommonListResponse clr = new CommonListResponse();
        // Sorting by latestLogTime loads the whole filtered list and sorts it with TextComparator
        // in memory. Other columns are paged and sorted by the service through a Pageable.
        if ("latestLogTime".equals(orderColumn)) {
            List<TextLog> list = textLogService.listTextLogInfos(collectorId, state, ip);
            TextComparator comparator = new TextComparator(orderColumn, order);
            list.sort(comparator);
            // num is the exclusive end of the page, capped at the list size. For 25 items and size
            // 10, page 3 gives num 25 and rows 20 to 24. Page 4 gives a start of 30, which is
            // above 25, so no data is set; subList would throw for that range, and the empty data
            // makes the caller retry with page 1.
            int num = page * size > list.size() ? list.size() : page * size;
            if ((page - 1) * size <= num) {
                List<TextLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<TextLog> info = textLogService.listTextLogInfos(pageable, collectorId, state, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }
        return clr;
    }

    /**
     * Unlike /textlogs, this endpoint has no state filter, sorts by unparsedLog by default, and
     * allows enable as a column.
     */
    @RequestMapping(path = "/textlogs/info", method = RequestMethod.GET)
    public CommonListResponse listTextLog(@RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
            String order, String collectorId, String ip) throws BaseException {
        CommonUtils.validateParam(orderColumn,
                "(collectMode)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);

        CommonListResponse clr = getLog(page, size, orderColumn, order, collectorId, ip);
        if ((null == clr.getData() || clr.getData().size() == 0) && page > 1) {
            clr = getLog(1, size, orderColumn, order, collectorId, ip);
        }
        return clr;
    }

    private CommonListResponse getLog(int page, int size, String orderColumn, String order,
            String collectorId, String ip) {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }
        CommonListResponse clr = new CommonListResponse();
        // Both latestLogTime and unparsedLog go down the in-memory sort-and-slice branch; the
        // slicing follows the same arithmetic as the other getLog.
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<TextLog> list = textLogService.getTextLogInfos(collectorId, ip);
            TextComparator comparator = new TextComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;
            if ((page - 1) * size <= num) {
                List<TextLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<TextLog> info = textLogService.getTextLogInfos(pageable, collectorId, ip);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }
        return clr;
    }

    /**
     * Filters by searchKey rather than ip. status defaults to -1 and is passed unchanged to the
     * service.
     */
    @RequestMapping(path = "/textlogs/list", method = RequestMethod.GET)
    public CommonListResponse listTextLog(@RequestParam(required = false, defaultValue = "1") int page,
            @RequestParam(required = false, defaultValue = "10") int size,
            @RequestParam(required = false, defaultValue = "unparsedLog") String orderColumn,
            @RequestParam(required = false, defaultValue = "-1") int status,
            String order, String collectorId, String searchKey) throws BaseException {

        CommonUtils.validateParam(orderColumn,
                "(collectMode)|(ip)|(enable)|(latestLogTime)|(unparsedLog)", order);
        CommonListResponse clr = getLogNew(page, size, orderColumn, order, collectorId, searchKey, status);

        // Same fallback to page 1 when a later page comes back empty.
        if ((null == clr.getData() || clr.getData().size() == 0) && page > 1) {
            clr = getLogNew(1, size, orderColumn, order, collectorId, searchKey, status);
        }
        return clr;
    }

    /**
     * Same paging rules as getLog, with searchKey and status passed through to both service calls.
     */
    private CommonListResponse getLogNew(int page, int size, String orderColumn, String order,
            String collectorId, String searchKey, int status) {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = 10;
        }
        CommonListResponse clr = new CommonListResponse();
        if ("latestLogTime".equals(orderColumn) || "unparsedLog".equals(orderColumn)) {
            List<TextLog> list = textLogService.getTextLogInfos(collectorId, searchKey, status);
            TextComparator comparator = new TextComparator(orderColumn, order);
            list.sort(comparator);
            int num = page * size > list.size() ? list.size() : page * size;
            if ((page - 1) * size <= num) {
                List<TextLog> data = list.subList((page - 1) * size, num);
                clr.setTotal(list.size());
                clr.setData(data);
            }
        } else {
            Pageable pageable = CommonUtils.createPage(page, size, orderColumn, order);
            Page<TextLog> info = textLogService.getTextLogInfos(pageable, collectorId, searchKey, status);
            clr.setTotal(info.getTotalElements());
            clr.setData(info.getContent());
        }
        return clr;
    }
}
