/*
 * Builds an in-memory view of collector and module health from JSON reports on one Kafka topic and
 * answers monitor queries from it. afterPropertiesSet starts a daemon reader that seeks back one
 * day and passes every record to accept. The reader also posts this service's own report every 30
 * seconds and later reads it back like any other. accept updates the collectors, modules and eps
 * maps under the instance lock, and every query that reads them takes the same lock. Service
 * status also comes from connect probes against addresses in the cluster description, and the
 * storage and value map methods run against PostgreSQL through JDBC.
 */
package com.ixremex.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.monitor.bm.Cluster;
import com.ixremex.monitor.bm.YamlConf;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 监控接口. 采集器与各模块把监控报告(JSON)写入 topic ${kafkaTopic}:
 * 采集器 {"sn","name","ip","type"(默认0),"eps","cpu","mem","disk","time"(秒, 缺省为消息时间)},
 * 模块 {"module","ip","eps","cpu","mem","disk","time"}; 本服务以 ${myself} 为模块名每30秒报告自身.
 * 这里读取最近一天的报告并据此回答; 集群描述取自 application.yaml; 存储为本服务的数据库(库即schema).
 */
@Component
public class MonitorApi implements InitializingBean, DisposableBean, Runnable {

    private static final Logger logger = LoggerFactory.getLogger(MonitorApi.class);

    /** 超过这么多秒没有报告即视为离线 */
    private static final long ALIVE_SECONDS = 60;

    /**
     * One day in seconds. It sets how far back the startup seek goes and how old a point may be
     * before accept drops it from a series it is appending to.
     */
    private static final long KEEP_SECONDS = 24 * 3600;

    /**
     * Schema holding one table per value map; kvmapStore creates it if it is missing.
     */
    private static final String KV_SCHEMA = "kvmap";

    /**
     * Bootstrap server list shared by the consumer and the producer.
     */
    @Value("${kafkaAddress}")
    private String kafkaAddress;

    @Value("${kafkaTopic}")
    private String kafkaTopic;

    /**
     * Module name this service reports under, so it shows up in modules and in bmServices like any
     * other module.
     */
    @Value("${myself}")
    private String myself;

    /**
     * A value of 1 makes kafkaProperties add SASL GSSAPI settings; any other value leaves the
     * clients on plain connections.
     */
    @Value("${kerberos.open}")
    private int kerberos;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private TransactionTemplate transaction;

    /**
     * Latest report per collector sn, sorted by sn. It is read and written only while holding this
     * object's monitor, like modules and eps.
     */
    private final Map<String, JSONObject> collectors = new TreeMap<>();

    /**
     * Latest report per module name; each new report replaces the stored one whole.
     */
    private final Map<String, JSONObject> modules = new TreeMap<>();

    /** "c:"+sn 或 "m:"+模块名 -> (时间, eps) */
    private final Map<String, ArrayDeque<double[]>> eps = new HashMap<>();

    /**
     * Volatile so the reader thread sees the change made by destroy without locking; the loop
     * checks it once per poll.
     */
    private volatile boolean running = true;

    private Thread thread;

