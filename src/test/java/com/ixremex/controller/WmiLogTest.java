/*
 * Runs the shared create, modify and list check for WMI log sources, with osVersion changed from 1
 * to 2.
 */
package com.ixremex.controller;

import org.junit.Test;

public class WmiLogTest extends LogSourceTestBase {

    @Test
    public void createModifyAndList() throws Exception {
        createModifyAndList(API + "/wmilogs", "wmi_log", "'osVersion':1", "'osVersion':2");
    }
}
