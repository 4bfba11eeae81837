/*
 * Handles the unparsed logs for one source key: it counts them, finds the newest time, returns a
 * decoded detail list, clears them and exports them to Excel. Times come back as millisecond
 * strings, except in the export, which formats them as dates. The detail list and the export both
 * put the newest log first.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.UnparsedLog;
import com.ixremex.collector.repository.UnparsedLogRepository;
import com.ixremex.collector.service.intf.ICommonService;
import com.ixremex.collector.service.vo.UnparsedLogVO;
import com.ixremex.common.exception.ParameterInvalidException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonServiceImpl implements ICommonService {

    @Autowired
    private UnparsedLogRepository unparsedLogRepository;

    @Override
    public int getUnparsedLogNum(String source) {
        // The long count is narrowed to int, the type of LogSource.unparsedLog.
        return (int) unparsedLogRepository.countBySource(source);
    }

    @Override
    public String getLatestTime(String source) {
        UnparsedLog latest = unparsedLogRepository.findFirstBySourceOrderByCollectTimeDesc(source);
        // Returns null when the source has no logs, and LogSourceComparator then sorts that source
        // last.
        return latest == null ? null : String.valueOf(latest.getCollectTime());
    }

    @Override
    public List<UnparsedLogVO> getUnparsedLogDetail(String source, String encode) throws ParameterInvalidException {
        Charset charset;
        try {
            // A blank encode means UTF-8; an unknown or malformed name throws an
            // IllegalArgumentException subclass, which becomes code 110001.
            charset = StringUtils.isBlank(encode) ? Charset.forName("UTF-8") : Charset.forName(encode.trim());
        } catch (IllegalArgumentException e) {
            throw new ParameterInvalidException(110001);
        }
        return unparsedLogRepository.findBySourceOrderByCollectTimeDesc(source).stream()
                .map(log -> new UnparsedLogVO(String.valueOf(log.getCollectTime()), new String(log.getContent(), charset)))
                .collect(Collectors.toList());
    }

    @Override
    public int clearUnparsedLog(String source) {
        unparsedLogRepository.deleteBySource(source);
        // Returns 0, the success code, whatever number of rows was deleted.
        return 0;
    }

    @Override
    public byte[] exportUnpresedLog(String source) throws IOException {
        // A new instance is made per call because SimpleDateFormat instances must not be shared
        // across threads; it uses the server's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("未解析日志");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("采集时间");
            header.createCell(1).setCellValue("未解析日志");
            for (UnparsedLog log : unparsedLogRepository.findBySourceOrderByCollectTimeDesc(source)) {
                // getLastRowNum() + 1 appends below the previous row, so the first log goes to row
                // 1, under the header.
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.createCell(0).setCellValue(format.format(new Date(log.getCollectTime())));
                // Unlike the detail view, the export always decodes content as UTF-8.
                row.createCell(1).setCellValue(new String(log.getContent(), Charset.forName("UTF-8")));
            }
            workbook.write(out);
            // The workbook is written out before try-with-resources closes it, and toByteArray
            // returns a copy of the buffer.
            return out.toByteArray();
        }
    }
}
