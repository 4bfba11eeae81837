/*
 * Keeps a table that maps each ref name to a log name. Callers can delete rows by ref name, upsert
 * a single row, or rebuild the whole table from a list. A rebuild validates the entire list,
 * clears the table and upserts each entry inside one transaction. Because `rebuild` calls `update`
 * on `this`, Spring's proxy is bypassed and `update`'s own `@Transactional` plays no part there;
 * the work runs in `rebuild`'s transaction.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.dataprocess.model.DestLogThirdRef;
import com.ixremex.dataprocess.repository.DestLogThirdRefRepository;
import com.ixremex.dataprocess.service.intf.IDestLogThirdRefService;
import com.ixremex.dataprocess.service.request.DestLogThirdRefRequest;

import java.util.List;

import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DestLogThirdRefServiceImpl implements IDestLogThirdRefService {

    @Autowired
    private DestLogThirdRefRepository destLogThirdRefRepository;

    @Autowired
    private Validator validator;

    @Override
    @Transactional
    public void delete(List<String> refNames) throws BaseException {
        destLogThirdRefRepository.deleteByRefNameIn(refNames);
    }

    @Override
    @Transactional
    public void update(DestLogThirdRefRequest request) throws BaseException {
        // The lookup is by ref name. A missing row becomes a new entity keyed by the request's ref
        // name, so this acts as insert-or-replace, and only the log name changes on an existing
        // row.
        DestLogThirdRef ref = destLogThirdRefRepository.findByRefName(request.getRefName());
        if (ref == null) {
            ref = new DestLogThirdRef();
            ref.setRefName(request.getRefName());
        }
        ref.setLogName(request.getLogName());
        destLogThirdRefRepository.save(ref);
    }

    /**
     * The controller's @Valid doesn't reach the list's elements: each is validated here before
     * anything is replaced.
     */
    @Override
    @Transactional
    public void rebuild(List<DestLogThirdRefRequest> requests) throws BaseException {
        for (DestLogThirdRefRequest request : requests) {
            if (!validator.validate(request).isEmpty()) {
                throw new ParameterInvalidException(110001);
            }
        }
        // This is reached only after every element passed validation, so a list with any invalid
        // entry leaves the table untouched. `deleteAllInBatch` issues one bulk delete without
        // loading the entities.
        destLogThirdRefRepository.deleteAllInBatch();
        for (DestLogThirdRefRequest request : requests) {
            update(request);
        }
    }
}
