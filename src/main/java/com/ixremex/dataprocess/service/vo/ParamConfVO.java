/*
 * Read-only view whose constructor copies id, key and value from a ParamConf entity. Passing a
 * null conf throws NullPointerException at the first getter call.
 */
package com.ixremex.dataprocess.service.vo;

import com.ixremex.dataprocess.model.ParamConf;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class ParamConfVO {

    private Long id;

    private String paramKey;

    private String paramValue;

    public ParamConfVO(ParamConf conf) {
        this.id = conf.getId();
        this.paramKey = conf.getParamKey();
        this.paramValue = conf.getParamValue();
    }
}
