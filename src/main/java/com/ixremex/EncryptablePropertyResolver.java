/*
 * Implements the jasypt resolver interface but returns null for every value, whatever the input.
 */
package com.ixremex;

public class EncryptablePropertyResolver implements com.ulisesbocchio.jasyptspringboot.EncryptablePropertyResolver {
    @Override
    public String resolvePropertyValue(String value) {
        return null;
    }
}
