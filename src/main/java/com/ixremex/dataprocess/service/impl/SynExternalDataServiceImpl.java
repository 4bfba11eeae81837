/*
 * Inserts, updates or deletes rows of a table in schema kvmap, chosen by type, using SQL built
 * from that table's column list in information_schema. sync reads the columns first, which rejects
 * an unknown type and takes the first column as the key. Each row is checked against those columns
 * before its statement runs. The three public methods roll back on any exception, so a bad later
 * row undoes the rows already written. sendRefreshCmd checks the type the same way before it sends
 * DICT_REFRESH.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.common.SynDataException;
import com.ixremex.dataprocess.service.intf.IKafkaService;
import com.ixremex.dataprocess.service.intf.SynExternalDataService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tables are the value mappings PUT /kvmap/store makes (schema kvmap, the key column first); the names of
 * columns come from information_schema, the values are parameters cast to their column's type.
 */
@Service
public class SynExternalDataServiceImpl implements SynExternalDataService {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private IKafkaService kafkaService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void synAddDataJson(String type, List<Map<String, Object>> data) throws Exception {
        sync(type, data, "insert");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void synUpdateDataJson(String type, List<Map<String, Object>> data) throws Exception {
        sync(type, data, "update");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void synDeleteDataJson(String type, List<Map<String, Object>> data) throws Exception {
        sync(type, data, "delete");
    }

    @Override
    public void sendRefreshCmd(String type) throws Exception {
        // This call is made only for its check, which throws SynDataException for an unknown type;
        // the column map it returns is discarded.
        columns(type);
        kafkaService.sendInnerCmd(InnerCmd.DICT_REFRESH);
    }

    private void sync(String type, List<Map<String, Object>> data, String op) throws Exception {
        Map<String, String> columns = columns(type);
        // The key is the first column by ordinal position, because the LinkedHashMap keeps query
        // order. The map is never empty here, since columns throws in that case.
        String key = columns.keySet().iterator().next();
        String table = "kvmap." + ident(type);
        for (Map<String, Object> row : data) {
            // Every operation needs the key: insert stores it, and update and delete match on it.
            // A key that is present but null counts as missing.
            if (row.get(key) == null) {
                throw new SynDataException("缺少字段:" + key);
            }
            List<String> names = new ArrayList<>();
            List<String> casts = new ArrayList<>();
            List<String> sets = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                // Any field that is not a column rejects the whole call.
                if (!columns.containsKey(e.getKey())) {
                    throw new SynDataException("字段不存在:" + e.getKey());
                }
                // && binds tighter than ||. Insert takes every field, update every field but the
                // key, and delete none.
                if (op.equals("insert") || op.equals("update") && !e.getKey().equals(key)) {
                    names.add(ident(e.getKey()));
                    // Each value is bound as a string and cast to the column's data_type on the
                    // server; for example, {id: 7} on an integer column binds '7' to cast(? as
                    // integer).
                    casts.add("cast(? as " + columns.get(e.getKey()) + ")");
                    // The set clause reuses the cast just added, so names, casts, sets and params
                    // stay aligned by index.
                    sets.add(ident(e.getKey()) + " = " + casts.get(casts.size() - 1));
                    params.add(e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
            String where = " where " + ident(key) + " = cast(? as " + columns.get(key) + ")";
            if (op.equals("insert")) {
                jdbc.update("insert into " + table + " (" + String.join(",", names) + ") values (" + String.join(",", casts)
                        + ")", params.toArray());
            } else if (!op.equals("update") || !sets.isEmpty()) {
                // The key value goes last so that it matches the where placeholder, after any set
                // parameters.
                params.add(String.valueOf(row.get(key)));
                jdbc.update(op.equals("update") ? "update " + table + " set " + String.join(",", sets) + where
                        : "delete from " + table + where, params.toArray());
            }
        }
    }

    /**
     * Column name -> SQL type of kvmap."type", in table order.
     */
    private Map<String, String> columns(String type) throws SynDataException {
        Map<String, String> columns = new LinkedHashMap<>();
        // type is a bound parameter, matched against table_name within schema kvmap only.
        jdbc.query("select column_name, data_type from information_schema.columns where table_schema = 'kvmap'"
                + " and table_name = ? order by ordinal_position", rs -> {
                    columns.put(rs.getString(1), rs.getString(2));
                }, type);
        if (columns.isEmpty()) {
            throw new SynDataException("数据类型不存在:" + type);
        }
        return columns;
    }

    private static String ident(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
