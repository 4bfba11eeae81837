/*
 * Builds the list of dated log data per store, judges it against the clear strategy, reports disk
 * load and deletes chosen items. listAll drives all of it: for each DestLogStore it asks
 * Elasticsearch or WebHDFS for the current indices or partitions, and toVO turns each dated name
 * into a ClearDataVO with its age, exceeded flag and importance. The dashboard, the paged list and
 * the delete each rebuild that list from live calls, so nothing is cached between requests. Remote
 * answers pass through required, which turns a missing reply into ServerException 101.
 */
package com.ixremex.dataprocess.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.exception.ServerException;
import com.ixremex.common.utils.HttpRequest;
import com.ixremex.dataprocess.model.DestLogStore;
import com.ixremex.dataprocess.repository.DestlogStoreRepository;
import com.ixremex.dataprocess.service.intf.IDataClearService;
import com.ixremex.dataprocess.service.intf.IDataClearStrategyService;
import com.ixremex.dataprocess.service.vo.ClearDataVO;
import com.ixremex.dataprocess.service.vo.DataclearStrategyVO;
import com.ixremex.dataprocess.service.vo.DiskLoadVO;
import com.ixremex.dataprocess.service.vo.PageVo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * A log type's data in Elasticsearch (SE) are its indices "<log name>-<yyyy.MM.dd>" (or "-<yyyy.MM>"), at es_http_list;
 * in Hive (DW) its table's partitions "<column>=<yyyyMMdd>" (or "=<yyyyMM>"), the directories
 * "<hive_warehouse>/<log name>/<partition>" on WebHDFS (config.hadoop.webhdfs). Log names are lower-cased there.
 */
@Service
public class DataClearServiceImpl implements IDataClearService {

    /**
     * Year and month with an optional day, each part optionally led by '.' or '-': yyyy.MM.dd,
     * yyyyMMdd and yyyy-MM all match the whole text; group 3 is null for a month.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{4})[.-]?(\\d{2})(?:[.-]?(\\d{2}))?");

    @Value("${config.hadoop.webhdfs}")
    private String webhdfs;

    /**
     * Path put straight after /webhdfs/v1, so it has to begin with '/'.
     */
    @Value("${config.hadoop.hive_warehouse}")
    private String warehouse;

    @Autowired
    private DestlogStoreRepository destlogStoreRepository;

    @Autowired
    private IDataClearStrategyService dataClearStrategyService;

    @Override
    public DiskLoadVO getDataclearDashboardForWeb() throws BaseException {
        DataclearStrategyVO strategy = dataClearStrategyService.getDataClearStrategyForWeb();
        List<ClearDataVO> data = listAll(strategy);
        long esTotal = 0;
        long esUsed = 0;
        // Sums disk.total and disk.used over the Elasticsearch node rows of _cat/allocation;
        // bytes=b makes them plain byte counts, and a row without a figure adds 0.
        for (Object node : (JSONArray) required(EsRest.call("GET", "/_cat/allocation?format=json&bytes=b", null))) {
            esTotal += ((JSONObject) node).getLongValue("disk.total");
            esUsed += ((JSONObject) node).getLongValue("disk.used");
        }
        // Reads capacity and used from the FsStatus object returned for the warehouse path; no
        // reply fails the whole dashboard.
        JSONObject fs = ((JSONObject) required(hdfs("GET", "/?op=GETSTATUS"))).getJSONObject("FsStatus");
        DiskLoadVO load = new DiskLoadVO();
        load.setDiskThreshold(strategy.getDiskThreshold());
        // SE is added before DW, so the stores list always holds Elasticsearch first.
        load.getStores().add(storeLoad("SE", esTotal, esUsed, data, strategy));
        load.getStores().add(storeLoad("DW", fs.getLongValue("capacity"), fs.getLongValue("used"), data, strategy));
        return load;
    }

