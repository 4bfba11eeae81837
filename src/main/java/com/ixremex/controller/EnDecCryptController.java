/*
 * Serves two GET endpoints that return the path value encrypted by EncryptUtil.encrypt; the LDAP
 * endpoint makes exactly the same call.
 */
package com.ixremex.controller;

import com.ixremex.util.EncryptUtil;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basp/api/v1")
public class EnDecCryptController {

    /**
     * 数据加密接口
     */
    @RequestMapping(path = "/encrypt/{encryptString:.+}", method = RequestMethod.GET)
    public String encrypt(
            @PathVariable String encryptString) {

        // The :.+ path pattern keeps dots in the value, so Spring does not cut them off as an
        // extension.
        return EncryptUtil.encrypt(encryptString);
    }

    /**
     * LDAP数据加密接口
     */
    @RequestMapping(path = "/ldap/{encryptString:.+}", method = RequestMethod.GET)
    public String ldapEncrypt(
      @PathVariable("encryptString") String encryptString) {
        return EncryptUtil.encrypt(encryptString);
    }

}
