/*
 * Restarts YARN applications that back Kafka consumer groups by killing them through the
 * ResourceManager REST API. afterPropertiesSet must run first: it fills the
 * consumer-group-to-app-name map, turns the configured RM list into host names and builds the
 * shared RestTemplate. killAppService then tries each RM in turn and lists the apps in the "work"
 * queue. It picks a RUNNING or ACCEPTED app with the mapped name and sends it a state change to
 * KILLED. killAppByAppNames does the same for explicit names on one RM, and destroy releases the
 * HTTP client factory.
 */
package com.ixremex.service.kafka;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixremex.response.CommonResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class RestartAppService implements InitializingBean, DisposableBean {

    @Value("${config.hadoop.yarnRM}")
    private String yarnRM;
    /**
     * Bare host names derived from yarnRM; null until afterPropertiesSet runs, so killAppService
     * cannot be used before initialization.
     */
    private String[] yarnRMArr;
    private RestTemplate restTemplate;
    private HttpComponentsClientHttpRequestFactory httpRequestFactory;
    /**
     * Port and path are appended to a bare host, so any port written in yarnRM is dropped; the
     * query limits results to the "work" queue.
     */
    private static final String GET_APP_URL = ":8888/ws/v1/cluster/apps?queue=work";
    private static final String KILL_APP_URL = ":8888/ws/v1/cluster/apps/";

    private static final Logger logger = LoggerFactory.getLogger(RestartAppService.class);

    public static final String APP_RUNNING_STATUS = "RUNNING";
    public static final String APP_ACCEPTED_STATUS = "ACCEPTED";

    //consumerGroup 与 YARN上APPName 的对应关系
    private Map<String, String> consumerGroupAppMap = new HashMap<>();

    public RestartAppService() {
    }

    public RestartAppService(String yarnRM) {
        this.yarnRM = yarnRM;
    }


    /**
     * 根据consumerGroup从consumerGroupAppMap中获取对应的APPName，依次在各个YARN RM上查询RUNNING或ACCEPTED状态的APP ID并进行重启
     *
     * @param consumerGroup 消费group
     */
    public CommonResponse killAppService(String consumerGroup) {
        String appId = null;
        String usingYarnAdd = null;
        // A RestClientException from one RM moves on to the next RM. The first RM that yields an
        // id wins, and its address is kept so the kill goes to that same RM. If every RM fails or
        // finds nothing, appId stays null.
        for (String yarnRMAdd : yarnRMArr) {
            try {
                appId = getDefaultKillAppIds(yarnRMAdd, consumerGroup);
            } catch (RestClientException e) {
                logger.warn("Request app ids failed,yarnRMAdd={}", yarnRMAdd, e);
                continue;
            }
            if(null != appId){
                usingYarnAdd = yarnRMAdd;
                break;
            }
        }

        // Exceptions thrown by the kill request itself are not caught here and reach the caller.
        if (null != appId && !"".equals(appId)) {
            logger.info("Start execute kill command appIds={}", appId);
            boolean success = handleRestartApp(appId, usingYarnAdd);
            if (!success) {
                logger.warn("重启服务APP失败,appId={}", appId);
                return CommonResponse.buildWithErrMsg("重启服务APP失败,appId=" + appId);
            }
            logger.info("Execute kill command success appIds={}", appId);
            return CommonResponse.buildWithSucces();
        }
        logger.info("No id was queried,appIds is null");
        return CommonResponse.buildWithErrMsg("没有查询到需要重启的APP信息.");
    }


    /**
     * 根据传入的APPName，到YARN中查询对应的 RUNNING或ACCEPTED状态 的APP ID，然后根据APP ID进行重启
     *
     * @param appNames YARN上的AppName
     */
    public boolean killAppByAppNames(String yarnRMAdd, String... appNames) {
        // Ids are killed one by one and the first failure returns false at once, leaving later ids
        // untouched; finding no ids counts as success.
        Set<String> appIds = getAppIdsByAppNames(yarnRMAdd, appNames);
        if (!CollectionUtils.isEmpty(appIds)) {
            for (String appId : appIds) {
                boolean success = handleRestartApp(appId, yarnRMAdd);
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getDefaultKillAppIds(String yarnRMAdd, String consumerGroup) {
        // A consumer group missing from the map gives a null name that matches no app, so the
        // method returns null. When several apps match, one arbitrary id from the HashSet is
        // returned.
        String appName = consumerGroupAppMap.get(consumerGroup);
        Set<String> result = getAppIdsByAppNames(yarnRMAdd, appName);
        logger.info("Get app ids info result={},consumerGroup={},appName={}", result.toString(), consumerGroup, appName);
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result.iterator().next();
    }

    public Set<String> getAppIdsByAppNames(String yarnRMAdd, String... appNames) {
        ResponseEntity<String> responseEntity = getRestartAppIds(yarnRMAdd);
        return getAppIdsFromResponseByAppNames(responseEntity, appNames);
    }


    private Set<String> getAppIdsFromResponseByAppNames(ResponseEntity<String> response, String... appNames) {
        Set<String> result = new HashSet<>();
        // 获取请求的json返回
        JSONObject jsonObject = JSONObject.parseObject(response.getBody());
        JSONObject apps = jsonObject.getJSONObject("apps");
        // 队列中没有APP时apps为空
        if (apps == null || apps.getJSONArray("app") == null) {
            return result;
        }
        JSONArray jsonArray = apps.getJSONArray("app");
        // 将json信息转成java类
        List<Map> list = jsonArray.toJavaList(Map.class);
        if (CollectionUtils.isEmpty(list)) {
            return result;
        }
        for (Map map : list) {
            // Every app is compared with every requested name; the set keeps each id once, and
            // apps in any state other than RUNNING or ACCEPTED are skipped.
            for (String appName : appNames) {
                if (map.get("name").toString().equals(appName)) {
                    //判断状态是否是 RUNNING 或 ACCEPTED
                    if (map.get("state").toString().equals(APP_RUNNING_STATUS) || map.get("state").toString().equals(APP_ACCEPTED_STATUS)) {
                        result.add(map.get("id").toString());
                    }
                }
            }
        }
        return result;
    }

    private ResponseEntity<String> getRestartAppIds(String yarnRMAdd) {
        logger.info("Start requesting the ID of the app,yarnRMAdd={}", yarnRMAdd);
        // 组装http的请求头
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Accept", "application/json");
        HttpEntity<String> requestEntity = new HttpEntity<>(null, httpHeaders);
        // 发起请求，获取返回
        ResponseEntity<String> response = restTemplate.exchange("http://"+yarnRMAdd + GET_APP_URL, HttpMethod.GET, requestEntity, String.class);
        logger.info("The result of the request app yarnRMAdd={}, response code={},content={}", yarnRMAdd, response.getStatusCodeValue(), response.getBody());
        return response;
    }

    private boolean handleRestartApp(String appId, String yarnRMAdd) {
        logger.info("Start sending kill app,appId={},yarnRMAdd={}", appId, yarnRMAdd);
        // 组装http的请求头
        HttpHeaders killHttpHeaders = new HttpHeaders();
        killHttpHeaders.set("Accept", "application/json");
        killHttpHeaders.set("Content-Type", "application/json");
        HttpEntity<String> killRequestEntity = new HttpEntity<>("{\"state\": \"KILLED\"}", killHttpHeaders);
        // 发起请求，获取返回
        ResponseEntity<String> killResponse = restTemplate.exchange("http://"+yarnRMAdd + KILL_APP_URL + appId + "/state", HttpMethod.PUT, killRequestEntity, String.class);
        logger.info("Kill app response appId={} response code={},content={},yarnRMAdd={}", appId, killResponse.getStatusCodeValue(), killResponse.getBody(), yarnRMAdd);
        //返回的status 必须是202 或者 200 才说明是停成功，其他的均为kill失败
        if (killResponse.getStatusCode() != HttpStatus.OK && killResponse.getStatusCode() != HttpStatus.ACCEPTED) {
            return false;
        }
        return true;
    }

    @Override
    public void destroy() throws Exception {
        // Null when afterPropertiesSet never ran; destroying the factory closes its HTTP client.
        if (null != httpRequestFactory) {
            httpRequestFactory.destroy();
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only these four consumer groups can be restarted through killAppService.
        consumerGroupAppMap.put("basp_setl","setl_app");
        consumerGroupAppMap.put("basp_log","log_app");
        consumerGroupAppMap.put("basp_consumer_load_2_es","Kafka2Es");
        consumerGroupAppMap.put("basp_consumer_load_2_hive","Kafka2Hive");

        // Example: "rm1:8088,rm2:8088" becomes ["rm1","rm2"]; an entry without a colon is kept
        // whole.
        String[] yarnRMArrTmp = yarnRM.split(",");
        int len = yarnRMArrTmp.length;
        yarnRMArr = new String[len];
        for(int i=0;i<len;i++){
            String[] yarnArr = yarnRMArrTmp[i].split(":");
            yarnRMArr[i] = yarnArr[0];
        }

        // Milliseconds: 30 s to get a pooled connection and to connect, 60 s to wait for response
        // data.
        httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(30000);
        httpRequestFactory.setConnectTimeout(30000);
        httpRequestFactory.setReadTimeout(60000);
        restTemplate = new RestTemplate(httpRequestFactory);
    }


    /**
     * Returns the internal array itself, so changes made by the caller affect later kills.
     */
    public String[] getYarnRMArr() {
        return yarnRMArr;
    }
}
