/*
 * Exposes REST endpoints under /basp/api/v1/enrichfunc that verify, create, modify, delete, list,
 * export and import enrichment functions, handing the real work to the injected
 * IEnrichFuncService. The write-style handlers record an event through LogUtils before the work
 * and a success entry only after the service returns, so a thrown exception leaves the event
 * without a success entry. The /importcheck and /import endpoints run the same multipart file loop
 * and differ in the check flag passed to the service and in how they summarize results. Export
 * streams a zip built by the service and falls back to the /download XML template when the service
 * yields no bytes.
 */
package com.ixremex.controller;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ConflictException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.model.EnrichFunction;
import com.ixremex.dataprocess.service.common.Utils;
import com.ixremex.dataprocess.service.intf.IEnrichFuncService;
import com.ixremex.dataprocess.service.request.EnrichFuncRequest;
import com.ixremex.response.CommonListResponse;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.JsonPath;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@RestController
@RequestMapping("/basp/api/v1/enrichfunc")
public class EnrichFuncController {

    private static final Logger logger = LoggerFactory.getLogger(EnrichFuncController.class);

    /**
     * Only collaborator of this controller; every endpoint delegates its data work to this
     * service.
     */
    @Autowired
    private IEnrichFuncService enrichFuncService;

    /**
     * Wraps the service's string result in a JSON object, e.g. a result "ok" is returned as
     * {"returnValue":"ok"}.
     */
    @RequestMapping(value = "/verify", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public Object verifyEnrichFunc(@Valid @RequestBody EnrichFuncRequest funcRequest,
        BindingResult bindingResult)
        throws Exception {
        logger.info("verify enrich function: {}", funcRequest);
        if (bindingResult.hasErrors()) {
            // Binding errors are rethrown rather than returned, so the service never receives a
            // request that failed validation.
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        String result = enrichFuncService.verifyEnrichFunc(funcRequest);
        logger.info("verify enrich function success, return: {}", result);
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("returnValue", result);
        return node;
    }

    @RequestMapping(value = "/del", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public Object deleteEnrichFunc(@RequestBody String data) throws Exception {
        // The body is taken as a raw string because only the funcId array is needed from it.
        logger.info("data: {}", data);

        List<String> idList;
        try {
            // For a body such as {"funcId":["a","b"]} this yields ["a","b"]; any read failure,
            // including a body without funcId, is reported as error code 140003 instead of the
            // JsonPath exception.
            idList = JsonPath.read(data, "$.funcId");
        } catch (Exception e) {
            throw new ParameterInvalidException(140003);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("动态富化函数").append("-").append("删除");
        LogUtils.addEventLog("delete enrich function", "动态富化函数", "删除",
            builder.toString());

        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("code", 0);
        // The response always carries code 0, and the deleted field holds whatever the service
        // returns for the given ids.
        node.put("deleted", enrichFuncService.deleteEnrichFunc(idList));
        // Reached only when the service call did not throw, so a failed delete leaves the event
        // log without its success entry.
        LogUtils.addSuccessLog();
        logger.info("delete enrich function success, result: {}", node.toString());
        return node;
    }

    /**
     * The id comes from the path and the new values from the body; the returned object is the
     * service's result, not the request echoed back. The event text ends with the function name
     * from the body.
     */
    @RequestMapping(value = "/{funcId}", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE)
    public EnrichFuncRequest modifyEnrichFunc(@PathVariable String funcId,
        @Valid @RequestBody EnrichFuncRequest funcRequest,
        BindingResult bindingResult)
        throws Exception {
        logger.info("modify enrich function: {}", funcRequest);
        StringBuilder builder = new StringBuilder();
        builder.append("动态富化函数").append("-").append("修改").append("-")
            .append(funcRequest.getFuncName());
        // The event is written before validation, so an invalid body still records the modify
        // event but never its success entry.
        LogUtils.addEventLog("modify enrich function", "动态富化函数", "修改",
            builder.toString());
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        EnrichFuncRequest func = enrichFuncService.modifyEnrichFunc(funcId, funcRequest);
        logger.info("modify enrich function success, funcId: {}", func.getFuncId());
        LogUtils.addSuccessLog();
        return func;
    }

    /**
     * Creates a function and returns the service's result; duplicate-key conflicts are turned into
     * parameter errors for the client.
     */
    @RequestMapping(method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public EnrichFuncRequest createEnrichFunc(@Valid @RequestBody EnrichFuncRequest funcRequest,
        BindingResult bindingResult)
        throws Exception {
        logger.info("create enrich function: {}", funcRequest);

        StringBuilder builder = new StringBuilder();
        builder.append("动态富化函数").append("-").append("新增").append("-")
            .append(funcRequest.getFuncName());
        LogUtils.addEventLog("create enrich function", "动态富化函数", "新增",
            builder.toString());
        if (bindingResult.hasErrors()) {
            throw new MethodArgumentNotValidException(null, bindingResult);
        }
        EnrichFuncRequest func;
        try {
            func = enrichFuncService.createEnrichFunc(funcRequest);
        } catch (Exception e) {
            // Whatever the service throws is first normalized to a BaseException; for a
            // ConflictException its message is read as the name of the violated constraint.
            BaseException ex = Utils.convertException(e);
            if (ex instanceof ConflictException) {
                String constraint = ex.getMsg();
                ex.setMsg(null);
                // A clash on enrich_func_alias_idx becomes error 140154 and any other conflict
                // becomes 140153; non-conflict exceptions are rethrown as converted.
                if ("enrich_func_alias_idx".equals(constraint)) {
                    throw new ParameterInvalidException(140154);
                } else {
                    throw new ParameterInvalidException(140153);
                }
            }

            throw ex;
        }
        logger.info("create enrich function success, funcId: {}", func.getFuncId());
        LogUtils.addSuccessLog();
        return func;
    }

    /**
     * Paging values arrive as strings with defaults ASC, page 1 and size 10; searchKey and
     * orderColumn are passed to the service unchanged.
     */
    @RequestMapping(method = RequestMethod.GET)
    public CommonListResponse getEnrichFunctions(
        @RequestParam(required = false) String funcId,
        @RequestParam(required = false) String searchKey,
        @RequestParam(required = false) String orderColumn,
        @RequestParam(required = false, defaultValue = "ASC") String order,
        @RequestParam(required = false, defaultValue = "1") String page,
        @RequestParam(required = false, defaultValue = "10") String pageSize)
        throws BaseException {
        logger.info(
            "funcId: {}, searchKey: {}, orderColumn: {}, order: {}, page: {}, pageSize: {}",
            funcId, searchKey, orderColumn, order, page, pageSize);

        // NumberUtils.isDigits accepts only non-empty runs of digits, so signs, decimals and
        // blanks fail with 140001; a digit string beyond int range passes here but makes
        // Integer.parseInt throw NumberFormatException.
        if (NumberUtils.isDigits(page) && NumberUtils.isDigits(pageSize)) {
            Page<EnrichFuncRequest> funcPage = enrichFuncService
                .findEnrichFunc(funcId, searchKey, orderColumn, order,
                    Integer.parseInt(page) - 1, Integer.parseInt(pageSize));
            CommonListResponse resp = new CommonListResponse();
            // A null page or zero total still returns total 0 with an empty list, so clients never
            // receive null data.
            if (funcPage == null || funcPage.getTotalElements() == 0) {
                resp.setTotal(0L);
                resp.setData(new ArrayList<>());
                return resp;
            }
            resp.setTotal(funcPage.getTotalElements());
            resp.setData(funcPage.getContent());
            logger.info("search success, list size: {}", funcPage.getTotalElements());
            return resp;
        } else {
            throw new ParameterInvalidException(140001);
        }
    }

    @RequestMapping(value = "/export", method = RequestMethod.GET)
    public void exportEnrichFunc(@RequestParam(required = false) String funcId,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        logger.info("enrichfunc, funcId={}", funcId);

        StringBuilder detail = new StringBuilder();
        detail.append("动态富化函数").append("-").append("导出");
        LogUtils.addEventLog("export enrichfunc", "动态富化函数", "导出",
            detail.toString());

        List<String> ids = null;
        if (StringUtils.isNotBlank(funcId)) {
            // A comma-separated funcId such as "a,b" becomes ["a","b"]; a blank or absent funcId
            // leaves ids null for the service call.
            ids = Arrays.stream(funcId.split(",")).collect(Collectors.toList());
        }

        List<EnrichFunction> enrichFuncList = enrichFuncService.exportEnrichFuncList(ids);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // The name is the label text, an underscore and a 14-digit timestamp from the pattern
        // above; the same name is passed to the service and used for the download.
        String filename = "动态富化函数_" + LocalDateTime.now().format(formatter);

        byte[] bytes = enrichFuncService.exportEnrichFunc(enrichFuncList, filename);
        // Null or empty output sends the blank import template instead of an empty zip.
        if (bytes == null || bytes.length == 0) {// 无可用数据
            logger.info("exportEnrichFunc没有可用值映射表，导出空模板downloadTemplate");
            downloadTemplate(request, response);
        } else {
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=" + URLEncoder.encode(filename, "UTF-8") + ".zip");
            response.setContentType("application/zip");
            response.getOutputStream().write(bytes);
            response.flushBuffer();
            logger.info("exportEnrichFunc export success, funcId: {}", funcId);
            LogUtils.addSuccessLog();
        }
    }

    /**
     * Serves template/enrichfunction_template.xml from the directory named by the base.dir system
     * property; if that property is unset the concatenation yields the path prefix "null/".
     */
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void downloadTemplate(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        final String path = System.getProperty("base.dir") + "/";
        logger.info("template path={}", path);

        byte[] data;
        // The whole file is read before the response is touched, so a missing template throws
        // before any header is written.
        try (InputStream templateStream = new FileInputStream(path + "template/enrichfunction_template.xml")) {
            data = IOUtils.toByteArray(templateStream);
        }
        String fileName = "enrichfunction_template.xml";
        // Clears headers and buffered content already set, which matters when export falls through
        // to this method; reset throws IllegalStateException if the response is already committed.
        response.reset();
        response.setCharacterEncoding("utf-8");
        response.setHeader("content-disposition", "attachment;filename=" + fileName);
        response.addHeader("Content-Length", "" + data.length);
        response.setContentType("text/xml");
        try (OutputStream outputStream = new BufferedOutputStream(response.getOutputStream())) {
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            logger.error("downloadTemplate下载【动态富化规则】导出模板异常:", e);
        }
    }

    @RequestMapping(value = "/importcheck", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> importCheckEnrichFunction(HttpServletRequest request)
        throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("动态富化函数").append("-").append("导入");
        LogUtils.addEventLog("importCheckEnrichFunction check tempaltes before importing",
            "动态富化函数", "导入", builder.toString());

        // Runs the shared import loop with check=true and returns counts plus up to 100 messages
        // per kind.
        return importCheckEnrichFunction(request, true);
    }

    /**
     * Each uploaded part is read whole and handed to the service; a missing or empty part aborts
     * with 140130 and a name not ending in ".zip" or ".xml" aborts with 140092, the suffix test
     * being case-sensitive so "A.ZIP" is rejected. A non-multipart request yields zero counts.
     */
    private Map<String, Object> importCheckEnrichFunction(
        HttpServletRequest request, boolean check) throws BaseException {
        // The resolver is built only to test isMultipart; the cast below needs the request to
        // already be a MultipartHttpServletRequest.
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
            request.getSession().getServletContext());
        List<BaseException> list = new ArrayList<>();
        if (multipartResolver.isMultipart(request)) {
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            Iterator iterator = multiRequest.getFileNames();
            while (iterator.hasNext()) {
                MultipartFile multipartFile = multiRequest.getFile(iterator.next().toString());
                if (null == multipartFile || multipartFile.isEmpty()) {
                    throw new ParameterInvalidException(140130);
                }
                String originName = multipartFile.getOriginalFilename();
                logger.info("file name: {}, file size: {}", multipartFile.getOriginalFilename(),
                    multipartFile.getSize());
                if (StringUtils.isBlank(originName) || (!originName.endsWith(".zip") && !originName
                    .endsWith(".xml"))) {
                    throw new ParameterInvalidException(140092);
                }
                try (InputStream inputStream = multipartFile.getInputStream()) {
                    byte[] data = IOUtils.toByteArray(inputStream);
                    list.addAll(enrichFuncService.importEnrichFunction(data, check));
                } catch (Exception e) {
                    logger.error("导入importEnrichFunction异常:", e);
                    list.add(new ParameterInvalidException(122008));
                }
            }
        }

        List<String> errorList = new ArrayList<>();
        List<String> conflictList = new ArrayList<>();
        // Only ParameterInvalidException and ConflictException are counted; any other
        // BaseException subtype returned by the service is dropped here.
        list.forEach(i -> {
            if (i instanceof ParameterInvalidException) {
                errorList.add(i.getMsg());
            } else if (i instanceof ConflictException) {
                conflictList.add(i.getMsg());
            }
        });

        Map<String, Object> data = new HashMap<>();

        // Counts are full totals while the lists are capped, e.g. 250 errors give errorNum 250 but
        // only the first 100 messages.
        data.put("errorNum", errorList.size());
        data.put("conflictNum", conflictList.size());
        data.put("errors", errorList.size() > 100 ? errorList.subList(0, 100) : errorList);
        data.put("conflicts", conflictList.size() > 100 ? conflictList.subList(0, 100) : conflictList);
        LogUtils.addSuccessLog();
        return data;
    }

    @RequestMapping(value = "/import", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public CommonListResponse importEnrichFunction(HttpServletRequest request) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("动态富化函数").append("-").append("导入");
        LogUtils.addEventLog("import EnrichFunction xml", "动态富化函数", "导入",
            builder.toString());
        // Runs the same loop with check=false and returns the service's per-file results.
        return importEnrichFunction(request, false);
    }

    /**
     * Shares the file checks of the check pass, but a file whose read or service call fails is
     * only logged and contributes nothing to the result.
     */
    private CommonListResponse importEnrichFunction(HttpServletRequest request, boolean check)
        throws BaseException {
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
            request.getSession().getServletContext());
        List<Object> list = new ArrayList<>();
        if (multipartResolver.isMultipart(request)) {
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            Iterator iterator = multiRequest.getFileNames();
            while (iterator.hasNext()) {
                MultipartFile multipartFile = multiRequest.getFile(iterator.next().toString());
                if (null == multipartFile || multipartFile.isEmpty()) {
                    throw new ParameterInvalidException(140130);
                }
                String originName = multipartFile.getOriginalFilename();
                logger.info("file name: {}, file size: {}", multipartFile.getOriginalFilename(),
                    multipartFile.getSize());
                if (StringUtils.isBlank(originName) || (!originName.endsWith(".zip") && !originName
                    .endsWith(".xml"))) {
                    throw new ParameterInvalidException(140092);
                }
                try (InputStream inputStream = multipartFile.getInputStream()) {
                    byte[] data = IOUtils.toByteArray(inputStream);
                    list.addAll(enrichFuncService.importEnrichFunction(data, check));
                } catch (Exception e) {
                    logger.error("导入importEnrichFunction异常:", e);
                }
            }
        }

        // Total is the full count and data is capped at the first 100 items; no results at all,
        // whether from no files or every file failing, record a failed log and throw 140122.
        if (list.size() > 0) {
            CommonListResponse resp = new CommonListResponse();
            resp.setTotal(list.size());
            resp.setData(list.size() > 100 ? list.subList(0, 100) : list);
            LogUtils.addSuccessLog();
            return resp;
        } else {
            LogUtils.addFailedLog(
                ErrorCodeUtils.getErrorMsg(140122));
            throw new ParameterInvalidException(140122);
        }
    }
}
