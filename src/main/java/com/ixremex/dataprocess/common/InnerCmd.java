/*
 * Pairs each internal command's wire text with a Chinese description; getCmd gives the text to
 * send and getMessage maps text back to its description.
 */
package com.ixremex.dataprocess.common;

/**
 * 下发给数据处理服务的内部指令.
 */
public enum InnerCmd {
    RULE_REFRESH("ruleRefresh", "规则刷新"),
    DICT_REFRESH("dictRefresh", "字典刷新"),
    SETL_RESTART("setlrestart", "SETL服务重启"),
    LOAD_ES_RESTART("loadEsRestart", "入ES服务重启"),
    LOAD_LOGPARA_RESTART("loadLogparaRestart", "日志解析服务重启"),
    LOAD_SETLPARA_RESTART("loadSetlparaRestart", "SETL解析服务重启");

    private final String cmd;

    private final String message;

    InnerCmd(String cmd, String message) {
        this.cmd = cmd;
        this.message = message;
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * The description of the command with this text; the text itself when no command has it.
     */
    public static String getMessage(String cmd) {
        // Linear scan over all constants: "dictRefresh" gives "字典刷新", while unknown or null text
        // comes back as given.
        for (InnerCmd innerCmd : values()) {
            if (innerCmd.cmd.equals(cmd)) {
                return innerCmd.message;
            }
        }
        return cmd;
    }
}
