/*
 * Drives a spreadsheet import and tallies its outcome. importRows reads the sheet, skips the
 * template rows, and hands each non-empty data row to a RowHandler. It sorts any thrown
 * PromptException into errors or conflicts by its extMsg, and result then builds the JSON report.
 * The tallies are unsynchronized instance fields updated by each call.
 */
package com.ixremex.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.util.ExcelReaderUtil;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.PromptException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一次 xlsx 导入的结果: 总行数 total, 成功数 successNum, 错误与冲突 (errorNum/errors, conflictNum/conflicts,
 * 每条为 "第n行: 原因"). 每个非空行调一次 ImportSuccess, 其中报了错误或冲突的不算成功.
 */
public class ImportPrompt {

    /**
     * 导入方式; 接口参数 option 为其序号: 0 模拟导入, 1 忽略已有的配置, 2 覆盖已有的配置.
     */
    public enum ENUM_IMPORT_OPTION {
        /**
         * result reports option.name(), so renaming a constant changes the "option" value in every
         * report.
         */
        verify, ignore, coverage
    }

    /**
     * 模板的前 7 行为说明与表头, 数据从第 8 行 (下标 7) 起.
     */
    public static final int FIRST_ROW = 7;

    /**
     * Returning normally counts the row as imported; throwing PromptException records it as an
     * error or conflict, and any other exception escapes importRows.
     */
    public interface RowHandler {
        void process(Map<String, String> row) throws PromptException;
    }

    private final ENUM_IMPORT_OPTION option;

    /**
     * Starts as the number of rows past the template and drops by one per empty row.
     */
    private int total;

    /**
     * Counts every row passed to the handler, failed or not; result subtracts the problem rows
     * from it.
     */
    private int processed;

    private final List<String> errors = new ArrayList<>();

    private final List<String> conflicts = new ArrayList<>();

    /**
     * A sheet shorter than its template gives total 0.
     */
    public ImportPrompt(ENUM_IMPORT_OPTION option, int total) {
        this.option = option;
        // E.g. a 5-row sheet gives 5 - 7 = -2, which is stored as 0.
        this.total = Math.max(total, 0);
    }

    /**
     * 读取 data 的第一页, 逐个数据行交给 handler; 读取失败为 122008.
     */
    public static JSONObject importRows(byte[] data, ENUM_IMPORT_OPTION option, RowHandler handler)
            throws ParameterInvalidException {
        ExcelReaderUtil excel = new ExcelReaderUtil();
        try {
            excel.readOneSheet(new ByteArrayInputStream(data), 1);
        } catch (Exception e) {
            // Any reading failure becomes the same parameter error, and the original cause is
            // dropped.
            throw new ParameterInvalidException(122008);
        }
        List<Map<String, String>> rows = excel.getDataList();
        ImportPrompt prompt = new ImportPrompt(option, rows.size() - FIRST_ROW);
        // Index 7 is the first data row; with fewer rows the loop never runs.
        for (int i = FIRST_ROW; i < rows.size(); i++) {
            if (rows.get(i).isEmpty()) {
                prompt.TotalRelease();
                continue;
            }
            try {
                handler.process(rows.get(i));
            } catch (PromptException e) {
                // Comparing from the constant keeps a null extMsg from failing; null and 1 both
                // count as errors.
                if (Integer.valueOf(2).equals(e.getExtMsg())) {
                    prompt.AddConflictPrompt(i, e.getMsg());
                } else {
                    prompt.AddErrorPrompt(i, e.getMsg());
                }
            }
            // Reached for failed rows too, which is why result subtracts errors and conflicts.
            // Example: 10 rows with one empty and one error give total 2, processed 2, successNum
            // 1.
            prompt.ImportSuccess();
        }
        return prompt.result();
    }

    /**
     * 一个空行不计入总数.
     */
    public void TotalRelease() {
        total--;
    }

    /**
     * rowIndex 为行的下标 (从 0 起).
     */
    public void AddErrorPrompt(int rowIndex, String msg) {
        // Index 7 becomes "第8行", the row number a spreadsheet shows.
        errors.add("第" + (rowIndex + 1) + "行: " + msg);
    }

    public void AddConflictPrompt(int rowIndex, String msg) {
        conflicts.add("第" + (rowIndex + 1) + "行: " + msg);
    }

    public void ImportSuccess() {
        processed++;
    }

    public JSONObject result() {
        // true makes the fastjson object keep insertion order, so the keys appear in the order
        // written below.
        JSONObject json = new JSONObject(true);
        json.put("option", option.name());
        json.put("total", total);
        json.put("successNum", processed - errors.size() - conflicts.size());
        json.put("errorNum", errors.size());
        json.put("conflictNum", conflicts.size());
        json.put("errors", errors);
        json.put("conflicts", conflicts);
        return json;
    }
}
