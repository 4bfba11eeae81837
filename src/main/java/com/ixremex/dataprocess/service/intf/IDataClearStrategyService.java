/*
 * Saves and reads back the data-clear strategy; the getter takes no key.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;
import com.ixremex.dataprocess.service.vo.DataclearStrategyVO;

public interface IDataClearStrategyService {

    void saveDataClearStrategyForWeb(DataclearStrategyVO vo) throws BaseException;

    /**
     * 保存的策略, 未保存过时为默认策略.
     */
    DataclearStrategyVO getDataClearStrategyForWeb() throws BaseException;
}
