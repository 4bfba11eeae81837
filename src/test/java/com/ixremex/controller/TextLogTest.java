/*
 * Tests the text log source: the shared create, modify and list check plus a required-field error,
 * then /textupload. A file is uploaded over FTP into the log's path, and each refusal case must
 * put its message in errors[0].
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * /textupload needs the FTP server on 127.0.0.1:21 (bin/ftp.sh).
 */
public class TextLogTest extends LogSourceTestBase {

    @Test
    public void createModifyAndList() throws Exception {
        createModifyAndList(API + "/textlogs", "text_log", "'path':'/tmp','collectMode':1", "'path':'/var/log','charset':1");
        // A body with only collectorId and ip must answer this error code.
        send(post(API + "/textlogs"), "{'collectorId':'x','ip':'x'}").andExpect(jsonPath("$.code", is(110001)));
    }

    @Test
    public void uploadStoresFilesByFtpAndRefusesNamesThere() throws Exception {
        Path dir = Files.createTempDirectory("textupload");
        // The directory is made writable for everyone so the upload can write into it whichever
        // user the FTP side runs as.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        // The format takes the collector id and the directory. Each create below gives a log whose
        // path is a different directory.
        String log = "{'collectorId':'%s','ip':'127.0.0.1','path':'%s'}", collector = collector("127.0.0.1");
        String id = create(API + "/textlogs", log, collector, dir);
        // The part name "logs/a.log" lands in the log's directory as a.log, so the directory part
        // of the name is dropped.
        MockMultipartFile file = new MockMultipartFile("file", "logs/a.log", null, "line 1\n".getBytes());
        mvc.perform(fileUpload(API + "/textupload").file(file).param("id", id).param("step", "1"))
                .andExpect(jsonPath("$.errorNum", is(0)));
        assertEquals("line 1\n", new String(Files.readAllBytes(dir.resolve("a.log"))));
        // Uploading the same name again must be refused as a duplicate, naming a.log.
        mvc.perform(fileUpload(API + "/textupload").file(file).param("id", id).param("step", "1"))
                .andExpect(jsonPath("$.errors[0]", is("文件名重复:a.log")));
        // A request with no file part, and one with an unknown id, each return their own error.
        mvc.perform(post(API + "/textupload").param("id", id).param("step", "1"))
                .andExpect(jsonPath("$.errors[0]", is("没有上传的文件")));
        mvc.perform(fileUpload(API + "/textupload").file(file).param("id", "no" + id).param("step", "1"))
                .andExpect(jsonPath("$.errors[0]", startsWith("没有查找到对应id=")));
        // A path that does not exist must be reported before any write.
        String missing = create(API + "/textlogs", log, collector, dir.resolve("missing"));
        mvc.perform(fileUpload(API + "/textupload").file(file).param("id", missing).param("step", "1"))
                .andExpect(jsonPath("$.errors[0]", startsWith("FTP目录不存在")));
        Path readOnly = Files.createDirectory(dir.resolve("readonly"));
        // r-x leaves the directory readable but not writable, so storing the file has to fail.
        Files.setPosixFilePermissions(readOnly, PosixFilePermissions.fromString("r-xr-xr-x"));
        String refused = create(API + "/textlogs", log, collector, readOnly);
        mvc.perform(fileUpload(API + "/textupload").file(file).param("id", refused).param("step", "1"))
                .andExpect(jsonPath("$.errors[0]", is("文件处理失败")));
    }
}
