/*
 * Adds an id to the enrich rule request, so it inherits that request's validation constraints, and
 * its toString also prints the parent's fields.
 */
package com.ixremex.dataprocess.service.vo;

import com.ixremex.dataprocess.service.request.CreateOrModifyEnrichRuleRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 富化规则: id 及其内容.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class EnrichRuleVO extends CreateOrModifyEnrichRuleRequest {

    private String id;
}
