/*
 * Loads one xlsx worksheet into a list of per-row maps. Keys are column letters and values are
 * cell text as DataFormatter renders it. Callers run readOneSheet and then getDataList, and use
 * getCellValue to read a column without null checks. The same list object is reused and cleared on
 * each read.
 */
package com.ixremex.collector.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 读取 xlsx 的一页: 每行一个 Map (列字母 "A".."Z" -> 单元格文本), 行号即下标; 空行为空 Map.
 */
public class ExcelReaderUtil {

    private final List<Map<String, String>> dataList = new ArrayList<>();

    /**
     * sheetNo 从 1 开始.
     */
    public void readOneSheet(InputStream in, int sheetNo) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(sheetNo - 1);
            // Cleared only after the workbook and sheet open, so a failed open keeps the previous
            // rows.
            dataList.clear();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Map<String, String> values = new HashMap<>();
                Row row = sheet.getRow(r);
                // Only columns A to Z are read, because keys come from one char; a missing row
                // still adds an empty map, so list indexes match sheet rows.
                for (int c = 0; row != null && c < Math.min(row.getLastCellNum(), 26); c++) {
                    Cell cell = row.getCell(c);
                    String text = cell == null ? "" : formatter.formatCellValue(cell);
                    // Blank or whitespace-only cells are left out, so getCellValue returns "" for
                    // them; kept text is not trimmed.
                    if (!text.trim().isEmpty()) {
                        values.put(String.valueOf((char) ('A' + c)), text);
                    }
                }
                dataList.add(values);
            }
        }
    }

    public List<Map<String, String>> getDataList() {
        // Returns the live list, not a copy, so the next readOneSheet empties it.
        return dataList;
    }

    /**
     * 没有该单元格时为 "".
     */
    public static String getCellValue(Map<String, String> row, String column) {
        String value = row.get(column);
        return value == null ? "" : value;
    }
}
