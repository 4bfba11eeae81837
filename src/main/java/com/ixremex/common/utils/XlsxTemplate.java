/*
 * Keeps the bytes of one workbook with a sheet per template type and cuts per-type workbooks from
 * it. Load must run before buildXlsx. Each buildXlsx parses a fresh copy and deletes every sheet
 * whose name differs from the constant's name, so callers may change their copy freely. write then
 * fills that sheet from ImportPrompt's first data row, so an exported file lines up with the
 * import.
 */
package com.ixremex.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导入导出模板: template/basp_import_export_modules.xlsx 中每种模板一页, 页名即模板类型名.
 */
public class XlsxTemplate {

    private static final Logger logger = LoggerFactory.getLogger(XlsxTemplate.class);

    public enum ENUM_TEMPLATE_TYPE {
        /**
         * Constant names must equal sheet names exactly, case included; a constant with no sheet
         * yields a workbook with no sheets.
         */
        COLLECTOR_DB, COLLECTOR_SNMP, COLLECTOR_TEXT, COLLECTOR_WMI,
        DATAMANAGER_FIELD, DATAMANAGER_MAPPING,
        DATAPROCESS_DB, DATAPROCESS_FLOWRATE, DATAPROCESS_NETFLOW, DATAPROCESS_POLICY, DATAPROCESS_SNMP,
        DATAPROCESS_SYSLOG, DATAPROCESS_TEXT, DATAPROCESS_THIRDPART, DATAPROCESS_WMI,
        GROUP_RULE, LOGTYPE
    }

    private static final XlsxTemplate instance = new XlsxTemplate();

    /**
     * Stays null if Load fails or never runs; buildXlsx then fails on the null array and returns
     * null.
     */
    private byte[] template;

    public static XlsxTemplate getInstance() {
        return instance;
    }

    public void Load(String xlsxPath) {
        try {
            template = Files.readAllBytes(Paths.get(xlsxPath));
        } catch (Exception e) {
            // A failed load leaves any previously loaded bytes in place.
            logger.error("can't load xlsx template " + xlsxPath, e);
        }
    }

    /**
     * A new workbook holding only the sheet of this template type; null when the template can't be read.
     */
    public XSSFWorkbook buildXlsx(ENUM_TEMPLATE_TYPE type) {
        try {
            XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(template));
            // Walks from the last index down because removing a sheet shifts the indices of those
            // after it.
            for (int i = workbook.getNumberOfSheets() - 1; i >= 0; i--) {
                if (!workbook.getSheetName(i).equals(type.name())) {
                    workbook.removeSheetAt(i);
                }
            }
            return workbook;
        } catch (Exception e) {
            logger.error("can't build xlsx template " + type, e);
            return null;
        }
    }

    /**
     * Writes the rows into the workbook's first sheet from row 7 on (after the template's seven rows), one cell a
     * value; the workbook's bytes.
     */
    public static byte[] write(XSSFWorkbook workbook, List<List<String>> rows) throws IOException {
        // Two rows land at indices 7 and 8, right where importRows starts reading.
        int r = ImportPrompt.FIRST_ROW;
        for (List<String> values : rows) {
            // Needs at least one sheet; getSheetAt(0) throws on a workbook that buildXlsx left
            // empty.
            XSSFRow row = workbook.getSheetAt(0).createRow(r++);
            for (int c = 0; c < values.size(); c++) {
                row.createCell(c).setCellValue(values.get(c));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }
}
