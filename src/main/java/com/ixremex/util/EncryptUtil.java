/*
 * Symmetric string encryption: an RC4 keystream XOR with a fixed built-in key, then Base64.
 * encrypt and decrypt run the same RC4 routine, so decrypt(encrypt(s)) gives back s, and decrypt
 * also accepts values prefixed with "ENC@".
 */
package com.ixremex.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class EncryptUtil {

    private static final String security = "CHANGE_ME_ENCRYPTION_KEY";

    /**
     * The first two loops build a 256-entry permutation from the repeated key characters. The
     * third loop XORs each input byte with the next keystream byte in place, returning the same
     * array it was given.
     */
    private static byte[] RC4(byte[] iInputChar, String ikey) {
        char j=0;
        char[] iS=new char[256];
        char[] key=new char[256];
        for(char i=0;i<256;i++){
            iS[i]=i;
            key[i]=ikey.charAt(i % ikey.length());
        }
        for(char i=0;i<256;i++){
            j+=iS[i]+key[i];
            j&=0xFF;
            char b=iS[i];
            iS[i]=iS[j];
            iS[j]=b;
        }
        int m=0,n=m;
        char b=0;
        char t=0;
        for(char i=0;i<iInputChar.length;i++){
            m=(m+1)&0xFF;
            b=iS[(char)m];
            n=(n+b)&0xFF;
            iS[(char)m]=iS[(char)n];
            iS[(char)n]=b;
            t=(char)(iS[(char)m]+iS[(char)n]&0xFF);
            iInputChar[i]^=iS[t];
        }
        return iInputChar;

    }

    public static String encrypt(String str) {

        // getBytes here and new String in decrypt use the platform default charset, so encrypting
        // and decrypting JVMs must share it.
        byte[] iInputChar = str.getBytes();

        iInputChar = RC4(iInputChar, security);

        try {
            iInputChar = new Base64().encode(iInputChar);
        } catch (Throwable t) {
            return null;
        }
        return new String(iInputChar);

    }

    public static String decrypt(String str) {
        byte[] iInputChar = null;
        if (StringUtils.isEmpty(str)) {
            return "";
        }

        if (str.startsWith("ENC@")) {
            str = str.substring(4, str.length());
        }

        try {
            iInputChar = new Base64().decode(str.getBytes());
        } catch (Exception e) {
            return null;
        }

        iInputChar = RC4(iInputChar, security);
        return new String(iInputChar);
    }
}
