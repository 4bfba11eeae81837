/*
 * Saves and reads the data-clear strategy as one JSON string under the key dataclear_strategy
 * through SystemConfigRepository. Reading with no stored row gives a fresh DataclearStrategyVO
 * with its field defaults, and DataClearServiceImpl asks for it on each listing, dashboard and
 * delete.
 */
package com.ixremex.dataprocess.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixremex.collector.model.SystemConfig;
import com.ixremex.collector.repository.SystemConfigRepository;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.service.intf.IDataClearStrategyService;
import com.ixremex.dataprocess.service.vo.DataclearStrategyVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 策略以 JSON 存于 system_config.
 */
@Service
public class DataClearStrategyServiceImpl implements IDataClearStrategyService {

    private static final String STRATEGY = "dataclear_strategy";

    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Override
    public void saveDataClearStrategyForWeb(DataclearStrategyVO vo) throws BaseException {
        // hopeSaveDays must be at least 1 and diskThreshold a percentage from 1 to 100; otherwise
        // 110001 and nothing is stored.
        if (vo.getHopeSaveDays() < 1 || vo.getDiskThreshold() < 1 || vo.getDiskThreshold() > 100) {
            throw new ParameterInvalidException(110001);
        }
        systemConfigRepository.save(new SystemConfig(STRATEGY, JSON.toJSONString(vo)));
    }

    @Override
    public DataclearStrategyVO getDataClearStrategyForWeb() throws BaseException {
        SystemConfig config = systemConfigRepository.findOne(STRATEGY);
        // fastjson fills only the properties present in the stored JSON, so missing ones keep the
        // VO's defaults.
        return config == null ? new DataclearStrategyVO() : JSON.parseObject(config.getValue(), DataclearStrategyVO.class);
    }
}
