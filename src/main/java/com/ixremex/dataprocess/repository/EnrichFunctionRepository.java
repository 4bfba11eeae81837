/*
 * Spring Data repository for EnrichFunction with String keys; JpaSpecificationExecutor adds
 * queries built from Specification criteria.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.EnrichFunction;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface EnrichFunctionRepository extends JpaRepository<EnrichFunction, String>,
        JpaSpecificationExecutor<EnrichFunction> {

    /**
     * Returns a list, so a repeated name raises no error; empty when nothing matches.
     */
    List<EnrichFunction> findByFuncName(String funcName);

    List<EnrichFunction> findByFuncAlias(String funcAlias);
}
