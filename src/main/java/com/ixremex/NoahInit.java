/*
 * Runs startup work once the Spring application is ready and holds helpers for pushing collector
 * configuration and importing plugins. On start, run only configures Elasticsearch automatic index
 * creation from system properties the launcher set, and records success through ISystemConfig so
 * later starts skip it. configIssue works in a background thread, retrying each active collector
 * through retry and announcing a rule refresh over Kafka when any push succeeds. initPlugins runs
 * an external command from a system property, with loadStream draining its output.
 */
package com.ixremex;

import com.alibaba.fastjson.JSONArray;
import com.ixremex.collector.model.Collector;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.service.intf.IConfigIssueService;
import com.ixremex.collector.service.intf.ISystemConfig;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.utils.HttpRequest;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value=1)
public class NoahInit implements ApplicationRunner {

    @Autowired
    private ISystemConfig systemConfig;
    @Autowired
    private CollectorRepository collectorRepository;
    @Autowired
    private IConfigIssueService configIssueService;
    @Autowired
    private IKafkaService kafkaService;
    private static final Logger logger = LoggerFactory.getLogger(NoahInit.class);

    @Override
    public void run(ApplicationArguments args) throws Exception {

        logger.info("NoahInit Run");
        openEsIndex();
    }

    /**
     * Reads until read returns -1 and appends each byte as one char; the buffered wrapper keeps
     * the byte-at-a-time reads from each reaching the raw stream.
     */
    protected String loadStream(InputStream in) throws IOException {
        int ptr = 0;
        in = new BufferedInputStream(in);
        StringBuffer buffer = new StringBuffer();
        while( (ptr = in.read()) != -1 ) {
            buffer.append((char)ptr);
        }
        return buffer.toString();
    }

    public void configIssue() {
        try {
            // The outer try only covers creating and starting the thread; an exception thrown
            // inside run is not caught by it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.info("插件配置下发开始");
                    StringBuilder detail = new StringBuilder();
                    detail.append("数据接入").append("-").append("采集配置")
                            .append("-").append("修改").append("-").append("配置下发");
                    LogUtils.addEventLog("config issue", "数据接入", "修改", detail.toString());
                    // Only collectors whose state is 1 are pushed, one after another, so with six
                    // attempts of up to five minutes each a single collector can hold this thread
                    // for about thirty minutes.
                    List<Collector> collectorList = collectorRepository.findByState(1);
                    int count = 0;
                    if(CollectionUtils.isNotEmpty(collectorList)){
                        for(Collector c : collectorList){
                            if(retry(c.getId(), 6)){
                                count ++;
                            }
                        }
                    }
                    try{
                        // The refresh command goes out and the success log is written only if at
                        // least one collector accepted its configuration.
                        if (count > 0) {
                            kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
                            LogUtils.addSuccessLog();
                        }
                    }catch(BaseException e){
                        logger.error("下发成功 kafak 发送失败", e);
                    }
                    logger.info("插件配置下发结束");
                }
            }).start();

        } catch (Exception ex) {
            logger.error("插件配置下发失败", ex);
        }

    }

    /**
     * Each attempt first sleeps 1000 * 60 * 5 = 300000 ms, five minutes, then calls configIssue;
     * returns true on the first success and false after n failed attempts, and an interrupted
     * sleep is ignored so the attempt still runs.
     */
    public boolean retry(String cId, int n){
        for(int i = 0; i < n ; i++){
            try {
                Thread.sleep(1000 * 60 * 5);
                logger.info(" cId:{} configIssue sleep,i:{}", cId, i);
            } catch (InterruptedException e) {
            }
            if(configIssueService.configIssue(cId)){
                logger.info(" cId:{} configIssue successed retry i:{}",cId, i);
                return true;
            }
        }
        return false;
    }

    public boolean initPlugins() {
        // An empty or unset property means there is nothing to import, reported as false.
        final String cmd = System.getProperty("plugin.import.cmd");
        if (StringUtils.isEmpty(cmd)){
            return false;
        }
        try {
            final Process ps = Runtime.getRuntime().exec(cmd);
            // drain output before waiting so a full pipe cannot block the process
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println(loadStream(ps.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println(loadStream(ps.getErrorStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // Blocks until the command ends; the method then returns true whatever the exit code,
            // and false only if the command cannot start or the wait is interrupted.
            ps.waitFor();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void openEsIndex(){
        // A stored flag saying the setting was already applied skips the whole step.
        if(systemConfig.getAutoCreateIndex()){
            return;
        }
        String esHttpList = System.getProperty("es_http_list");
        String autoCreateIndex = System.getProperty("es_auto_create_index");
        if(StringUtils.isEmpty(autoCreateIndex)){
            return;
        }
        String[] esList = esHttpList .split(",");

        // Builds the body {"persistent":{"action.auto_create_index":value}}, a persistent
        // Elasticsearch cluster setting.
        Map<String, Object> jsonMap = new HashMap<>();
        Map<String, String> childMap = new HashMap<>();
        childMap.put("action.auto_create_index", autoCreateIndex);
        jsonMap.put("persistent", childMap);


        boolean isOk = true;
        for (String esHost : esList) {
            String uri = "http://" + esHost + "/_cluster/settings";
            String response = HttpRequest.doPut(uri, JSONArray.toJSONString(jsonMap));
            logger.info("HttpRequest es action.auto_create_index uri:{}, request:{}, response{}", uri, JSONArray.toJSONString(jsonMap), response);
            // A null response marks that host as failed, but the loop still sends the request to
            // the remaining hosts.
            if (response == null) {
                isOk = false;
                logger.error("设置ES失败 action.auto_create_index uri:{}， request:{}, response{}", uri, JSONArray.toJSONString(jsonMap), response);
            }
        }
        // The flag is stored only when every host answered, so a partial failure repeats the whole
        // step on the next start.
        if(isOk){
            systemConfig.setAutoCreateIndex();
        }
    }

}
