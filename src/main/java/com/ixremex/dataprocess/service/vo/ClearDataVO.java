package com.ixremex.dataprocess.service.vo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 一份可清理的数据: 一种日志在一个存储中一天或一月的数据, ES 的索引 (dataName 为索引名) 或 Hive 表的分区 (dataName 为
 * 分区目录名). saveDays 为其已保存天数; exceedHope 1 为超过期望保留天数; importance "1" 为仍在最小保留天数内, 不能删除.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ClearDataVO {

    private String logTypeName;

    private String storeType;

    private String dataName;

    private String partitionType;

    private String dataDate;

    private int saveDays;

    private long dataSize;

    private int minSaveDays;

    private int exceedHope;

    private String importance;
}
