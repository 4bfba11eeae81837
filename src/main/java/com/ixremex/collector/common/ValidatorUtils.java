/*
 * Validates imported IPv4 addresses with one regex: null fails, and each octet allows 0 to 255
 * without leading zeros.
 */
package com.ixremex.collector.common;

/**
 * 导入数据的格式校验.
 */
public class ValidatorUtils {

    private static final String IP = "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    /**
     * 点分十进制的 IPv4 地址.
     */
    public static boolean isIP(String ip) {
        return ip != null && ip.matches(IP);
    }
}
