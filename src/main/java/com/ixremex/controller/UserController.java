/*
 * Exposes GET /basp/api/v1/userinfo, which logs the userinfo parameter and, when it is not blank,
 * stores it as the JVM-wide system property "userinfo", replacing any earlier value; the response
 * has no body.
 */
package com.ixremex.controller;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class UserController {

    private static final Logger logger = LoggerFactory.getLogger(UserController.class);


    @RequestMapping(path = "/userinfo", method = RequestMethod.GET)
    public void addUser(String userinfo) throws Exception {
        logger.info("userinfo={}", userinfo);
        // A blank or missing parameter leaves any earlier property value in place.
        if (StringUtils.isNotBlank(userinfo)) {
            System.setProperty ("userinfo", userinfo);
        }
    }
}
