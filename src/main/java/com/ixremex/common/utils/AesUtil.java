package com.ixremex.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES(ECB, PKCS5Padding) 解密, 密文为 Base64, 密钥为 application.yaml 的 aes_key (16/24/32 字符).
 */
public class AesUtil {

    private static final Logger logger = LoggerFactory.getLogger(AesUtil.class);

    private static String key;

    public static void SetKey(String aesKey) {
        key = aesKey;
    }

    /**
     * Returns null when the text can't be decrypted with the key.
     */
    public static String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decodeBase64(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("can't decrypt value", e);
            return null;
        }
    }
}
