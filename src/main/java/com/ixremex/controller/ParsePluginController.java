/*
 * Exposes HTTP endpoints that manage parse plugins: template downloads, quick search and paged
 * listing, zip export, import through a validation pass and a real pass, deletion, public-plugin
 * priority and status changes, and field lookup. Persistence and validation are delegated to the
 * plugin service, and this class handles files, HTTP headers and response shaping. Uploads are
 * written to a per-request folder under the temp directory, extracted, scanned for jar and xml
 * files, handed to the service, and then removed. Jars live in the save directory, which import
 * passes on and which export and delete read or remove. After imports, deletions and changes to
 * status or priority, a restart or refresh command is sent through the Kafka service.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.ServerException;
import com.ixremex.common.utils.ErrorCodeUtils;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.common.utils.XlsxTemplate;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.model.ParsePlugin;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.intf.IParsePluginService;
import com.ixremex.dataprocess.service.request.ParsePluginSub;
import com.ixremex.response.CommonListResponse;
import com.ixremex.response.CommonResponse;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.jayway.jsonpath.JsonPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@RestController
@RequestMapping("/basp/api/v1/parseplugin")
public class ParsePluginController
{
    private static final Logger logger = LoggerFactory.getLogger(ParsePluginController.class);
    /**
     * Directory that holds plugin jars: export reads jar files from here, delete removes them, and
     * both import modes pass it to the service.
     */
    @Value("${parse.plugin.save.dir}")
    private String PARSE_PLUGIN_SAVE_DIR = null;

    /**
     * Root for per-upload working folders; each upload gets a folder named from a random UUID plus
     * the upload's base name, and that folder is deleted when the upload has been handled.
     */
    @Value("${parse.plugin.temp.dir}")
    private String PARSE_PLUGIN_TEMP_DIR = null;
    /**
     * Shared mapper used by export to write a whole ParsePlugin object as the XML entry that
     * accompanies each exported jar.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();

    @Autowired
    private IParsePluginService parsePluginService = null;

    @Autowired
    private IKafkaService kafkaService = null;

    /**
     * 下载模板文件
     * @param templateType 模板文件类型。 field: 字段模板文件, kvmap: 值映射表模板文件, logtype: 日志类型模板文件， plugin: 插件xml模板文件
     */
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void downloadTemplate(@RequestParam(defaultValue = "field") String templateType, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Pattern.matches needs the whole string to match, so only the four exact words pass; for
        // example "fields" or "FIELD" is rejected with code 140007.
        if (!Pattern.matches("(field)|(kvmap)|(logtype)|(plugin)", templateType)) {
            throw new ParameterInvalidException(140007);
        }
        // The user agent is read before the branch, but only the xlsx branch uses it to pick a
        // filename header form; a missing header becomes an empty string, so toLowerCase cannot
        // hit null.
        String agent = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
        // The "plugin" type returns a fixed XML sample built inline, and every other accepted type
        // returns a generated workbook.
        if("plugin".equals(templateType)){
            String content = "<ParsePlugin>\n" +
                    "\t<!-- 公共插件配置说明:在该配置下加入两个标签:<pluginType>06</pluginType >表示公共插件,<priority>1</priority>表示该公共插件优先级-->\n" +
                    "\t<!-- 插件名称 -->\n" +
                    "\t<pluginName>示例公司4A日志</pluginName>\n" +
                    "\t<!-- 该插件适用的项目版本 -->\n" +
                    "\t<projVer>4071</projVer>\n" +
                    "\t<!-- 插件入口类，实施了DataProcess接口 -->\n" +
                    "\t<pluginClasspath>com.ixremex.plugin.HttpParser</pluginClasspath>\n" +
                    "\t<desc>描述</desc>\n" +
                    "\t<!-- 公共插件配置说明:当插件类型为公共插件的时候，请务必去掉subnameList标签！-->\n" +
                    "\t<subnameList>\n" +
                    "\t\t<!-- 子名称列表 -->\n" +
                    "\t\t<item>\n" +
                    "\t\t\t<subname>HTTP插件</subname>\n" +
                    "\t\t\t<fields>\n" +
                    "\t\t\t\t<field>\n" +
                    "\t\t\t\t\t<!-- 输出字段的名称 -->\n" +
                    "\t\t\t\t\t<name>device_ip</name>\n" +
                    "\t\t\t\t\t<!-- 输出字段的类型 -->\n" +
                    "\t\t\t\t\t<type>struct</type>\n" +
                    "\t\t\t\t\t<!-- 字段描述 -->\n" +
                    "\t\t\t\t\t<desc>设备IP</desc>\n" +
                    "\t\t\t\t</field>\n" +
                    "\t\t\t\t<field>\n" +
                    "\t\t\t\t\t<name>machine</name>\n" +
                    "\t\t\t\t\t<type>string</type>\n" +
                    "\t\t\t\t\t<!-- 父字段 -->\n" +
                    "\t\t\t\t\t<parent>device_ip</parent>\n" +
                    "\t\t\t\t\t<!-- 字段描述 -->\n" +
                    "\t\t\t\t\t<desc>机器号</desc>\n" +
                    "\t\t\t\t</field>\n" +
                    "\t\t\t</fields>\n" +
                    "\t\t</item>\n" +
                    "\t\t<item>\n" +
                    "\t\t\t<subname>DNS插件</subname>\n" +
                    "\t\t\t<fields>\n" +
                    "\t\t\t\t<field>\n" +
                    "\t\t\t\t\t<!-- 输出字段的名称 -->\n" +
                    "\t\t\t\t\t<name>device_ip</name>\n" +
                    "\t\t\t\t\t<!-- 输出字段的类型 -->\n" +
                    "\t\t\t\t\t<type>struct</type>\n" +
                    "\t\t\t\t\t<!-- 字段描述 -->\n" +
                    "\t\t\t\t\t<desc>设备IP</desc>\n" +
                    "\t\t\t\t</field>\n" +
                    "\t\t\t\t<field>\n" +
                    "\t\t\t\t\t<name>machine</name>\n" +
                    "\t\t\t\t\t<type>string</type>\n" +
                    "\t\t\t\t\t<!-- 父字段 -->\n" +
                    "\t\t\t\t\t<parent>device_ip</parent>\n" +
                    "\t\t\t\t\t<!-- 字段描述 -->\n" +
                    "\t\t\t\t\t<desc>机器号</desc>\n" +
                    "\t\t\t\t</field>\n" +
                    "\t\t\t</fields>\n" +
                    "\t\t</item>\n" +
                    "\t</subnameList>\n" +
                    "</ParsePlugin>";
            // Content-Length must be the UTF-8 byte count, not the character count, because the
            // sample contains Chinese text that takes three bytes per character.
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            String fileName = "plugin_template";
            // reset clears any headers and buffered output set before this point, so only the
            // headers below reach the client; this matters when export falls back here after its
            // own work.
            response.reset();
            response.setCharacterEncoding("utf-8");
            response.setHeader("content-disposition", "attachment;filename=" + fileName + ".xml");
            response.addHeader("Content-Length", "" + data.length);
            response.setContentType("text/xml");
            OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
        }else {
            // The field workbook is built first as the default; kvmap and logtype then replace
            // both the name and the workbook, so "field" keeps these initial values.
            String fileName = "数据处理模板_字段模板";
            XSSFWorkbook workBook = XlsxTemplate.getInstance()
                    .buildXlsx(XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAMANAGER_FIELD);
            if("kvmap".equals(templateType)){
                fileName = "数据处理模板_值映射表模板";
                workBook = XlsxTemplate.getInstance()
                        .buildXlsx(XlsxTemplate.ENUM_TEMPLATE_TYPE.DATAMANAGER_MAPPING);
            } else if ("logtype".equals(templateType)) {
                fileName = "日志管理模板";
                workBook = XlsxTemplate.getInstance()
                        .buildXlsx(XlsxTemplate.ENUM_TEMPLATE_TYPE.LOGTYPE);
            }
            // The workbook is written to memory first so its exact size is known for
            // Content-Length before any byte is sent.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            workBook.write(os);
            byte[] data = os.toByteArray();
            String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
            response.reset();
            // Firefox gets the raw name bytes re-read as ISO8859-1 so the header carries the
            // original bytes; other browsers get the URL-encoded form computed above.
            if (agent.contains("firefox")) {
                response.setCharacterEncoding("utf-8");
                response.setHeader("content-disposition",
                        "attachment;filename=" + new String(fileName.getBytes(), "ISO8859-1") + ".xlsx");
            } else {
                response.setHeader("content-disposition", "attachment;filename=" + fileNameEncode + ".xlsx");
            }
            response.addHeader("Content-Length", "" + data.length);
            response.setContentType("application/vnd.ms-excel");
            OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            logger.info("download template success, templateType: {}", templateType);
        }
    }

    /**
     * 快速搜索， 用于选项卡, 字段定义时选择插件等等
     * @throws BaseException
     */
    @RequestMapping(value = "/quicksearch", method = RequestMethod.GET)
    public CommonListResponse quickSearchParsePlugins(@RequestParam(defaultValue = "CODE") String type,
            @RequestParam(required = false) String pluginName) throws BaseException
    {
        logger.info("type: {}", type);

        // The type defaults to "CODE" when absent, and pluginName is optional; both are passed to
        // the service unchanged.
        List<ParsePlugin> parsePluginList = parsePluginService.quickSearchPlugin(type, pluginName);

        CommonListResponse resp = new CommonListResponse();
        // A null or empty result gives total 0 and an empty list rather than null data.
        if (parsePluginList == null || parsePluginList.size() == 0)
        {
            resp.setTotal(0L);
            resp.setData(new ArrayList<>());
        }
        else
        {
            // Each plugin becomes a map with id, name and subname, where subname is always a list
            // of strings.
            List<Map<String, Object>> list = parsePluginList.stream().map(plugin -> {
                Map<String, Object> map = new HashMap<>();
                map.put("id", plugin.getId());
                map.put("name", plugin.getPluginName());
                if (plugin.getSubnameList() != null && plugin.getSubnameList().size() > 0)
                {
                    List subnames = plugin.getSubnameList().stream().map(ParsePluginSub::getSubname)
                            .collect(Collectors.toList());
                    map.put("subname", subnames);
                }
                else {
                    // A plugin without sub entries offers its own name as its only subname; for
                    // example plugin "DNS" gives subname ["DNS"].
                    map.put("subname", Arrays.asList(plugin.getPluginName()));
                }
                return map;
            }).collect(Collectors.toList());

            // Total is the number of mapped entries, which equals the service result size because
            // nothing is filtered out.
            resp.setTotal(list.size());
            resp.setData(list);
            logger.info("quick search success, list size: {}", list.size());
        }
        return resp;
    }

    /**
     * 导出选中插件
     * @param pluginId 插件ID(多个插件ID以","分割)
     * @param request
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/export", method = RequestMethod.GET)
    public void exportParsePlugin(String pluginId, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        logger.info("pluginId: {}", pluginId);
        List<String> ids = null;
        // A blank pluginId leaves ids null, and that null is passed to the service as is;
        // otherwise "a,b" becomes ["a","b"], with no trimming or removal of duplicates.
        if (StringUtils.isNotBlank(pluginId))
        {
            ids = Arrays.stream(pluginId.split(",")).collect(Collectors.toList());
        }
        StringBuilder builder = new StringBuilder();
        builder.append("解析插件").append("-").append("导出");
        LogUtils.addEventLog("export parse plugins", "解析插件",
                "导出", builder.toString());

        List<ParsePlugin> parsePlugins = parsePluginService.exportParsePlugin(ids);
        // When the service finds nothing, the client receives the plugin XML template instead of a
        // zip.
        if (parsePlugins == null || parsePlugins.size() <= 0)
        {
            returnNoPlugin(request, response);
            return;
        }

        // Counts only the XML entries written; jar entries are not counted, so a zip holding only
        // jars cannot occur, since every jar follows its XML.
        int entries = 0;
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream))
        {
            for (ParsePlugin parsePlugin : parsePlugins)
            {
                // Only plugins with type 0 are exported; subtypes other than 04, 05 and 06 add
                // nothing to the zip.
                int pluginType = parsePlugin.getPluginType();
                String subType = parsePlugin.getPluginSubtype();
                if (0 == pluginType) {
                    if (subType.equals("04")) {
                        //解析插件
                        String xmlContent = parsePlugin.getPluginXml();
                        // A subtype 04 plugin with blank stored XML is skipped silently and does
                        // not advance entries.
                        if (StringUtils.isNotBlank(xmlContent)) {
                            String fileName = parsePlugin.getPluginFileName();
                            // Names that are missing or lack ".xml" are replaced with
                            // yyyyMMddHHmmss plus "_" plus the current entry count, so a nameless
                            // plugin exported after one earlier entry ends in "_1.xml".
                            if (StringUtils.isBlank(fileName) || !fileName.endsWith(".xml")) {
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
                                fileName = LocalDateTime.now().format(formatter) + "_" + entries + ".xml";
                            }
                            File xmlFile = new File(fileName);
                            // new File(...).getName() keeps only the last path segment, so any
                            // folder part of the stored name is dropped from the entry name; two
                            // plugins with the same final name cause ZipOutputStream to throw on
                            // the duplicate entry.
                            ZipEntry zipEntry = new ZipEntry(xmlFile.getName());
                            zipOutputStream.putNextEntry(zipEntry);
                            IOUtils.write(xmlContent.getBytes(Charset.forName("utf-8")), zipOutputStream);
                            zipOutputStream.closeEntry();
                            entries++;
                        }
                    } else if (subType.equals("05") || subType.equals("06")) {
                        //流量插件&公共插件
                        String jarFileName = parsePlugin.getPluginFileName();
                        // For subtypes 05 and 06 the stored name must end in ".jar"; for example
                        // "abc.jar" produces entries "abc.xml" and "abc.jar".
                        if (!StringUtils.isBlank(jarFileName) && jarFileName.endsWith(".jar")) {
                            String fileName = jarFileName.substring(0, (jarFileName.length() - 4));
                            File xmlFile = new File(fileName + ".xml");
                            zipOutputStream.putNextEntry(new ZipEntry(xmlFile.getName()));
                            // Unlike subtype 04, the XML here is not stored text but the whole
                            // ParsePlugin object serialized by the shared XmlMapper.
                            IOUtils.write(xmlMapper.writeValueAsBytes(parsePlugin), zipOutputStream);
                            zipOutputStream.closeEntry();
                            entries++;
                            // jar包
                            String jarSrcFileName = PARSE_PLUGIN_SAVE_DIR + File.separator + jarFileName;
                            File jarSrcFile = new File(jarSrcFileName);
                            // A missing jar is only logged, so the zip still holds the plugin's
                            // XML without its jar.
                            if (jarSrcFile.exists() && !jarSrcFile.isDirectory()) {
                                File jarDestFile = new File(jarFileName);
                                zipOutputStream.putNextEntry(new ZipEntry(jarDestFile.getName()));
                                IOUtils.write(FileUtils.readFileToByteArray(jarSrcFile), zipOutputStream);
                                zipOutputStream.closeEntry();
                            } else {
                                logger.error("Jar file not exist! Plugin id : {} ", parsePlugin.getId());
                            }
                        } else {
                            logger.error("Wrong plugin file name! Plugin id : {} ", parsePlugin.getId());
                        }
                    }
                }
            }
            zipOutputStream.flush();
            // The stream must be closed before toByteArray is read so that the zip's central
            // directory is written; closing it again in try-with-resources has no further effect.
            zipOutputStream.close();
            // 压缩包内容为空时，不做下载操作
            if (entries == 0) {
                returnNoPlugin(request, response);
            } else {
                LogUtils.addSuccessLog();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
                String filename = "解析插件_" + LocalDateTime.now().format(formatter);
                response.setHeader("Content-Disposition",
                        "attachment; filename=" + URLEncoder.encode(filename, "UTF-8") + ".zip");
                response.setContentType("application/zip");
                // The whole zip has been built in memory, so its size grows with the number and
                // size of the exported jars.
                response.getOutputStream().write(byteArrayOutputStream.toByteArray());
                response.flushBuffer();
                logger.info("export success, pluginId: {}", pluginId);
            }
        }
    }

    /**
     * 如果要导出的插件不存在，返回一个xml模板给前端方便用户填写。
     * @param request
     * @param response
     */
    private void returnNoPlugin(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Sends the same XML sample that the download endpoint returns for "plugin", response
        // headers included.
        downloadTemplate("plugin", request, response);
    }

    /**
     * 导入前校验
     */
    @RequestMapping(value = "/importcheck",
            method = RequestMethod.POST,
            consumes = "multipart/form-data",
            produces = "application/json")
    public Map<String, Object> importCheckParsePlugin(HttpServletRequest request) throws Exception
    {
        logger.info("PARSE_PLUGIN_SAVE_DIR = {}, PARSE_PLUGIN_TEMP_DIR = {}", PARSE_PLUGIN_SAVE_DIR,PARSE_PLUGIN_TEMP_DIR);
        StringBuilder builder = new StringBuilder();
        builder.append("解析插件").append("-").append("导入");
        LogUtils.addEventLog("check tempaltes before importing", "解析插件",
                "导入", builder.toString());

        List<ParsePlugin> pluginList = new ArrayList<>();
        List<String> errorList = new ArrayList<>();
        List<String> conflictList = new ArrayList<>();
        // Runs the shared upload routine with check set to true; the three lists are filled
        // through their references by that routine and by the service.
        importParsePlugin(request, pluginList, errorList, conflictList, true);
        Map<String, Object> data = new HashMap<>();
        // The counts report full sizes while the lists below are cut to the first 100; for example
        // 250 errors give errorNum 250 and an errors list of 100.
        data.put("errorNum",  errorList.size());
        data.put("conflictNum",  conflictList.size());
        data.put("errors",  errorList.size() > 100 ? errorList.subList(0,100) : errorList);
        data.put("conflicts",  conflictList.size() > 100 ? conflictList.subList(0, 100) : conflictList);
        // The success log is written only when both lists are empty; any error or conflict records
        // a failed check.
        if (errorList.size() == 0 && conflictList.size() == 0)
        {
            LogUtils.addSuccessLog();
        }
        else
        {
            LogUtils.addFailedLog("check templates, found errors.");
        }
        logger.info("import check result: {}", data);
        return data;
    }

    /**
     * 批量导入解析插件和流量插件
     */
    @RequestMapping(value = "/import",
            method = RequestMethod.POST,
            consumes = "multipart/form-data",
            produces = "application/json")
    public CommonListResponse importParsePlugin(HttpServletRequest request) throws Exception
    {
        logger.info("PARSE_PLUGIN_SAVE_DIR = {}, PARSE_PLUGIN_TEMP_DIR = {}", PARSE_PLUGIN_SAVE_DIR,PARSE_PLUGIN_TEMP_DIR);
        StringBuilder builder = new StringBuilder();
        builder.append("解析插件").append("-").append("导入");
        LogUtils.addEventLog("import parse plugins", "解析插件",
                "导入", builder.toString());

        List<ParsePlugin> pluginList = new ArrayList<>();
        List<String> errorList = new ArrayList<>();
        List<String> conflictList = new ArrayList<>();
        // Same upload routine as the check endpoint, but with check set to false; only pluginList
        // decides the outcome here, so errors and conflicts are not returned.
        importParsePlugin(request, pluginList, errorList, conflictList, false);
        if (!pluginList.isEmpty()) {

            //下发重启指令setlrestart到setl
            kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);

            LogUtils.addSuccessLog();
            CommonListResponse resp = new CommonListResponse();
            resp.setTotal(pluginList.size());
            // Total reports every imported plugin while data holds at most the first 10.
            resp.setData(pluginList.size() > 10 ? pluginList.subList(0 , 10) : pluginList);
            logger.info("import success, list size: {}", pluginList.size());
            return resp;
        }
        else {
            logger.error("no plugin imported");
            LogUtils.addFailedLog(ErrorCodeUtils.getErrorMsg(140122));
            // Reached both when no upload produced a plugin and when the request was not
            // multipart, since in that case the routine below does nothing.
            throw new ParameterInvalidException(140122);
        }

    }
    /**
     * Processes every uploaded file in turn: saves it under the temp directory, extracts a zip or
     * copies an XML into a working folder, gathers the jar and xml files there, and hands them to
     * the service with the caller's lists.
     */
    private void importParsePlugin(HttpServletRequest request,List<ParsePlugin> pluginList,
            List<String> errorList, List<String> conflictList,  boolean check) throws BaseException {
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
                request.getSession().getServletContext());

        // A request that is not multipart is ignored, leaving all three lists empty for the
        // caller.
        if (multipartResolver.isMultipart(request)) {
            // The cast relies on the incoming request already being a MultipartHttpServletRequest.
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;

            Iterator iterator = multiRequest.getFileNames();
            while (iterator.hasNext()) {
                MultipartFile multipartFile = multiRequest.getFile(iterator.next().toString());
                // An empty part aborts the whole request with 140130, even if earlier files have
                // already been handed to the service.
                if (null == multipartFile || multipartFile.isEmpty())
                {
                    throw new ParameterInvalidException(140130);
                }

                // getName keeps only the final segment of the client's filename, and the extension
                // check below is case-sensitive, so "a.ZIP" is rejected with 140092.
                String originName = FilenameUtils.getName(multipartFile.getOriginalFilename());
                logger.info("file name: {}, file size: {}", multipartFile.getOriginalFilename(),
                        multipartFile.getSize());
                //判断文件名合法性
                if (StringUtils.isBlank(originName)
                        || (!originName.endsWith(".zip") && !originName.endsWith(".xml")))
                {
                    throw new ParameterInvalidException(140092);
                }

                // The base name stops at the first dot, so "net.flow.zip" gives prefix
                // "<uuid>_net" and an originFile path of the folder path plus ".flow.zip".
                String prefix = UUID.randomUUID() + "_" + originName.substring(0, originName.indexOf("."));
                File dir = new File(PARSE_PLUGIN_TEMP_DIR + File.separator + prefix);
                // Clears anything already at the folder path before use.
                clean(dir);
                // The saved upload is a sibling of the working folder, not inside it, so the jar
                // and xml scan below never picks up the uploaded zip or XML itself.
                File originFile = new File(dir.getPath() + originName.substring(originName.indexOf(".")));
                try
                {
                    try (InputStream inputStream = multipartFile.getInputStream();
                            BufferedInputStream bis = new BufferedInputStream(inputStream))
                    {
                        FileUtils.copyToFile(bis, originFile);
                    }
                    catch (IOException ioe)
                    {
                        logger.error("error", ioe);
                        throw new ServerException(140131);
                    }
                    // Zip entry names are decoded as GBK first; ZipInputStream throws
                    // IllegalArgumentException when a name cannot be decoded in that charset,
                    // which starts a second full read as UTF-8.
                    if (originName.endsWith(".zip")) {
                        //zip压缩包只含xml+jar形式的导入
                        try (FileInputStream fis = new FileInputStream(originFile);
                             BufferedInputStream bis = new BufferedInputStream(fis);
                             ZipInputStream zipInputStream = new ZipInputStream(bis,
                                     Charset.forName("GBK")))
                        {
                            readEntry(zipInputStream, dir);
                        }
                        catch (IllegalArgumentException zipException){
                            // 文件名不是GBK编码时改用UTF-8重新读取
                            try (FileInputStream fis = new FileInputStream(originFile);
                                 BufferedInputStream bis = new BufferedInputStream(fis);
                                 ZipInputStream zipInputStream = new ZipInputStream(bis, Charset.forName("UTF-8")))
                            {
                                readEntry(zipInputStream, dir);
                            }
                            catch (IllegalArgumentException ex)
                            {
                                logger.error("error", ex);
                                // Exceptions thrown inside this handler leave the whole try
                                // statement; the sibling catch for Exception below does not see
                                // them.
                                throw new ParameterInvalidException(140092);
                            }
                            catch (Exception ex)
                            {
                                logger.error("error", ex);
                                throw new ServerException(140131);
                            }
                        }
                        catch (Exception zipException){
                            logger.error("error", zipException);
                            throw new ServerException(140131);
                        }
                    } else {
                        // The working folder was removed by clean above, so it has to be created
                        // before the XML copy can be written into it.
                        boolean created = dir.mkdirs();
                        logger.debug("created directory {}: {}", dir, created);
                        // Copies the upload into the folder under its own name so that the xml
                        // scan below finds it.
                        try (FileOutputStream fileStream = new FileOutputStream(dir + File.separator + originName);
                             FileInputStream fis = new FileInputStream(originFile);
                             BufferedInputStream bis = new BufferedInputStream(fis))
                        {
                            IOUtils.copy(bis, fileStream);
                        }
                        catch (Exception copyException)
                        {
                            logger.error("error", copyException);
                            throw new ParameterInvalidException(140092);
                        }
                    }

                    List<File> jarFileList = new ArrayList<>();
                    List<File> xmlFileList = new ArrayList<>();
                    //分别获取jar文件列表和xml文件列表，处理完后删除这个文件夹
                    jarFileList.addAll(FileUtils.listFiles(dir, new String[] { "jar" }, true));
                    xmlFileList.addAll(FileUtils.listFiles(dir, new String[] { "xml" }, true));

                    // The check flag and the save directory go to the service, which fills
                    // pluginList, errorList and conflictList for the caller.
                    parsePluginService.importParsePlugin(jarFileList, xmlFileList, pluginList, errorList,
                            conflictList, check, PARSE_PLUGIN_SAVE_DIR);
                }
                catch (IOException ioe)
                {
                    logger.error("error", ioe);
                    throw new ServerException(140131);
                }
                finally
                {
                    // Runs on success and on every exception, removing both the working folder and
                    // the saved upload.
                    clean(dir);
                    FileUtils.deleteQuietly(originFile);
                    logger.info("delete file {}", originFile);
                }
            }
        }
    }

    /**
     * Deletes a directory tree, or a single file if the path is not a directory; an I/O error
     * during tree deletion is logged and not rethrown, and a missing path is simply a no-op.
     */
    public static void clean(File dir) {
        if (dir.isDirectory()) {
            try
            {
                FileUtils.deleteDirectory(dir);
            }
            catch (IOException e)
            {
               logger.error("error", e);
            }
            logger.info("delete directory {}", dir);
        }
        else {
            FileUtils.deleteQuietly(dir);
            logger.info("delete file {}", dir);
        }
    }

    /**
     * Writes every zip entry into dir, keeping the entry's relative path; callers run this once
     * per charset attempt.
     */
    public static void readEntry(ZipInputStream zipInputStream, File dir)
            throws IOException {
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            logger.info("file name: {}", entry.getName());
            File destFile = new File(dir.getPath() + File.separator + entry.getName());
            // skip entries that would end up outside the target directory
            if (!destFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                logger.warn("skip zip entry outside target directory: {}", entry.getName());
                continue;
            }
            // Folders are created only when the target does not exist yet; for a file entry this
            // makes its parent folders so the write below can open the file.
            if (!destFile.exists()) {
                boolean created;
                if (entry.isDirectory()) {
                    created = destFile.mkdirs();
                    logger.debug("created directory {}: {}", entry.getName(), created);
                } else {
                    created = destFile.getParentFile().mkdirs();
                    logger.debug("created directory {}: {}", destFile.getParentFile(), created);
                }
            }
            // write the current file to disk
            if (!entry.isDirectory()) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
                    // Copying from the ZipInputStream reads only the current entry's data, so the
                    // loop moves on to the next entry afterwards; an existing file is overwritten.
                    IOUtils.copy(zipInputStream, fileOutputStream);
                }
            }
        }
    }

    /**
     * 删除解析插件
     * @param data :json
     * { pluginId: [
     *       "0a1b2c3d",
     *        "4e5f6g7h",
     *        ......
     *  ]}
     * @throws Exception
     */
    @RequestMapping(value = "/del",
            method = RequestMethod.POST,
            consumes = "application/json")
    public Object deleteParsePlugin(@RequestBody String data) throws Exception
    {
        logger.info("data:{}", data);
        List<String> ids;
        try
        {
            // Expects a body such as {"pluginId":["a","b"]}; a malformed body or a missing key is
            // reported as 140003.
            ids = JsonPath.read(data, "$.pluginId");
        }
        catch (Exception e)
        {
            throw new ParameterInvalidException(140003);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("解析插件").append("-").append("删除");
        LogUtils.addEventLog("delete parse plugins", "解析插件",
                "删除", builder.toString());
        List<ParsePlugin> pluginList = parsePluginService.deleteParsePlugin(ids);
        // A null service result is treated as nothing deleted, so the count below becomes 0.
        if (pluginList == null){
            pluginList = new ArrayList<>(0);
        }
        pluginList.forEach(x->{
            String pluginSubType = x.getPluginSubtype();
            // Only subtypes 05 and 06 have jars in the save directory; the jar is removed after
            // the service returns the deleted plugins, and the result of delete is not checked.
            if("05".equals(pluginSubType)||"06".equals(pluginSubType)){
                File jarFile = new File(PARSE_PLUGIN_SAVE_DIR + File.separator + x.getPluginFileName());
                if (jarFile.exists()) {
                    jarFile.delete();
                }
            }
        });
        //下发重启指令setlrestart到setl
        try {
            kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
            LogUtils.addEventLog("删除插件","删除插件","下发重启指令setlrestart,日志解析、流量解析服务全部重启","成功","下发成功");
        }catch(Exception e) {
            LogUtils.addEventLog("删除插件","删除插件","下发重启指令setlrestart,日志解析、流量解析服务全部重启","失败","下发失败");
            logger.warn("下发重启指令setlrestart failed.", e);
        }
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("code", 0);
        // The count is the number of plugins the service returned, which may be fewer than the ids
        // sent.
        node.put("deleted", pluginList.size());
        LogUtils.addSuccessLog();
        logger.info("delete success, result: {}", node.toString());
        return node;
    }

    @RequestMapping(method = RequestMethod.GET)
    public CommonListResponse listParsePlugin(
            @RequestParam(required = false) String pluginId,
            @RequestParam(required = false) String pluginName,
            @RequestParam(required = false) String pluginType,
            @RequestParam(required = false) String orderColumn,
            @RequestParam(required = false, defaultValue = "ASC") String order,
            @RequestParam(required = false, defaultValue = "1") String page,
            @RequestParam(required = false, defaultValue = "10") String pageSize) throws Exception
    {
        logger.info(
                "pluginName: {}，pluginType: {}, orderColumn: {}, order: {}, page: {}, pageSize: {}",
                pluginName, pluginType, orderColumn, order, page, pageSize);

        // Only plain digit strings pass, so "-1" or "2.5" are rejected with 140001; a digit string
        // too large for an int still passes here and then fails in parseInt.
        if (StringUtils.isNotBlank(page) && !NumberUtils.isDigits(page))
        {
            throw new ParameterInvalidException(140001);
        }

        if (StringUtils.isNotBlank(pageSize) && !NumberUtils.isDigits(pageSize))
        {
            throw new ParameterInvalidException(140001);
        }
        Page<ParsePlugin> pluginPage = parsePluginService.findParsePlugins(pluginId, pluginName, pluginType,
                orderColumn, order, Integer.parseInt(page) - 1, Integer.parseInt(pageSize));
        CommonListResponse resp = new CommonListResponse();
        // A null page or a total of zero both give total 0 and an empty list.
        if (pluginPage != null && pluginPage.getTotalElements() != 0L)
        {
            resp.setTotal(pluginPage.getTotalElements());
            resp.setData(pluginPage.getContent());
            logger.info("search success, list size: {}", pluginPage.getTotalElements());
        }
        else {
            resp.setTotal(0L);
            resp.setData(new ArrayList<>());
        }
        return resp;
    }

    /**
     * 添加或更新公共插件的优先级
     * @param data
     * @throws Exception
     */
    @RequestMapping(value = "/priority", method = RequestMethod.POST,
            consumes = "application/json")
    public CommonResponse updatePublicPluginPriority(@RequestBody String data) throws Exception
    {
        // Expects a body such as {"plugins":[{"pluginName":"x","priority":"1"}]}; every value
        // inside each entry is read as a string.
        Map<String, List<Map<String, String>>> stringMap = JSON.parseObject(data,
                new TypeReference<Map<String, List<Map<String, String>>>>()
                {
                });
        List<Map<String, String>> list = stringMap.get("plugins");
        try
        {
            if (!CollectionUtils.isEmpty(list))
            {
                Map<String, String> updateMap = new HashMap<>();
                for (Map<String, String> dataMap : list)
                {
                    // The value under "pluginName" is used as the map key, so a later entry with
                    // the same name replaces the earlier priority.
                    String pluginId = dataMap.get("pluginName");
                    String priority = dataMap.get("priority");
                    updateMap.put(pluginId, priority);
                }
                // The map can only be empty here if the list was empty, which the outer check has
                // already excluded.
                if(!CollectionUtils.isEmpty(updateMap)){
                    parsePluginService.updatePriority(updateMap);

                    // 下发重启指令
                    try {
                        // Priority changes send a refresh command rather than a restart, and a
                        // send failure is recorded without changing the success response.
                        kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
                        LogUtils.addEventLog("更新插件优先級", "更新插件优先級", "下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数", "成功", "下发成功");
                    } catch (Exception e) {
                        LogUtils.addEventLog("更新插件优先級", "更新插件优先級", "下发ruleRefresh重启指令,日志解析、流量解析服务全部重新加载参数", "失败", "下发失败");
                        logger.warn("下发ruleRefresh重启指令 failed", e);
                    }
                }
            }
        }
        catch (BaseException e)
        {
            // Only BaseException from the service becomes an error response; other exceptions
            // leave the method.
            return CommonResponse.buildWithErrMsg(e.getMsg());
        }
        return CommonResponse.buildWithSucces();
    }

    /**
     * 请求所有公共插件
     * @param type( 判断是查看所有公共插件还是日志策略时的公共插件，如果是后者要显示开启的公共插件)
     */
    @RequestMapping(value = "/publicplugins", method = RequestMethod.GET)
    public CommonListResponse requestAllPublicPlugins(@RequestParam String type) throws Exception {
        List<ParsePlugin> list = parsePluginService.getAllPublicPlugin();
        if (null == list) {
            list = new ArrayList<>();
        }
        Iterator<ParsePlugin> it = list.iterator();
        //如果type是log，则需要筛选出开启的日志解析插件
        if("log".equals(type)){
            while(it.hasNext()){
                ParsePlugin parsePlugin = it.next();
                if(!parsePlugin.isStatus()){
                    it.remove();
                }
            }
        }
        CommonListResponse commonListResponse = new CommonListResponse();
        commonListResponse.setTotal(list.size());
        commonListResponse.setData(list);
        return commonListResponse;
    }

    /**
     * 修改公共插件状态
     * @throws Exception
     */
    @RequestMapping( method = RequestMethod.PUT)
    public CommonResponse modifyParsePlugin(@RequestBody(required = true) String body) throws Exception {
        logger.info("更新公共插件的状态,data={}",body);
        // The body must contain both pluginId and status; Boolean.valueOf treats any status text
        // other than "true", in any letter case, as false.
        Map<String, Object> parsePluginMap = JSON.parseObject(body, Map.class);
        if(CollectionUtils.isEmpty(parsePluginMap)){
            return CommonResponse.buildWithErrMsg("更新公共插件的状态失败");
        }
        ParsePlugin parsePlugin = new ParsePlugin();
        parsePlugin.setId(parsePluginMap.get("pluginId").toString());
        parsePlugin.setStatus(Boolean.valueOf(parsePluginMap.get("status").toString()));
        parsePlugin = parsePluginService.modifyParsePlugin(parsePlugin);
        // A null result from the service means no matching plugin, which is reported as a failure
        // without sending any command.
        if(null != parsePlugin){
            //下发重启指令setlrestart到setl
            try {
                kafkaService.sendInnerCmd(InnerCmd.SETL_RESTART);
                logger.info("更新公共插件的状态,下发命令成功");
                LogUtils.addEventLog("更新公共插件状态", "更新公共插件状态"+parsePluginMap.toString(), InnerCmd.getMessage("setlrestart"), "成功", "下发成功");
            }catch(Exception e) {
                LogUtils.addEventLog("更新公共插件状态", "更新公共插件状态"+parsePluginMap.toString(), InnerCmd.getMessage("setlrestart"), "失败", "下发失败");
                logger.warn("send setlrestart failed", e);
                // A send failure gives an error response even though the service call above has
                // already returned the updated plugin.
                return CommonResponse.buildWithErrMsg("更新公共插件状态失败");
            }
        }else {
            logger.warn("更新公共插件的状态失败,未查询到对应的插件data={}",body);
            return CommonResponse.buildWithErrMsg("更新公共插件状态失败");
        }
        return CommonResponse.buildWithSucces();
    }

    /**
     * 通过插件获取它拥有的字段类型给前端
     * @param pluginId
     */
    @RequestMapping(value = "/plugincol", method = RequestMethod.GET)
    public List<Map<String, String>> getPluginCol(String pluginId, String pluginSubname) throws Exception {

        // Both parameters are passed straight to the service, and its list is returned as the
        // response body.
        return parsePluginService.getPluginColFromFieldDef(pluginId, pluginSubname);
    }

}
