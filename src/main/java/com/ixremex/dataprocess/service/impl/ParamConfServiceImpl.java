/*
 * Reads and updates parameter entries in ParamConfRepository, each a key with a value, and returns
 * them as ParamConfVO. Update by id requires an existing entry, while update by key creates the
 * entry when the key is unknown. Both then store the new value through one shared save step.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.model.ParamConf;
import com.ixremex.dataprocess.repository.ParamConfRepository;
import com.ixremex.dataprocess.service.intf.IParamConfService;
import com.ixremex.dataprocess.service.request.ParamConfRequest;
import com.ixremex.dataprocess.service.vo.ParamConfVO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ParamConfServiceImpl implements IParamConfService {

    @Autowired
    private ParamConfRepository paramConfRepository;

    @Override
    public ParamConfVO updateParamConf(ParamConfRequest request) throws BaseException {
        // A null id is treated as not found without querying the repository.
        ParamConf conf = request.getId() == null ? null : paramConfRepository.findOne(request.getId());
        if (conf == null) {
            throw new ObjectNotFoundException(110000);
        }
        return save(conf, request);
    }

    @Override
    public ParamConfVO updateParamConfByParamKey(ParamConfRequest request) throws BaseException {
        if (StringUtils.isBlank(request.getParamKey())) {
            throw new ParameterInvalidException(110001);
        }
        // An unknown key is inserted as a new entry rather than rejected.
        ParamConf conf = paramConfRepository.findByParamKey(request.getParamKey());
        if (conf == null) {
            conf = new ParamConf();
            conf.setParamKey(request.getParamKey());
        }
        return save(conf, request);
    }

    private ParamConfVO save(ParamConf conf, ParamConfRequest request) {
        // Only the value is taken from the request; the key and id stay those of the stored or new
        // entry.
        conf.setParamValue(request.getParamValue());
        return new ParamConfVO(paramConfRepository.save(conf));
    }

    @Override
    public List<ParamConfVO> queryList() throws BaseException {
        List<ParamConfVO> list = new ArrayList<>();
        // Every entry, sorted by key.
        for (ParamConf conf : paramConfRepository.findAll(new Sort("paramKey"))) {
            list.add(new ParamConfVO(conf));
        }
        return list;
    }
}
