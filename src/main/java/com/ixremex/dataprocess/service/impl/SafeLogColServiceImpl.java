/*
 * Reads pages of safe-log column records through their JPA repository, either as the bare content
 * or as a full Page with its total.
 */
package com.ixremex.dataprocess.service.impl;

import com.ixremex.dataprocess.model.SafeLogCol;
import com.ixremex.dataprocess.repository.SafeLogColJpaRepository;
import com.ixremex.dataprocess.service.intf.ISafeLogColService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class SafeLogColServiceImpl implements ISafeLogColService {

    @Autowired
    private SafeLogColJpaRepository safeLogColRepository;

    @Override
    public List<SafeLogCol> findAll(Pageable pageable) {
        // Only the rows of the requested page are kept; the page number, size and total that the
        // repository returns are dropped.
        return safeLogColRepository.findAll(pageable).getContent();
    }

    @Override
    public Page<SafeLogCol> findPage(Pageable pageable) {
        // Returns the repository's Page as is, so callers get the total count along with the rows.
        return safeLogColRepository.findAll(pageable);
    }
}
