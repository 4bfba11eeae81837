/*
 * Runs LogSourceTestBase's syslog job check against the create, get, modify and list syslog paths.
 */
package com.ixremex.controller;

import org.junit.Test;

public class SysLogTest extends LogSourceTestBase {

    @Test
    public void createGetModifyAndList() throws Exception {
        syslogJobs("/createSyslog", "/getSyslog", "/modifySyslog", "/syslogs", "syslog");
    }
}
