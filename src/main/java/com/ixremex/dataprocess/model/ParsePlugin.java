/*
 * JPA entity for parse_plugin that Jackson also writes and reads as the plugin's XML form.
 * pluginName is required and unique. subnameList goes to the database as JSON text through
 * SubnameListConverter, and to XML as a wrapped list of item elements. The class-level NON_NULL
 * rule drops only null properties, so the int and boolean fields are always written.
 */
package com.ixremex.dataprocess.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.ixremex.dataprocess.service.request.ParsePluginSub;

import java.io.IOException;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

import lombok.Getter;
import lombok.Setter;

/**
 * 解析插件, 其导出的 xml 即本类经 XmlMapper 的序列化. pluginType 0 为导入的插件 (只导出这些);
 * pluginSubtype 04 xml 解析插件 (pluginXml 为其内容), 05 流量插件, 06 公共插件 (jar 名为 pluginFileName).
 * 空的属性不写出, 导出的 xml 才能再导入.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@Entity
@Table(name = "parse_plugin")
public class ParsePlugin {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    @Column(unique = true, nullable = false)
    private String pluginName;

    private String projVer;

    private String pluginClasspath;

    @Column(name = "description")
    private String desc;

    /**
     * Gives XML shaped like <subnameList><item>…</item></subnameList>, and reading expects the
     * same shape.
     */
    @JacksonXmlElementWrapper(localName = "subnameList")
    @JacksonXmlProperty(localName = "item")
    @Convert(converter = SubnameListConverter.class)
    @Column(columnDefinition = "text")
    private List<ParsePluginSub> subnameList;

    private int pluginType;

    private String pluginSubtype;

    @Column(columnDefinition = "text")
    private String pluginXml;

    private String pluginFileName;

    private int priority;

    /**
     * New instances default to true unless set.
     */
    private boolean status = true;

    /**
     * 子名称列表以 json 存为一列.
     */
    public static class SubnameListConverter implements AttributeConverter<List<ParsePluginSub>, String> {

        /**
         * One shared ObjectMapper; Jackson mappers can serve many threads once configured.
         */
        private static final ObjectMapper mapper = new ObjectMapper();

        @Override
        public String convertToDatabaseColumn(List<ParsePluginSub> list) {
            try {
                // null maps to a null column in both directions; a list of two entries becomes a
                // two-element JSON array.
                return list == null ? null : mapper.writeValueAsString(list);
            } catch (IOException e) {
                // Serialization errors are rethrown unchecked, which fails the save.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public List<ParsePluginSub> convertToEntityAttribute(String json) {
            try {
                return json == null ? null : mapper.readValue(json, new TypeReference<List<ParsePluginSub>>() { });
            } catch (IOException e) {
                // Malformed JSON in the column fails loading of the entity.
                throw new IllegalArgumentException(e);
            }
        }
    }
}
