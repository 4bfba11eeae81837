package com.ixremex.dataprocess.service.intf;

import com.ixremex.common.exception.BaseException;

import java.util.List;

/**
 * 规则管理的导入导出. An export is a zip of the selected rules (policies and group rules as xlsx, parse,
 * filter and enrich rules as xml), null when none is selected; kvid is a comma-separated id list. An
 * import reads an upload of that form (or the bare xlsx or xml): with checkOnly it writes nothing and
 * returns the problems found (ParameterInvalidException, ConflictException), else it imports the rules
 * without problems and returns them.
 */
@SuppressWarnings("rawtypes")
public interface IRuleManageService {

    byte[] exportPolicy(Integer pickType, String label, String searchKey, String kvid) throws Exception;

    byte[] exportGroupRule(String label, String searchKey, String kvid) throws Exception;

    /**
     * ruleType -1: any type.
     */
    byte[] exportParseRule(Integer ruleType, String searchKey, String kvid) throws Exception;

    byte[] exportFilterRule(String searchKey, String kvid) throws Exception;

    byte[] exportEnrichRule(String searchKey, String kvid) throws Exception;

    /**
     * An upload that can't be read is 140106 on import.
     */
    List importPolicy(byte[] data, boolean checkOnly) throws BaseException;

    List importGroupRule(byte[] data, boolean checkOnly) throws BaseException;

    List importParseRule(byte[] data, boolean checkOnly) throws BaseException;

    List importFilterRule(byte[] data, boolean checkOnly) throws BaseException;

    List importEnrichRule(byte[] data, boolean checkOnly) throws BaseException;
}
