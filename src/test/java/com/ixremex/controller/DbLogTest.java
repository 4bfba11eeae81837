/*
 * Runs the shared create, modify and list check against the database-log endpoints and the db_log
 * table.
 */
package com.ixremex.controller;

import org.junit.Test;

public class DbLogTest extends LogSourceTestBase {

    @Test
    public void createModifyAndList() throws Exception {
        createModifyAndList(API + "/dblogs", "db_log", "'dbType':1,'dbName':'a'", "'dbName':'b','dataType':1");
    }
}
