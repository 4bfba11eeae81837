/*
 * Maps numeric error codes to text: the properties are read once in UTF-8 when the class loads,
 * and getErrorMsg looks each code up by its decimal string.
 */
package com.ixremex.common.utils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误码与提示信息的对应, 取自 classpath 下的 errorcode.properties.
 */
public class ErrorCodeUtils {

    private static final Logger logger = LoggerFactory.getLogger(ErrorCodeUtils.class);

    private static final Properties messages = new Properties();

    static {
        // If the resource is absent the stream is null and building the reader fails; that is only
        // logged, so messages stays empty.
        try (Reader reader = new InputStreamReader(
                ErrorCodeUtils.class.getResourceAsStream("/errorcode.properties"), StandardCharsets.UTF_8)) {
            messages.load(reader);
        } catch (Exception e) {
            logger.error("can't load errorcode.properties", e);
        }
    }

    public static String getErrorMsg(int code) {
        // A code with no entry falls back to itself, e.g. 42 gives "错误码42".
        return messages.getProperty(String.valueOf(code), "错误码" + code);
    }
}
