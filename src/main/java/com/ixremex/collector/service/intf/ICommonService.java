package com.ixremex.collector.service.intf;

import com.ixremex.collector.service.vo.UnparsedLogVO;
import com.ixremex.common.exception.ParameterInvalidException;

import java.io.IOException;
import java.util.List;

/**
 * 未解析日志, 按来源 source (日志源配置的 id 或数据处理策略的名称) 保存.
 */
public interface ICommonService {

    int getUnparsedLogNum(String source);

    /**
     * 最近一条的采集时间 (毫秒数), 没有时为 null.
     */
    String getLatestTime(String source);

    /**
     * 全部未解析日志, 新的在前, 内容按字符集 encode (为空时 UTF-8) 解码; 不支持的字符集为 110001.
     */
    List<UnparsedLogVO> getUnparsedLogDetail(String source, String encode) throws ParameterInvalidException;

    /**
     * 清除全部未解析日志; 返回 0.
     */
    int clearUnparsedLog(String source);

    /**
     * 全部未解析日志 (新的在前, UTF-8 解码) 的 xlsx: 表头行 "采集时间", "未解析日志", 一条一行.
     */
    byte[] exportUnpresedLog(String source) throws IOException;
}
