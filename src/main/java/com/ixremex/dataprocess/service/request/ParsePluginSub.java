/*
 * Bound by Jackson XML: fields maps to a fields wrapper element, and each field child inside it
 * becomes one string-to-string map.
 */
package com.ixremex.dataprocess.service.request;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 插件的一个子名称及其输出字段 (name, type, parent, desc).
 */
@Getter
@Setter
public class ParsePluginSub {

    private String subname;

    @JacksonXmlElementWrapper(localName = "fields")
    @JacksonXmlProperty(localName = "field")
    private List<Map<String, String>> fields;
}
