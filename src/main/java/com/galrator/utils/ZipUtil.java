/*
 * Packs a file or directory tree into a zip and extracts whole archives or single entries. zip
 * walks the tree breadth-first with a queue and names each entry by its path with the root prefix
 * removed. Full extraction streams every entry through entryFile, which rejects names that resolve
 * outside the destination. Single-entry extraction reads through ZipFile by exact entry name. zip
 * reports failure as false, while the unzip methods throw IOException.
 */
package com.galrator.utils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip工具类
 */
public final class ZipUtil {
    /**
     * 压缩文件或目录
     *
     * @param targetDir
     * @param zipFile
     * @return
     */
    public static boolean zip(File targetDir, File zipFile) {
        boolean zipSuccess = false;
        ZipOutputStream zipout = null;
        FileInputStream inputStream = null;
        try {
            // Creates the parent folder so the FileOutputStream can open.
            if (!zipFile.getParentFile().exists()) {
                zipFile.getParentFile().mkdirs();
            }
            zipout = new ZipOutputStream(new FileOutputStream(zipFile));
            // The unbounded queue never blocks on put and yields breadth-first order.
            LinkedBlockingQueue<File> queue = new LinkedBlockingQueue<>();
            queue.put(targetDir);
            while (!queue.isEmpty()) {
                File file = queue.poll();
                if (file.isDirectory()) {
                    for (File child : file.listFiles()) {
                        // Skips the archive being written when it lies inside targetDir, so it is
                        // not packed into itself.
                        if (!zipFile.getAbsolutePath().equals(child.getAbsolutePath())) {
                            queue.put(child);
                        }
                    }
                } else {
                    // Entry name is the absolute path minus the root path, e.g. root /data/a and
                    // file /data/a/b/c.txt give "/b/c.txt".
                    zipout.putNextEntry(new ZipEntry(file.getAbsolutePath().replace(targetDir.getAbsolutePath(), "")));
                    // Holds only the current file's stream; if a copy fails midway, finally closes
                    // it.
                    inputStream = new FileInputStream(file);
                    byte[] bytes = new byte[1024 * 10];
                    int len = -1;
                    while ((len = inputStream.read(bytes)) != -1) {
                        zipout.write(bytes, 0, len);
                    }
                    inputStream.close();
                }
            }
            // Closing writes the central directory, so success is set only after it returns.
            zipout.close();
            zipSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(zipout, inputStream);
        }
        return zipSuccess;
    }

    /**
     * 解压Zip包，解压包路径与Zip包路径相同
     *
     * @param zipFile
     */
    public static void unzip(File zipFile) throws IOException {
        // Extracts into the folder that holds the archive.
        unzip(zipFile, zipFile.getParentFile());
    }

    /**
     * 解压ZIP包到指定目录
     *
     * @param zipFile
     * @param dstPath
     */
    public static void unzip(File zipFile, File dstPath) throws IOException {
        // A missing archive does nothing and throws nothing.
        if (zipFile.exists()) {
            ZipInputStream inZip = null;
            BufferedOutputStream bos = null;
            try {
                inZip = new ZipInputStream(new FileInputStream(
                        zipFile));
                ZipEntry zipEntry;
                String entryName = "";
                while ((zipEntry = inZip.getNextEntry()) != null) {
                    entryName = zipEntry.getName();

                    // An escaping name throws here and stops extraction; entries already written
                    // stay on disk.
                    File entryFile = entryFile(dstPath, entryName);
                    if (zipEntry.isDirectory()) {
                        if (!entryFile.exists()) {
                            entryFile.mkdirs();
                        }
                    } else {
                        // zip() writes no folder entries, so a file's folder is made here.
                        entryFile.getParentFile().mkdirs();
                        // bos is replaced for each entry; each one is closed after writing, and
                        // finally closes the last one on failure.
                        bos = new BufferedOutputStream(new FileOutputStream(entryFile));

                        byte[] buffer = new byte[1024 * 10];
                        int read;
                        // Returns -1 at the end of the current entry, not of the whole archive.
                        while ((read = inZip.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, read);
                        }
                        bos.close();
                    }
                }
                inZip.closeEntry();
            } finally {
                closeQuietly(inZip, bos);
            }
        }
    }

    /**
     * @param file  zip文件路径
     * @param path  zip包内文件路径
     * @param pathTo 解压出来的路径
     */
    public static void unzip(File file, String path, File pathTo) throws IOException {
        // A missing archive or missing entry returns silently.
        if (file.exists()) {
            ZipFile zipFile = new ZipFile(file);
            // path must match the stored entry name exactly.
            ZipEntry zipEntry = zipFile.getEntry(path);
            if (zipEntry != null) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = zipFile.getInputStream(zipEntry);
                    // pathTo is the output file itself, not a folder.
                    fos = new FileOutputStream(pathTo);
                    byte[] buf = new byte[1024 * 10];
                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown after logging so the caller sees the failure.
                    throw e;
                } finally {
                    //先关闭zipFile
                    zipFile.close();
                    // close throws on its first failing close and skips the remaining ones.
                    close(is, fos);
                }
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." and symlinks before checking. The target must equal the
     * base or start with the base plus a separator, e.g. base /out rejects "../outx/a", which
     * resolves to /outx/a. A null dstPath means the current directory.
     */
    private static File entryFile(File dstPath, String name) throws IOException {
        File file = new File(dstPath, name);
        String base = (dstPath == null ? new File(".") : dstPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        // A root such as "/" already ends with the separator.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + name);
        }
        return file;
    }

    /**
     * Skips a null array or null elements and closes in order, stopping at the first IOException.
     */
    public static void close(Closeable... closes) throws IOException {
        if (closes != null) {
            for (Closeable closeable : closes) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        }
    }

    /**
     * Same as close but ignores the first IOException, after which later items stay open.
     */
    public static void closeQuietly(Closeable... closes) {
        try {
            close(closes);
        } catch (IOException e) {
        }
    }

}
