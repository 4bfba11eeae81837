/*
 * Serializable response envelope carrying a code, a description, an error message and an untyped
 * data payload. The static factories preset the common shapes: success code 200 with an optional
 * description, failure code 101 with an error message, or an empty map payload. That map payload
 * is filled afterwards through addFieldWithMap.
 */
package com.ixremex.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommonResponse implements Serializable {

    /**
     * Stays 0 unless set; build and buildWithMap leave it at 0.
     */
    private int respCode;

    private String descMsg;

    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * 默认成功码
     */
    public static final int SUCCESS = 200;

    /**
     * 默认失败码
     */
    public static final int FAILED = 101;

    /**
     * 返回的数据体
     */
    private Object data;

    public int getRespCode() {
        return respCode;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    public String getDescMsg() {
        return descMsg;
    }

    public void setDescMsg(String descMsg) {
        this.descMsg = descMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public static CommonResponse build() {
        return new CommonResponse();
    }

    /**
     * Pairs with addFieldWithMap, which needs data to hold this map; the response code is not set
     * here.
     */
    public static CommonResponse buildWithMap() {
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setData(new HashMap<String, Object>());
        return commonResponse;
    }

    /**
     * Sets only the failure code and errMsg; descMsg and data stay null.
     */
    public static CommonResponse buildWithErrMsg(String errMsg) {
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setRespCode(FAILED);
        commonResponse.setErrMsg(errMsg);
        return commonResponse;
    }

    public static CommonResponse buildWithSucces() {
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setRespCode(SUCCESS);
        return commonResponse;
    }

    public static CommonResponse buildWithSucces(String msg) {
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setRespCode(SUCCESS);
        commonResponse.setDescMsg(msg);
        return commonResponse;
    }

    /**
     * The check accepts any Map, but the cast needs a HashMap, such as the one buildWithMap
     * supplies. Any other data, including null, leads to IllegalStateException.
     */
    public void addFieldWithMap(String key, Object value) {
        if (this.data instanceof Map) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) this.getData();
            hashMap.put(key, value);
        } else {
            throw new IllegalStateException("Data var must be a Map");
        }
    }

}
