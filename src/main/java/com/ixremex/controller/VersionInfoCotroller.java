/*
 * Reports product and build details under /basp/api/v1/version. buildInfo returns three configured
 * values. noteInfo also reads hotfix_info from hotfix.conf in the directory named by the conf.dir
 * system property.
 */
package com.ixremex.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1/version")
public class VersionInfoCotroller {

    private static final Logger logger = LoggerFactory.getLogger(VersionInfoCotroller.class);

    @Value("${product_name}")
    private String productName;
    @Value("${product_version}")
    private String productVersion;
    @Value("${build_version}")
    private String buildVersion;
    // \u8865\u4E01\u6587\u4EF6
    public static final String releaseNoteName = "hotfix.conf";

    @RequestMapping(path = "/buildInfo", method = RequestMethod.GET, produces = "application/json")
    public Map<String, String> getBuildMap(){
        Map<String, String> buildMap = new HashMap<>();
        buildMap.put("productName", productName);
        buildMap.put("productVersion", productVersion);
        buildMap.put("buildVersion", buildVersion);
        return buildMap;
    }

    // 读取conf.dir下补丁文件中的hotfix_info
    @RequestMapping(path = "/noteInfo", method = RequestMethod.GET)
    public Map<String, String> getReleaseNoteInfo(){
        Map<String, String> buildMap = new HashMap<>();
        // If conf.dir is unset, the concatenation yields a path that begins with "null", and
        // opening that file fails into the catch below.
        String confDir = System.getProperty("conf.dir");
        String noteFullPath = confDir
                + File.separator
                + releaseNoteName;
        buildMap.put("productVersion", productVersion);
        buildMap.put("buildVersion", buildVersion);
        // InputStreamReader without a charset reads the file in the platform default encoding.
        try (InputStream is = new FileInputStream(noteFullPath);
                BufferedReader bs = new BufferedReader(new InputStreamReader(is))) {
            Properties properties = new Properties();
            properties.load(bs);
            buildMap.put("hotfixInfo", properties.getProperty("hotfix_info"));
        }catch (Exception ex){
            logger.error("",ex);
        }
        return buildMap;
    }
}
