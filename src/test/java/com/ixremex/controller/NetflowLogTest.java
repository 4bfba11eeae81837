/*
 * Runs the shared syslog job checks against the netflow create, get, modify and list endpoints.
 */
package com.ixremex.controller;

import org.junit.Test;

public class NetflowLogTest extends LogSourceTestBase {

    @Test
    public void createGetModifyAndList() throws Exception {
        syslogJobs("/createNetflow", "/getNetflow", "/modifyNetflow", "/netflowLogs", "netflow");
    }
}
