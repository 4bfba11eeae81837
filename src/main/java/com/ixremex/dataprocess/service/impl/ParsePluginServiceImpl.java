/*
 * Manages parse plugins: example-based searches, export, import from xml and jar files, deletion,
 * status and priority changes, and the field definitions of a plugin's subnames. On import, each
 * xml file is read into a ParsePlugin, paired with a jar, checked and matched by name against a
 * stored plugin. With check set it is only collected; otherwise it is saved and its jar copied.
 * Priority and status changes alter loaded entities without an explicit save and are written when
 * the transaction commits; any exception rolls the transaction back.
 */
package com.ixremex.dataprocess.service.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.model.ParsePlugin;
import com.ixremex.dataprocess.repository.ParsePluginRepository;
import com.ixremex.dataprocess.service.intf.IParsePluginService;
import com.ixremex.dataprocess.service.request.ParsePluginSub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 解析插件存于数据库, 其 jar 存于 parse.plugin.save.dir. 导入的 xml 为 ParsePlugin 的 xml 形式 (模板或导出的文件);
 * 没有 pluginSubtype 时, pluginType 06 为公共插件, 有 jar 的为流量插件 05, 否则为 xml 解析插件 04.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class ParsePluginServiceImpl implements IParsePluginService {

    private static final Logger logger = LoggerFactory.getLogger(ParsePluginServiceImpl.class);

    /**
     * Unknown xml elements are skipped instead of failing the read; this is set in the static
     * block below.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();

    /**
     * Quick-search type CODE selects subtype 05 and XML selects 04; any other type gives null,
     * which leaves the subtype out of the probe.
     */
    private static final Map<String, String> QUICK_SEARCH_SUBTYPES = new HashMap<>();

    /**
     * Null probe fields are ignored, so only the fields that are set filter. pluginType, priority
     * and status are left out whatever their values, and pluginName matches as a substring.
     */
    private static final ExampleMatcher MATCHER = ExampleMatcher.matching()
            .withIgnorePaths("pluginType", "priority", "status")
            .withMatcher("pluginName", GenericPropertyMatchers.contains());

    static {
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        QUICK_SEARCH_SUBTYPES.put("CODE", "05");
        QUICK_SEARCH_SUBTYPES.put("XML", "04");
    }

    @Autowired
    private ParsePluginRepository pluginRepository;

    @Override
    public List<ParsePlugin> quickSearchPlugin(String type, String pluginName) {
        ParsePlugin probe = new ParsePlugin();
        probe.setPluginName(StringUtils.trimToNull(pluginName));
        probe.setPluginSubtype(QUICK_SEARCH_SUBTYPES.get(type));
        return pluginRepository.findAll(Example.of(probe, MATCHER), new Sort("pluginName"));
    }

    @Override
    public List<ParsePlugin> exportParsePlugin(List<String> ids) {
        // A null list exports every plugin sorted by name; otherwise only the plugins with the
        // given ids.
        return ids == null ? pluginRepository.findAll(new Sort("pluginName")) : pluginRepository.findAll(ids);
    }

    @Override
    public void importParsePlugin(List<File> jarFiles, List<File> xmlFiles, List<ParsePlugin> pluginList,
            List<String> errorList, List<String> conflictList, boolean check, String saveDir) throws IOException {
        logger.info("enter importParsePlugin, jars={}, xmls={}, check={}", jarFiles, xmlFiles, check);
        // Each xml is handled on its own: a bad file adds a line to errorList and the loop moves
        // on. An IOException while reading an accepted xml's text or copying its jar ends the
        // whole import.
        for (File xml : xmlFiles) {
            ParsePlugin plugin;
            try {
                plugin = xmlMapper.readValue(xml, ParsePlugin.class);
            } catch (IOException e) {
                logger.error("can't read plugin xml " + xml, e);
                errorList.add(xml.getName() + ": 插件xml格式错误");
                continue;
            }
            String base = FilenameUtils.getBaseName(xml.getName());
            // The jar is the one whose base name equals the xml's; failing that, a single jar sent
            // with a single xml is paired whatever its name, e.g. a.xml with b.jar.
            File jar = jarFiles.stream().filter(j -> FilenameUtils.getBaseName(j.getName()).equals(base)).findFirst()
                    .orElse(jarFiles.size() == 1 && xmlFiles.size() == 1 ? jarFiles.get(0) : null);
            if (StringUtils.isBlank(plugin.getPluginSubtype())) {
                // The subtype must be derived here, before pluginType is overwritten below.
                plugin.setPluginSubtype(plugin.getPluginType() == 6 ? "06" : jar != null ? "05" : "04");
            }
            boolean xmlPlugin = "04".equals(plugin.getPluginSubtype());
            if (StringUtils.isBlank(plugin.getPluginName())) {
                errorList.add(xml.getName() + ": 插件名称不能为空");
                continue;
            }
            // Only 04, 05 and 06 pass, and 05 and 06 also need a jar; an explicit 04 needs none
            // and ignores any paired jar.
            if (!plugin.getPluginSubtype().matches("0[456]") || !xmlPlugin && jar == null) {
                errorList.add(xml.getName() + ": 插件类型错误或缺少插件jar文件");
                continue;
            }
            // pluginType is reset to 0 for every stored plugin; from here on the subtype carries
            // the kind.
            plugin.setPluginType(0);
            plugin.setPluginXml(xmlPlugin ? FileUtils.readFileToString(xml, StandardCharsets.UTF_8) : null);
            plugin.setPluginFileName(xmlPlugin ? xml.getName() : jar.getName());
            ParsePlugin old = pluginRepository.findByPluginName(plugin.getPluginName());
            // Reusing the stored plugin's id makes the save overwrite it instead of adding a
            // second plugin with the same name.
            plugin.setId(old == null ? null : old.getId());
            // Check mode is a dry run: nothing is copied or saved, and name clashes go to
            // conflictList.
            if (check) {
                if (old != null) {
                    conflictList.add(plugin.getPluginName() + ": 插件已存在, 导入将覆盖");
                }
                pluginList.add(plugin);
                continue;
            }
            if (!xmlPlugin) {
                // The jar is copied into saveDir under its own name, replacing any file of that
                // name there.
                FileUtils.copyFile(jar, new File(saveDir, jar.getName()));
            }
            pluginList.add(pluginRepository.saveAndFlush(plugin));
        }
    }

    @Override
    public List<ParsePlugin> deleteParsePlugin(List<String> ids) {
        logger.info("enter deleteParsePlugin, ids={}", ids);
        // A null list deletes nothing; ids not found are absent from the returned list.
        List<ParsePlugin> plugins = ids == null ? new ArrayList<>() : pluginRepository.findAll(ids);
        pluginRepository.delete(plugins);
        return plugins;
    }

    @Override
    public Page<ParsePlugin> findParsePlugins(String pluginId, String pluginName, String pluginType,
            String orderColumn, String order, int page, int pageSize) throws BaseException {
        ParsePlugin probe = new ParsePlugin();
        probe.setId(StringUtils.trimToNull(pluginId));
        probe.setPluginName(StringUtils.trimToNull(pluginName));
        probe.setPluginSubtype(StringUtils.trimToNull(pluginType));
        return pluginRepository.findAll(Example.of(probe, MATCHER),
                DataManageServiceImpl.pageable(ParsePlugin.class, orderColumn, order, page, pageSize, "pluginName"));
    }

    @Override
    public void updatePriority(Map<String, String> pluginToPriority) throws BaseException {
        logger.info("enter updatePriority, {}", pluginToPriority);
        for (Map.Entry<String, String> entry : pluginToPriority.entrySet()) {
            // The key may be an id or a plugin name: the id is tried first, then the name.
            ParsePlugin plugin = entry.getKey() == null ? null : pluginRepository.findOne(entry.getKey());
            if (plugin == null) {
                plugin = pluginRepository.findByPluginName(entry.getKey());
            }
            // Only public plugins (subtype 06) take a priority; any other key is refused.
            if (plugin == null || !"06".equals(plugin.getPluginSubtype())) {
                throw new ParameterInvalidException(110001, "公共插件" + entry.getKey() + "不存在");
            }
            // isDigits rejects empty strings, signs and decimals, so a priority is a non-negative
            // whole number.
            if (!NumberUtils.isDigits(entry.getValue())) {
                throw new ParameterInvalidException(110001, "优先级必须为数字: " + entry.getValue());
            }
            // A digit string beyond int range throws NumberFormatException here; as with the
            // refusals above, the transaction then rolls back the priorities already set in this
            // call.
            plugin.setPriority(Integer.parseInt(entry.getValue()));
        }
    }

    @Override
    public List<ParsePlugin> getAllPublicPlugin() {
        return new ArrayList<>(pluginRepository.findByPluginSubtypeOrderByPriority("06"));
    }

    @Override
    public ParsePlugin modifyParsePlugin(ParsePlugin plugin) {
        ParsePlugin stored = pluginRepository.findOne(plugin.getId());
        if (stored != null) {
            // Only status is taken from the argument; an unknown id returns null.
            stored.setStatus(plugin.isStatus());
        }
        return stored;
    }

    @Override
    public List<Map<String, String>> getPluginColFromFieldDef(String pluginId, String pluginSubname) {
        ParsePlugin plugin = pluginId == null ? null : pluginRepository.findOne(pluginId);
        List<Map<String, String>> cols = new ArrayList<>();
        if (plugin != null && plugin.getSubnameList() != null) {
            for (ParsePluginSub sub : plugin.getSubnameList()) {
                // A null subname collects the fields of every subname; subnames without fields are
                // skipped.
                if ((pluginSubname == null || pluginSubname.equals(sub.getSubname())) && sub.getFields() != null) {
                    cols.addAll(sub.getFields());
                }
            }
        }
        return cols;
    }
}