    @Override
    public PageVo<ClearDataVO> getClearDataListForWebDefault(String orderColumn, String order, int pageSize, int page)
            throws BaseException {
        // An exceedHope of -1 and null or empty filters switch every filter off, leaving only
        // sorting and paging.
        return getClearDataListForWebQuery(null, null, -1, null, null, orderColumn, order, pageSize, page);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PageVo<ClearDataVO> getClearDataListForWebQuery(String likeQuery, String storeType, int exceedHope,
            String importance, String partitionType, String orderColumn, String order, int pageSize, int page)
            throws BaseException {
        // A null or empty sort column means dataDate; any column must be a readable ClearDataVO
        // property, else 110001.
        String column = StringUtils.isEmpty(orderColumn) ? "dataDate" : orderColumn;
        // Page starts at 1 here, unlike DataManageServiceImpl.pageable, which starts at 0.
        if (page < 1 || pageSize < 1 || !new BeanWrapperImpl(ClearDataVO.class).isReadableProperty(column)) {
            throw new ParameterInvalidException(110001);
        }
        List<ClearDataVO> list = new ArrayList<>();
        for (ClearDataVO vo : listAll(dataClearStrategyService.getDataClearStrategyForWeb())) {
            // likeQuery is a case-sensitive substring of the log type or data name; a null
            // storeType skips its test but an empty one matches no item, and any negative
            // exceedHope skips its test.
            if ((StringUtils.isEmpty(likeQuery) || vo.getLogTypeName().contains(likeQuery) || vo.getDataName().contains(likeQuery))
                    && (storeType == null || storeType.equals(vo.getStoreType()))
                    && (exceedHope < 0 || exceedHope == vo.getExceedHope())
                    && (StringUtils.isEmpty(importance) || importance.equals(vo.getImportance()))
                    && (StringUtils.isEmpty(partitionType) || partitionType.equals(vo.getPartitionType()))) {
                list.add(vo);
            }
        }
        // Sorts by the property read through BeanWrapperImpl, cast to Comparable; nulls come first
        // ascending and last when reversed.
        Comparator<ClearDataVO> comparator = Comparator.comparing(
                vo -> (Comparable) new BeanWrapperImpl(vo).getPropertyValue(column),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        // Only "desc", in any case, reverses; any other value, null included, sorts ascending.
        list.sort("desc".equalsIgnoreCase(order) ? comparator.reversed() : comparator);
        PageVo<ClearDataVO> result = new PageVo<>();
        result.setTotal(list.size());
        result.setPage(page);
        result.setPageSize(pageSize);
        // Long arithmetic keeps a huge page number from overflowing, and from is clamped to the
        // list size, so a page past the end has no data while total still counts every match: 23
        // matches, pageSize 10, page 3 gives from 20 and items 20 to 22.
        int from = (int) Math.min((long) (page - 1) * pageSize, list.size());
        // Copied because subList is only a view of list.
        result.setData(new ArrayList<>(list.subList(from, Math.min(from + pageSize, list.size()))));
        return result;
    }

    @Override
    public void updateMinSaveDays(String logTypeName, String storeType, int minSaveDays) throws BaseException {
        List<DestLogStore> stores = new ArrayList<>();
        // Filtering runs in memory over every store row; an empty logTypeName or storeType matches
        // anything, so both empty update every row.
        for (DestLogStore store : destlogStoreRepository.findAll()) {
            if ((StringUtils.isEmpty(logTypeName) || logTypeName.equals(store.getLogName()))
                    && (StringUtils.isEmpty(storeType) || storeType.equals(store.getStoreType()))) {
                store.setMinSaveDays(minSaveDays);
                stores.add(store);
            }
        }
        // Nothing matched: ObjectNotFoundException 110000 and nothing is saved.
        if (stores.isEmpty()) {
            throw new ObjectNotFoundException(110000);
        }
        // The new minimum only takes effect when toVO reads it on the next listing, which changes
        // importance flags without touching any data.
        destlogStoreRepository.save(stores);
    }

    @Override
    public void deleteClearDataVoForWeb(List<ClearDataVO> list) throws BaseException {
        Map<String, ClearDataVO> current = new HashMap<>();
        for (ClearDataVO vo : listAll(dataClearStrategyService.getDataClearStrategyForWeb())) {
            // Keyed by the triple storeType/logTypeName/dataName, which the caller sends back for
            // each item.
            current.put(vo.getStoreType() + "/" + vo.getLogTypeName() + "/" + vo.getDataName(), vo);
        }
        List<ClearDataVO> found = new ArrayList<>();
        // Every requested item is checked before anything is deleted: one unknown item (110000) or
        // one important item (146001) ends the call with nothing removed.
        for (ClearDataVO item : list) {
            ClearDataVO vo = current.get(item.getStoreType() + "/" + item.getLogTypeName() + "/" + item.getDataName());
            if (vo == null) {
                throw new ObjectNotFoundException(110000);
            }
            if ("1".equals(vo.getImportance())) {
                throw new ParameterInvalidException(146001);
            }
            found.add(vo);
        }
        // Deletes go one by one; if a reply is missing, ServerException stops the loop and the
        // items already deleted stay deleted.
        for (ClearDataVO vo : found) {
            // SE drops the whole index by name; DW removes the partition directory recursively
            // under the lower-cased table directory.
            required("SE".equals(vo.getStoreType()) ? EsRest.call("DELETE", "/" + vo.getDataName(), null)
                    : hdfs("DELETE", "/" + vo.getLogTypeName().toLowerCase() + "/" + vo.getDataName() + "?op=DELETE&recursive=true"));
        }
    }

    @Override
    public Map<String, Object> getDataClearInfoForSoc() throws BaseException {
        // fastjson turns the DiskLoadVO into a JSONObject, which is a Map keyed by the bean's
        // property names.
        return (JSONObject) JSON.toJSON(getDataclearDashboardForWeb());
    }

    private List<ClearDataVO> listAll(DataclearStrategyVO strategy) throws BaseException {
        List<ClearDataVO> all = new ArrayList<>();
        // Fetched once on the first SE store and shared by the rest; with no SE store
        // Elasticsearch is never called.
        JSONArray indices = null;
        for (DestLogStore store : destlogStoreRepository.findAll()) {
            // Lower-cased to match the index and table names.
            String name = store.getLogName().toLowerCase();
            if ("SE".equals(store.getStoreType())) {
                if (indices == null) {
                    indices = (JSONArray) required(EsRest.call("GET", "/_cat/indices?format=json&bytes=b", null));
                }
                for (Object o : indices) {
                    String index = ((JSONObject) o).getString("index");
                    // A bare prefix test can reach another log's indices, such as web- against
                    // web-proxy-<date>, but their remainder then fails DATE and they are skipped.
                    ClearDataVO vo = index.startsWith(name + "-") ? toVO(store, index, index.substring(name.length() + 1), strategy) : null;
                    if (vo != null) {
                        // store.size in bytes because of bytes=b; it counts replica shards too.
                        vo.setDataSize(((JSONObject) o).getLongValue("store.size"));
                        all.add(vo);
                    }
                }
            } else if ("DW".equals(store.getStoreType())) {
                // A table not written yet has no directory: it has no data.
                Object dir = hdfs("GET", "/" + name + "?op=LISTSTATUS");
                // Each FileStatus entry's pathSuffix is a child name; only names with '=' count as
                // partitions, and the date is the text after the first '='.
                for (Object o : dir == null ? new JSONArray() : ((JSONObject) dir).getJSONObject("FileStatuses").getJSONArray("FileStatus")) {
                    String partition = ((JSONObject) o).getString("pathSuffix");
                    ClearDataVO vo = partition.contains("=") ? toVO(store, partition, partition.substring(partition.indexOf('=') + 1), strategy) : null;
                    if (vo != null) {
                        // One GETCONTENTSUMMARY call per partition; length is the logical byte
                        // size, not the replicated space.
                        JSONObject summary = (JSONObject) required(hdfs("GET", "/" + name + "/" + partition + "?op=GETCONTENTSUMMARY"));
                        vo.setDataSize(summary.getJSONObject("ContentSummary").getLongValue("length"));
                        all.add(vo);
                    }
                }
            }
        }
        return all;
    }

    /**
     * Null when dateText is no day or month; a month's data is as old as its last day.
     */
    private static ClearDataVO toVO(DestLogStore store, String dataName, String dateText, DataclearStrategyVO strategy) {
        Matcher m = DATE.matcher(dateText);
        LocalDate start;
        try {
            // LocalDate.of throws DateTimeException, a RuntimeException, for month 13 or day 31 of
            // a 30-day month, which also gives null.
            start = m.matches() ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    m.group(3) == null ? 1 : Integer.parseInt(m.group(3))) : null;
        } catch (RuntimeException e) {
            start = null;
        }
        if (start == null) {
            return null;
        }
        // A day in group 3 marks a daily item; otherwise the date is the first of the month.
        boolean day = m.group(3) != null;
        ClearDataVO vo = new ClearDataVO();
        vo.setLogTypeName(store.getLogName());
        vo.setStoreType(store.getStoreType());
        vo.setDataName(dataName);
        vo.setPartitionType(day ? "day" : "month");
        // ISO text, yyyy-MM-dd or yyyy-MM, so the default sort on dataDate as a String runs in
        // date order.
        vo.setDataDate(day ? start.toString() : start.toString().substring(0, 7));
        // Counted in whole days up to today in the system zone; later dates clamp to 0. A daily
        // index from 10 days ago gives 10, and a partition for the current month ends in the
        // future, giving 0.
        vo.setSaveDays((int) Math.max(0, ChronoUnit.DAYS.between(day ? start : start.plusMonths(1).minusDays(1), LocalDate.now())));
        // A store without a minimum counts as 0, so none of its items can be important.
        vo.setMinSaveDays(store.getMinSaveDays() == null ? 0 : store.getMinSaveDays());
        // Strictly older than hopeSaveDays; an age equal to it is not exceeded.
        vo.setExceedHope(vo.getSaveDays() > strategy.getHopeSaveDays() ? 1 : 0);
        // Importance "1" blocks deletion in deleteClearDataVoForWeb: the item is younger than the
        // store's minimum.
        vo.setImportance(vo.getSaveDays() < vo.getMinSaveDays() ? "1" : "0");
        return vo;
    }

    private static DiskLoadVO.StoreLoad storeLoad(String storeType, long total, long used, List<ClearDataVO> data,
            DataclearStrategyVO strategy) {
        DiskLoadVO.StoreLoad load = new DiskLoadVO.StoreLoad();
        load.setStoreType(storeType);
        load.setTotalSize(total);
        load.setUsedSize(used);
        // Only the listed dated items of this store type, so it can be well below usedSize, which
        // counts everything on the disks.
        load.setDataSize(data.stream().filter(vo -> storeType.equals(vo.getStoreType())).mapToLong(ClearDataVO::getDataSize).sum());
        load.setUsedPercent(percent(used, total));
        // Overloaded once usedPercent reaches diskThreshold, which DataClearStrategyServiceImpl
        // keeps between 1 and 100.
        load.setOverload(load.getUsedPercent() >= strategy.getDiskThreshold());
        return load;
    }

    private static double percent(long used, long total) {
        // Two decimals: used 1 and total 3 give round(3333.33) / 100 = 33.33; total 0 gives 0
        // instead of dividing by zero.
        return total == 0 ? 0 : Math.round(used * 10000.0 / total) / 100.0;
    }

    private Object hdfs(String method, String path) {
        // path already carries its op query string, so the URL is complete once joined.
        String url = "http://" + webhdfs + "/webhdfs/v1" + warehouse + path;
        // Only DELETE is sent as a delete; any other method is sent as GET.
        String answer = "DELETE".equals(method) ? HttpRequest.doDelete(url) : HttpRequest.doGet(url);
        // Null when HttpRequest gives no answer, which listAll treats as a table not yet written.
        return answer == null ? null : JSON.parse(answer);
    }

    private static Object required(Object answer) throws BaseException {
        // Lets callers cast the answer directly, since null is ruled out here.
        if (answer == null) {
            throw new ServerException(101);
        }
        return answer;
    }
}
