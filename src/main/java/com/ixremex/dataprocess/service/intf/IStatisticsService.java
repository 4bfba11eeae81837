/*
 * Contract that returns the policy and rule counts together as one RuleCount.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.dataprocess.service.vo.RuleCount;

public interface IStatisticsService {

    RuleCount getRuleCounts();
}
