/*
 * Supports comparing and moving a directory tree: getDirFileMD5 fingerprints every regular file
 * under a root, zipFile packs the chosen files under root-relative entry names, and unZipFile
 * unpacks such an archive back under a root. Both the MD5 keys and the zip entry names use '/'
 * whatever the platform separator is, so keys built on one system match entries made on another.
 * Each unpacked entry goes through getRealFile, which rejects names resolving outside the target
 * root.
 */
package com.ixremex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * 配置文件同步用的文件工具: 目录下各文件的 MD5 (以相对路径, "/" 分隔为键), 打包与解包.
 */
public class BaspFileUtils {

    /** 目录(含子目录)下每个文件的相对路径 -> MD5; 目录不存在时为空 */
    public static Map<String, String> getDirFileMD5(String dir) {
        Map<String, String> md5 = new HashMap<String, String>();
        Path root = new File(dir).toPath();
        // Besides a missing directory, a path that names a regular file also returns the empty
        // map.
        if (!Files.isDirectory(root)) {
            return md5;
        }
        // Files.walk holds directory handles until closed, hence the try-with-resources; an
        // IOException from the walk or from reading a file is rethrown unchecked.
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                try (InputStream in = Files.newInputStream(path)) {
                    // Example: root /conf and file /conf/rules/a.yaml give the key rules/a.yaml on
                    // every platform.
                    md5.put(root.relativize(path).toString().replace(File.separatorChar, '/'), DigestUtils.md5Hex(in));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return md5;
    }

    /** 把 files 打包为 rootDirPath/zipFileName, 条目名为相对 rootDirPath 的路径 */
    public static File zipFile(List<File> files, String rootDirPath, String zipFileName) throws IOException {
        // Both root and file paths are made absolute because relativize needs two paths of the
        // same kind, so files given relative to the working directory still work.
        Path root = new File(rootDirPath).toPath().toAbsolutePath();
        File zip = new File(rootDirPath, zipFileName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                String name = root.relativize(file.toPath().toAbsolutePath()).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    /** 把 dirPath/zipFileName 解到 dirPath, 覆盖已有文件 */
    public static void unZipFile(String dirPath, String zipFileName) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(dirPath, zipFileName)))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Each entry name is resolved through getRealFile, so a name pointing outside
                // dirPath aborts the unpack with IllegalArgumentException after earlier entries
                // are already written.
                File file = getRealFile(dirPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent directories are created because an archive may hold file entries
                    // without matching directory entries; Files.copy reads only the current entry
                    // from the zip stream and REPLACE_EXISTING overwrites.
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** root 下的相对路径 relativeName; 指向 root 之外时抛 IllegalArgumentException */
    public static File getRealFile(String rootDirPath, String relativeName) {
        Path root = new File(rootDirPath).toPath().toAbsolutePath().normalize();
        Path path = root.resolve(relativeName).normalize();
        // After normalize, names such as ../x, a/../../x or an absolute path leave the root and
        // are rejected; a name resolving to the root itself, such as an empty name or ".", is
        // rejected too.
        if (!path.startsWith(root) || path.equals(root)) {
            throw new IllegalArgumentException("file out of " + rootDirPath + ": " + relativeName);
        }
        return path.toFile();
    }
}
