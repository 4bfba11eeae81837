/*
 * Contract for reading SafeLogCol rows a page at a time, either as a bare list or as a Spring
 * Page.
 */
package com.ixremex.dataprocess.service.intf;

import com.ixremex.dataprocess.model.SafeLogCol;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ISafeLogColService {

    List<SafeLogCol> findAll(Pageable pageable);

    Page<SafeLogCol> findPage(Pageable pageable);
}
