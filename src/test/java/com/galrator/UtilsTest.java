/*
 * Tests the app's zip and file helpers on real files in a JUnit temporary folder. Each test builds
 * its inputs with write, calls ZipUtil or FileUtils, then reads the results back as UTF-8 text or
 * raw bytes to compare them. The TemporaryFolder rule gives every test a fresh root directory,
 * which JUnit deletes after the test, so the tests share no files.
 */
package com.galrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrator.utils.FileUtils;
import com.galrator.utils.ZipUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ZipUtil and FileUtils (under Robolectric, whose class loader holds the native library). */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(File file, String content) throws IOException {
        // Parent folders are made first so nested names such as "sub/b.txt" can be written;
        // Files.write would throw if the folder were missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void zipAndUnzipAFolderWholeAndOneEntry() throws Exception {
        File dir = temp.newFolder("dir");
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, "sub/b.txt"), "b");
        // The "out" folder is never created here, so zip must succeed even when the archive's
        // parent directory does not yet exist.
        File zip = new File(temp.getRoot(), "out/dir.zip");
        assertTrue(ZipUtil.zip(dir, zip));

        File unzipped = temp.newFolder("unzipped");
        // Counts this process's open file descriptors through Linux's /proc/self/fd before and
        // after unzip; an equal count shows unzip closed every stream it opened.
        int openFiles = new File("/proc/self/fd").list().length;
        ZipUtil.unzip(zip, unzipped);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        assertEquals("a", read(new File(unzipped, "a.txt")));
        assertEquals("b", read(new File(unzipped, "sub/b.txt")));

        File one = new File(temp.getRoot(), "one.txt");
        // Pulls one entry, named with a leading slash, out of the same archive into a plain file
        // rather than a folder.
        ZipUtil.unzip(zip, "/sub/b.txt", one);
        assertEquals("b", read(one));
    }

    @Test
    public void unzipRejectsAnEntryLeadingOutsideTheTarget() throws Exception {
        File zip = temp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Joined to the target folder, this name would resolve to evil.txt in the temporary
            // root, one level above the target.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        File target = temp.newFolder("target");
        try {
            ZipUtil.unzip(zip, target);
            fail("unzipped outside the target");
        } catch (IOException expected) {
            // Besides the IOException, nothing may have been written outside the target before
            // unzip stopped.
            assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        }
    }

    @Test
    public void copyAndMd5() throws Exception {
        File source = write(new File(temp.getRoot(), "source.txt"), "hello");
        File target = new File(temp.getRoot(), "target.txt");
        assertTrue(FileUtils.copy(source, target));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
        // This is the MD5 of the five bytes of "hello", as 32 lowercase hex digits.
        assertEquals("5d41402abc4b2a76b9719d911017c592", FileUtils.fileMD5(target));

        File missing = new File(temp.getRoot(), "missing.txt");
        // A missing source gives false from copy and null from fileMD5 instead of an exception.
        assertFalse(FileUtils.copy(missing, target));
        assertNull(FileUtils.fileMD5(missing));
    }
}
