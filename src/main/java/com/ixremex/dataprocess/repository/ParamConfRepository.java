/*
 * Spring Data repository for ParamConf, Long-keyed; lookup by paramKey gives null when the key is
 * absent.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.ParamConf;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ParamConfRepository extends JpaRepository<ParamConf, Long> {

    ParamConf findByParamKey(String paramKey);
}
