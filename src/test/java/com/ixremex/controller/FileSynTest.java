/*
 * Tests file synchronisation against the config directory given by the conf.dir system property.
 * The first test plays the client: it posts an MD5 per relative path and checks the zip and the
 * delete header that come back. The second runs the controller's inner SyncFileTask into a temp
 * directory, pulling the files over HTTP, and checks the files and the event log entry it leaves.
 * The syn_noah_conf.zip in conf is deleted after each test.
 */
package com.ixremex.controller;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItemInArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixremex.WebTestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

public class FileSynTest extends WebTestBase {

    private final String conf = System.getProperty("conf.dir");

    @Autowired
    private FileSynController controller;

    @After
    public void removeServerZip() {
        new File(conf, "syn_noah_conf.zip").delete();
    }

    private byte[] read(String dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void synAnswersChangedFilesZippedAndNamesTheOnesToDelete() throws Exception {
        // application.yaml is sent with a wrong hash, so it must come back; hotfix.conf is sent
        // with its real hash, so it must be left out; gone/x.txt is not on the server, so it must
        // be named for deletion.
        String body = "{\"application.yaml\":\"0\",\"hotfix.conf\":\"" + DigestUtils.md5Hex(read(conf, "hotfix.conf"))
                + "\",\"gone/x.txt\":\"1\",\"synDirRootName\":\"" + conf + "/.\"}";
        // Paths to delete come back URL-encoded in the noah-synfile-header header, so the slash
        // appears as %2F.
        byte[] zip = mvc.perform(post("/basp/api/v1/synfile/syn").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andExpect(header().string("noah-synfile-header", "gone%2Fx.txt"))
                .andReturn().getResponse().getContentAsByteArray();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertThat(names, hasItem("application.yaml"));
        // The unchanged hotfix.conf is left out, and synfile_config.yaml is kept out of the zip
        // even though the client never listed it.
        assertFalse(names.contains("hotfix.conf") || names.contains("synfile_config.yaml"));
        // A root ending in /.. leaves conf and is refused with 403.
        mvc.perform(post("/basp/api/v1/synfile/syn").contentType(MediaType.APPLICATION_JSON)
                .content("{\"synDirRootName\":\"" + conf + "/..\"}")).andExpect(status().isForbidden());
    }

    @Test
    public void syncTaskTakesTheServersFiles() throws Exception {
        // The target starts with a stale application.yaml and an extra old.txt, so the task must
        // both overwrite and delete.
        Path target = Files.createTempDirectory("syn8");
        Files.write(target.resolve("application.yaml"), "stale".getBytes());
        Files.write(target.resolve("old.txt"), "old".getBytes());
        // Gives the controller a restTemplate backed by Apache HttpComponents before the task
        // runs.
        ReflectionTestUtils.setField(controller, "restTemplate", new RestTemplate(new HttpComponentsClientHttpRequestFactory()));
        // SyncFileTask is a non-public inner class, so it is built by reflection, taking the
        // enclosing controller first and then the source and target directory arrays, and it runs
        // on the test thread.
        Constructor<?> task = Class.forName(FileSynController.class.getName() + "$SyncFileTask")
                .getDeclaredConstructor(FileSynController.class, String[].class, String[].class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(controller, new String[] {conf}, new String[] {target.toString()})).run();
        // Afterwards application.yaml matches conf's copy byte for byte, old.txt is gone,
        // synfile_config.yaml was not copied but topic.yaml was, and event_log records the run
        // under the module File Dir= plus the target path.
        assertArrayEquals(read(conf, "application.yaml"), read(target.toString(), "application.yaml"));
        assertFalse(target.resolve("old.txt").toFile().exists() || target.resolve("synfile_config.yaml").toFile().exists());
        assertThat(new File(target.toString()).list(), hasItemInArray("topic.yaml"));
        assertEquals("成功", jdbc.queryForObject("select detail from event_log where module = ? order by id desc limit 1",
                String.class, "File Dir=" + target));
    }
}
