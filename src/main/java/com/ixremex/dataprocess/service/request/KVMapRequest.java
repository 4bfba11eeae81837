/*
 * Value map request bean. Only kvname must be non-blank; kvid, the key and value names and types,
 * description and the mapInfo list all carry no constraint.
 */
package com.ixremex.dataprocess.service.request;

import java.util.List;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 值映射表及其映射内容 mapInfo (列表查询时不带).
 */
@Getter
@Setter
@ToString
public class KVMapRequest {

    private String kvid;

    @NotBlank
    private String kvname;

    private String kname;

    private String ktype;

    private String vname;

    private String vtype;

    private String description;

    private List<KVMapDetail> mapInfo;
}