    /**
     * Filters under the lock, then pages outside it; nr is an out-parameter whose first slot
     * receives the match count before paging. Example: with 5 matches, from 3 and count 10, to =
     * min(5, 13) = 5 and items 3 and 4 are returned. A negative count returns everything from from
     * onward, and a from past the end gives an empty page because the start is clamped to to.
     */
    public JSONArray collectorList(int type, String name, int from, int count, int[] nr) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (this) {
            for (JSONObject c : collectors.values()) {
                String n = c.getString("name");
                // getIntValue reads a missing type as 0, so reports without a type match type 0. A
                // null name matches all collectors, but a report without a name never matches a
                // non-null filter.
                if (c.getIntValue("type") == type && (name == null || (n != null && n.contains(name)))) {
                    // withStat returns a copy, so the stored report is not changed and its stat
                    // reflects the time of this query.
                    list.add(withStat(c));
                }
            }
        }
        nr[0] = list.size();
        int to = count < 0 ? list.size() : Math.min(list.size(), from + count);
        // Copied because subList is a view backed by the local list.
        return new JSONArray(new ArrayList<Object>(list.subList(Math.min(from, to), to)));
    }

    public JSONObject collectorEpsHistory(String id, int start, int period, int density) {
        // The id "*" takes every collector series by its "c:" prefix; any other id selects the
        // single exact key for that sn.
        return history("*".equals(id) ? "c:" : "c:" + id, "*".equals(id), start, period, density);
    }

    public JSONObject moduleEpsHistory(int start, int period, int density) {
        // Every module series, keyed in the result by module name.
        return history("m:", true, start, period, density);
    }

    /**
     * 每个序列 period/density 个点, 第i点为 [start+i*density, start+(i+1)*density) 内报告的eps平均值.
     */
    private synchronized JSONObject history(String key, boolean prefix, int start, int period, int density) {
        // A start of 0 means the window that ends now; otherwise start is an epoch second used as
        // is.
        long from = start == 0 ? now() - period : start;
        // Integer division: period 3600 with density 60 gives 60 buckets. A period shorter than
        // density gives 0 buckets and empty arrays, and a density of 0 throws ArithmeticException.
        int n = period / density;
        // The TreeMap keeps series names sorted in the output.
        JSONObject data = new JSONObject(new TreeMap<String, Object>());
        for (Map.Entry<String, ArrayDeque<double[]>> en : eps.entrySet()) {
            if (prefix ? !en.getKey().startsWith(key) : !en.getKey().equals(key)) {
                continue;
            }
            double[] sum = new double[n];
            int[] num = new int[n];
            for (double[] p : en.getValue()) {
                // Example: with from 1000 and density 60, a point at 1130 lands in bucket
                // floor(130 / 60) = 2. Points before from or past the last bucket are dropped.
                int i = (int) Math.floor((p[0] - from) / density);
                if (i >= 0 && i < n) {
                    sum[i] += p[1];
                    num[i]++;
                }
            }
            JSONArray values = new JSONArray();
            for (int i = 0; i < n; i++) {
                // Empty buckets report 0; the others report the mean rounded to two decimals, so
                // 30 spread over 4 points gives 7.5.
                values.add(num[i] == 0 ? 0 : Math.round(sum[i] / num[i] * 100) / 100.0);
            }
            // Strips the two-character "c:" or "m:" prefix from the series key.
            data.put(en.getKey().substring(2), values);
        }
        // The true argument gives an ordered JSONObject, so start, density and data serialise in
        // insertion order.
        JSONObject json = new JSONObject(true);
        json.put("start", from);
        json.put("density", density);
        json.put("data", data);
        return json;
    }

    public synchronized JSONObject collectorResouce(String id) throws ObjectNotFoundException {
        // Looks up by sn; an unknown sn raises ObjectNotFoundException with code 110000.
        JSONObject c = collectors.get(id);
        if (c == null) {
            throw new ObjectNotFoundException(110000);
        }
        JSONObject json = new JSONObject(true);
        // Only these fields are copied; any that the report lacks are put as null.
        for (String k : new String[] {"sn", "ip", "cpu", "mem", "disk", "time"}) {
            json.put(k, c.get(k));
        }
        json.put("stat", withStat(c).get("stat"));
        return json;
    }

    public JSONObject bmLoginURL() {
        JSONObject json = new JSONObject();
        // Calls cluster() on every request, so the description is resolved again from the conf.dir
        // path each time.
        json.put("url", YamlConf.bm_login_url.eval(cluster().json));
        return json;
    }

    /** 各节点及其上的服务, 有一个服务正常即节点正常 */
    public JSONObject bmNodes() {
        Map<String, JSONObject> nodes = new TreeMap<>();
        // Reruns every connect probe through bmServices, so each unreachable described address can
        // add up to one second to this call.
        for (Object o : bmServices().getJSONArray("services")) {
            JSONObject s = (JSONObject) o;
            JSONObject node = nodes.get(s.getString("ip"));
            if (node == null) {
                node = new JSONObject(true);
                node.put("ip", s.getString("ip"));
                node.put("stat", 0);
                node.put("services", new JSONArray());
                nodes.put(s.getString("ip"), node);
            }
            node.getJSONArray("services").add(s.getString("name"));
            node.put("stat", Math.max(node.getIntValue("stat"), s.getIntValue("stat")));
        }
        return wrap("nodes", nodes.values());
    }

    /** 各节点最近一次模块报告中的负载 */
    public synchronized JSONObject bmLoad() {
        Map<String, JSONObject> nodes = new TreeMap<>();
        for (JSONObject m : modules.values()) {
            JSONObject last = nodes.get(m.getString("ip"));
            // Keeps, for each ip, the module report with the largest time. The comparison is
            // strict, so on equal times the module that comes first in name order wins.
            if (last == null || last.getLongValue("time") < m.getLongValue("time")) {
                JSONObject node = new JSONObject(true);
                for (String k : new String[] {"ip", "cpu", "mem", "disk", "time"}) {
                    node.put(k, m.get(k));
                }
                nodes.put(m.getString("ip"), node);
            }
        }
        return wrap("nodes", nodes.values());
    }

    /** 集群描述中的服务(以能否连接判断状态)及报告过的模块 */
    public JSONObject bmServices() {
        List<JSONObject> list = new ArrayList<>();
        Map<String, Object> json = cluster().json;
        // Each described entry is a comma-separated host:port list; an entry that evaluates to
        // null yields no services.
        String[][] described = {{"zookeeper", (String) YamlConf.kafka_zk_list.eval(json)},
                {"kafka", (String) YamlConf.kafka_broker_list.eval(json)},
                {"elasticsearch", (String) YamlConf.es_http_list.eval(json)},
                {"yarn", (String) YamlConf.yarn_rm.eval(json)}};
        for (String[] d : described) {
            for (String address : d[1] == null ? new String[0] : d[1].split(",")) {
                // Every address must be host:port. Without a port, hp[1] throws
                // ArrayIndexOutOfBoundsException, and a non-numeric port throws
                // NumberFormatException; either one fails the whole call.
                String[] hp = address.trim().split(":");
                JSONObject s = new JSONObject(true);
                s.put("name", d[0]);
                s.put("ip", hp[0]);
                s.put("port", Integer.parseInt(hp[1]));
                // Probe with a one-second connect timeout; stat is 1 only when the connection
                // succeeds.
                s.put("stat", reachable(hp[0], Integer.parseInt(hp[1])) ? 1 : 0);
                list.add(s);
            }
        }
        // The probes above run before the lock is taken, so slow connects do not hold up accept.
        synchronized (this) {
            for (JSONObject m : modules.values()) {
                // A module entry keeps all of its report fields, renames module to name, and adds
                // a stat based on the report's age.
                JSONObject s = withStat(m);
                s.put("name", m.getString("module"));
                s.remove("module");
                list.add(s);
            }
        }
        return wrap("services", list);
    }

    /**
     * 存储的目录: [{db, tables:[{name, desc, fields:[{name, type}]}]}], db/table 为 null 表示全部.
     */
    public JSONArray storageStruct(String db, String table, boolean includeColumn) {
        Map<String, JSONObject> dbs = new TreeMap<>();
        // The cast(? as text) is null test lets one statement treat a null db or table as no
        // filter, which is why each value is bound twice. Only ordinary tables and views (relkind
        // r and v) outside the system schemas are listed, ordered by schema and then by name.
        List<Map<String, Object>> rows = jdbc.queryForList("select n.nspname, c.relname, obj_description(c.oid, 'pg_class') descr"
                + " from pg_class c join pg_namespace n on n.oid = c.relnamespace where c.relkind in ('r', 'v')"
                + " and n.nspname not in ('pg_catalog', 'information_schema') and n.nspname not like 'pg_toast%'"
                + " and (cast(? as text) is null or n.nspname = ?) and (cast(? as text) is null or c.relname = ?)"
                + " order by 1, 2", db, db, table, table);
        for (Map<String, Object> row : rows) {
            String schema = (String) row.get("nspname");
            JSONObject d = dbs.get(schema);
            if (d == null) {
                d = new JSONObject(true);
                d.put("db", schema);
                d.put("tables", new JSONArray());
                dbs.put(schema, d);
            }
            JSONObject t = new JSONObject(true);
            t.put("name", row.get("relname"));
            t.put("desc", row.get("descr"));
            if (includeColumn) {
                // Runs one extra catalog query per table when columns are requested.
                t.put("fields", jdbc.queryForList("select column_name as name, data_type as type from information_schema.columns"
                        + " where table_schema = ? and table_name = ? order by ordinal_position", schema, row.get("relname")));
            }
            d.getJSONArray("tables").add(t);
        }
        return new JSONArray(new ArrayList<Object>(dbs.values()));
    }

    /**
     * 建(或重建)表 kvmap."kvid", 列为 kname/vname, 表注释为 kvname; map_info 每项为 {kname值: key, vname值: value}.
     * 不认识的类型或写入失败返回 false.
     */
    public boolean kvmapStore(String kvname, String kvid, String kname, String ktype, String vname, String vtype,
            JSONArray mapInfo) {
        // Unknown type names return false before the database is touched; a null type throws
        // NullPointerException from sqlType instead, because that call sits outside the try.
        String kt = sqlType(ktype), vt = sqlType(vtype);
        if (kt == null || vt == null) {
            return false;
        }
        // ident quotes kvid, so mixed case and special characters stay part of a single
        // identifier.
        String t = KV_SCHEMA + "." + ident(kvid);
        try {
            // The statements run inside the transaction callback. Any exception rolls the
            // transaction back and is caught below, and the method returns false.
            return transaction.execute(status -> {
                jdbc.execute("create schema if not exists " + KV_SCHEMA);
                jdbc.execute("drop table if exists " + t);
                // The key column is the primary key, so a duplicate key in mapInfo makes its
                // insert fail and the whole store return false.
                jdbc.execute("create table " + t + " (" + ident(kname) + " " + kt + " primary key, " + ident(vname) + " " + vt + ")");
                // The database's quote_literal turns kvname into a SQL string literal, because
                // COMMENT ON does not accept bind parameters.
                jdbc.execute("comment on table " + t + " is " + jdbc.queryForObject("select quote_literal(?)", String.class, kvname));
                // A null mapInfo leaves the new table empty.
                for (int i = 0; mapInfo != null && i < mapInfo.size(); i++) {
                    JSONObject item = mapInfo.getJSONObject(i);
                    // The kname and vname values are used as JSON keys into each item. Values are
                    // bound as text and cast by PostgreSQL, so "abc" for an integer column fails
                    // the store. A missing key binds null, which the primary key column rejects.
                    jdbc.update("insert into " + t + " values (cast(? as " + kt + "), cast(? as " + vt + "))",
                            item.getString(kname), item.getString(vname));
                }
                return true;
            });
        } catch (Exception e) {
            logger.error("store kvmap " + kvid + " failed", e);
            return false;
        }
    }

    /**
     * Case-insensitive mapping to PostgreSQL types; "Long" gives bigint and "ip" gives text. A
     * null type throws NullPointerException.
     */
    private static String sqlType(String type) {
        switch (type.toLowerCase()) {
            case "string": case "text": case "ip": return "text";
            case "int": case "integer": return "integer";
            case "long": case "bigint": return "bigint";
            case "float": case "double": return "double precision";
            case "boolean": return "boolean";
            default: return null;
        }
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
     */
    private static String ident(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static JSONObject wrap(String key, java.util.Collection<JSONObject> list) {
        JSONObject json = new JSONObject();
        json.put(key, new JSONArray(new ArrayList<Object>(list)));
        return json;
    }

    /**
     * The copy is shallow, so callers can add fields without changing the stored report. stat is 1
     * while the report time is at most ALIVE_SECONDS old: a time of 1000 counts as live until now
     * passes 1060. A missing time reads as 0 and counts as offline.
     */
    private static JSONObject withStat(JSONObject report) {
        JSONObject json = new JSONObject(new LinkedHashMap<>(report));
        json.put("stat", now() - report.getLongValue("time") <= ALIVE_SECONDS ? 1 : 0);
        return json;
    }

    /**
     * Epoch seconds, the same unit as report times and eps points.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean reachable(String host, int port) {
        // Any exception, including a timeout or an unknown host, counts as unreachable;
        // try-with-resources closes the socket in every case.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Cluster cluster() {
        // If conf.dir is not set, string concatenation makes the path begin with "null".
        return Cluster.clusterFrom(System.getProperty("conf.dir") + File.separator + "application.yaml");
    }

    /**
     * The reader thread calls this once per record. Being synchronized, it excludes the query
     * methods while it updates the shared maps.
     */
    synchronized void accept(String value, long timestamp) {
        // Malformed JSON throws here; run catches the exception and logs the record as a bad
        // report.
        JSONObject report = JSON.parseObject(value);
        if (!report.containsKey("time")) {
            // Kafka record timestamps are milliseconds while reports carry seconds, hence the
            // division.
            report.put("time", timestamp / 1000);
        }
        String key;
        // A report with an sn counts as a collector even if it also names a module. A report with
        // neither is ignored and adds no eps point.
        if (report.getString("sn") != null) {
            key = "c:" + report.getString("sn");
            collectors.put(report.getString("sn"), report);
        } else if (report.getString("module") != null) {
            key = "m:" + report.getString("module");
            modules.put(report.getString("module"), report);
        } else {
            return;
        }
        ArrayDeque<double[]> series = eps.computeIfAbsent(key, k -> new ArrayDeque<>());
        // A missing eps reads as 0.0. Points are appended in arrival order, not sorted by time.
        series.add(new double[] {report.getLongValue("time"), report.getDoubleValue("eps")});
        // Pruning stops at the first point younger than a day, so an older point behind it stays
        // until it reaches the head.
        while (!series.isEmpty() && series.peekFirst()[0] < now() - KEEP_SECONDS) {
            series.pollFirst();
        }
    }

    /** 读报告并每30秒报告自身 */
    @Override
    public void run() {
        Properties props = kafkaProperties();
        // Offsets are never committed; each start positions the reader by time instead, and with
        // assign rather than subscribe no consumer group is involved.
        props.put("enable.auto.commit", "false");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        Properties producerProps = kafkaProperties();
        producerProps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        long lastReport = 0;
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props);
                KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps)) {
            Map<TopicPartition, Long> since = new HashMap<>();
            for (PartitionInfo p : consumer.partitionsFor(kafkaTopic)) {
                // Target is one day back, in milliseconds, for every partition of the topic.
                since.put(new TopicPartition(kafkaTopic, p.partition()), (now() - KEEP_SECONDS) * 1000);
            }
            consumer.assign(since.keySet());
            // Seeking to the end first means a partition with no record newer than the target
            // stays at its end. offsetsForTimes returns null for such a partition, so only
            // partitions with a match move back.
            consumer.seekToEnd(since.keySet());
            for (Map.Entry<TopicPartition, OffsetAndTimestamp> en : consumer.offsetsForTimes(since).entrySet()) {
                if (en.getValue() != null) {
                    consumer.seek(en.getKey(), en.getValue().offset());
                }
            }
            while (running) {
                // The first pass sends at once because lastReport starts at 0. After that, a
                // report goes out every 30 seconds, checked between polls of up to one second, so
                // it can lag by about a second.
                if (System.currentTimeMillis() - lastReport >= 30000) {
                    lastReport = System.currentTimeMillis();
                    // Sent with no key and without waiting for the result. The same consumer later
                    // reads it back, which is how this service appears in modules.
                    producer.send(new ProducerRecord<String, String>(kafkaTopic, selfReport()));
                }
                for (ConsumerRecord<String, String> record : consumer.poll(java.time.Duration.ofSeconds(1))) {
                    try {
                        // A bad record is logged and skipped, so one malformed report cannot stop
                        // the loop.
                        accept(record.value(), record.timestamp());
                    } catch (Exception e) {
                        logger.warn("bad monitor report: {}", record.value());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside per-record handling, including an exception from selfReport,
            // ends the reader thread, and nothing here restarts it.
            logger.error("monitor report reader stopped", e);
        }
    }

    private String selfReport() throws Exception {
        // Uses the com.sun extension of the operating system bean to get system-wide CPU and
        // physical memory figures.
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Disk usage is measured on the file system holding base.dir, which defaults to the
        // working directory.
        File disk = new File(System.getProperty("base.dir", "."));
        JSONObject json = new JSONObject();
        json.put("module", myself);
        // getLocalHost can throw; the exception leaves the loop in run and stops the reader.
        json.put("ip", InetAddress.getLocalHost().getHostAddress());
        // This service reports no event rate of its own.
        json.put("eps", 0);
        // getSystemCpuLoad returns a negative value when the load is unavailable, which is clamped
        // to 0 here; a load of 0.37 becomes 37.
        json.put("cpu", Math.round(Math.max(0, os.getSystemCpuLoad()) * 100));
        // Percent used: 4 GB free out of 16 GB gives 75.
        json.put("mem", Math.round(100 - 100.0 * os.getFreePhysicalMemorySize() / os.getTotalPhysicalMemorySize()));
        json.put("disk", Math.round(100 - 100.0 * disk.getUsableSpace() / disk.getTotalSpace()));
        json.put("time", now());
        return json.toJSONString();
    }

    /**
     * Each call returns a fresh Properties object, so the additions made for the consumer and the
     * producer stay separate.
     */
    private Properties kafkaProperties() {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaAddress);
        if (kerberos == 1) {
            properties.put("sasl.kerberos.service.name", "kafka");
            properties.put("sasl.mechanism", "GSSAPI");
            properties.put("security.protocol", "SASL_PLAINTEXT");
        }
        return properties;
    }

    @Override
    public void afterPropertiesSet() {
        // Runs after injection, so the @Value fields and JdbcTemplate are already set when the
        // thread reads them. The thread is a daemon, so it does not keep the JVM alive.
        thread = new Thread(this, "monitor-report");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void destroy() throws Exception {
        // The loop sees the flag within about one poll interval. join waits at most five seconds
        // and then returns even if the thread is still running.
        running = false;
        thread.join(5000);
    }
}
