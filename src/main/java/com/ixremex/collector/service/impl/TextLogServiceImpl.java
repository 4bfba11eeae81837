/*
 * Manages text log sources on top of the generic LogSourceService, with CRUD, the enable toggles
 * and the filtered lists delegated to the base as in the other log-source services. The rest of
 * the class maps the stored integer codes to the text used in the xlsx template. COLLECT_MODES and
 * CHARSETS are indexed by code: cells turns codes into text for export, and read turns imported
 * text back into codes. The lookup probe sets ip, collect mode and path, find gets 3, and
 * keyColumns also returns 3.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.repository.TextLogRepository;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.request.CreateTextRequest;
import com.ixremex.collector.service.request.ModifyTextRequest;
import com.ixremex.collector.util.ExcelReaderUtil;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.PromptException;
import com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TextLogServiceImpl extends LogSourceService<TextLog> implements ITextLogService {

    @Autowired
    public TextLogServiceImpl(TextLogRepository repository) {
        super(repository, TextLog::new);
    }

    @Override
    public String addTextLog(CreateTextRequest request) throws ObjectNotFoundException {
        return add(request).getId();
    }

    @Override
    public TextLog modifyTextLog(ModifyTextRequest request) throws ObjectNotFoundException {
        return modify(request);
    }

    @Override
    public Map<String, Object> deleteTextLog(List<String> ids) {
        return delete(ids);
    }

    @Override
    public Map<String, Object> startTextLog(List<String> ids) {
        return setEnable(ids, 1);
    }

    @Override
    public Map<String, Object> stopTextLog(List<String> ids) {
        return setEnable(ids, 0);
    }

    @Override
    public List<TextLog> listTextLogInfos(String collectorId, String state, String ip) {
        return list(collectorId, ip, "state", state);
    }

    @Override
    public Page<TextLog> listTextLogInfos(Pageable pageable, String collectorId, String state, String ip) {
        return page(pageable, collectorId, ip, "state", state);
    }

    @Override
    public List<TextLog> getTextLogInfos(String collectorId, String ip) {
        return list(collectorId, ip, null, null);
    }

    @Override
    public Page<TextLog> getTextLogInfos(Pageable pageable, String collectorId, String ip) {
        return page(pageable, collectorId, ip, null, null);
    }

    @Override
    public List<TextLog> getTextLogInfos(String collectorId, String searchKey, int status) {
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<TextLog> getTextLogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }

    /** The collect modes; the index is the stored code. */
    private static final String[] COLLECT_MODES = {"FTP", "SFTP", "本地采集"};

    /** The charsets; the index is the stored code (any other code is read as GB2312). */
    private static final String[] CHARSETS = {"UTF-8", "GB2312"};

    @Override
    public String findDataSourceId(String collectorId, String ip, int collectMode, String path) {
        TextLog probe = new TextLog();
        probe.setIp(ip);
        probe.setCollectMode(collectMode);
        probe.setPath(path);
        return find(collectorId, probe, 3);
    }

    @Override
    public int CollectMode(String text) {
        // This is an exact, case-sensitive match against COLLECT_MODES: "SFTP" gives 1, and
        // unknown text gives ArrayUtils' -1.
        return ArrayUtils.indexOf(COLLECT_MODES, text);
    }

    @Override
    public String Path(String text) {
        // Only trims the text, so a null text throws NullPointerException.
        return text.trim();
    }

    @Override
    protected String[] cells(TextLog log) {
        // Codes outside 0 to 2 export as an empty collect-mode cell, while the charset cell always
        // has a value: code 0 gives UTF-8, and any other code, say 7, gives GB2312.
        return new String[] {log.getIp(), log.getCollectMode() < 0 || log.getCollectMode() > 2 ? ""
                : COLLECT_MODES[log.getCollectMode()],
                log.getPath(), CHARSETS[log.getCharset() == 0 ? 0 : 1]};
    }

    @Override
    protected int keyColumns() {
        // This equals the count of the first three cells, ip, collect mode and path, which are
        // also the probe fields in findDataSourceId.
        return 3;
    }

    @Override
    protected void read(TextLog log, Map<String, String> row) throws PromptException {
        // Column B is trimmed and mapped through CollectMode, so unknown text reaches checked as
        // -1, along with its column label.
        log.setCollectMode(checked(CollectMode(ExcelReaderUtil.getCellValue(row, "B").trim()), "采集方式"));
        log.setPath(text(row, "C", "目录"));
        // Column D must match a CHARSETS entry exactly after trimming; for example, "GB2312" gives
        // 1 and "utf-8" gives -1 before checked sees it.
        log.setCharset(checked(ArrayUtils.indexOf(CHARSETS, ExcelReaderUtil.getCellValue(row, "D").trim()), "字符集"));
    }

    @Override
    protected ENUM_TEMPLATE_TYPE collectorTemplate() {
        return ENUM_TEMPLATE_TYPE.COLLECTOR_TEXT;
    }
}
