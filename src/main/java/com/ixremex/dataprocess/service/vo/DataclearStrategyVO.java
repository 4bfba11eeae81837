/*
 * Strategy bean whose defaults of 180 days and 80 percent stay in force until a setter overrides
 * them.
 */
package com.ixremex.dataprocess.service.vo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 数据清理策略: 期望保留天数 (数据超过它即为超期), 磁盘使用率告警阈值 (百分比).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class DataclearStrategyVO {

    private int hopeSaveDays = 180;

    private int diskThreshold = 80;
}
