package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.model.ParsePlugin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

public interface IParsePluginService {

    /**
     * type CODE 为流量插件 (05), XML 为 xml 解析插件 (04), 其它为全部.
     */
    List<ParsePlugin> quickSearchPlugin(String type, String pluginName) throws BaseException;

    List<ParsePlugin> exportParsePlugin(List<String> ids);

    /**
     * 每个 xml 为一个插件, 同名 (或唯一) 的 jar 为其代码. check 时只校验; 否则保存插件 (同名的被覆盖) 并把 jar 复制到 saveDir.
     */
    void importParsePlugin(List<File> jarFiles, List<File> xmlFiles, List<ParsePlugin> pluginList,
            List<String> errorList, List<String> conflictList, boolean check, String saveDir) throws IOException;

    List<ParsePlugin> deleteParsePlugin(List<String> ids);

    /**
     * pluginType 为插件子类型 (04, 05, 06).
     */
    Page<ParsePlugin> findParsePlugins(String pluginId, String pluginName, String pluginType, String orderColumn,
            String order, int page, int pageSize) throws BaseException;

    /**
     * 键为插件 id 或名称, 值为优先级.
     */
    void updatePriority(Map<String, String> pluginToPriority) throws BaseException;

    List<ParsePlugin> getAllPublicPlugin();

    /**
     * 只改状态; 插件不存在时为 null.
     */
    ParsePlugin modifyParsePlugin(ParsePlugin plugin);

    List<Map<String, String>> getPluginColFromFieldDef(String pluginId, String pluginSubname);
}
