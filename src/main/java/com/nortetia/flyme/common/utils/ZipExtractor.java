/*
 * Extracts every entry of a zip file under a target directory, checking each entry's resolved path
 * against that directory before writing anything for it. Directory entries become folders. File
 * entries are copied in 1024-byte chunks into files whose parent folders are created on demand.
 * The first failure aborts extraction, and the zip file is closed either way.
 */
package com.nortetia.flyme.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {

    /**
     * Returns 0 whenever extraction completes; failures surface only as IOException.
     */
    public static int unzip(File zip, String extractPath) throws IOException {

        ZipFile zipFile = new ZipFile(zip);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        InputStream in;
        OutputStream out;
        byte[] buffer = new byte[1024];
        int count;

        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Throws before anything is created for an entry whose name resolves outside
                // extractPath, such as "../x".
                checkEntryInside(extractPath, entry.getName());
                if (entry.isDirectory()) {
                    //在指定解压目录创建该压缩项的目录
                    new File(extractPath + "/" + entry.getName()).mkdir();
                    continue;
                }
                out = new BufferedOutputStream(new FileOutputStream(getOutputFile(extractPath, entry.getName())));
                try {
                    // Closing the zip file also closes this entry's stream.
                    in = new BufferedInputStream(zipFile.getInputStream(entry));
                    while ((count = in.read(buffer, 0, 1024)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    in.close();
                } finally {
                    // The output file is closed in finally even when reading the entry fails
                    // partway.
                    out.close();
                }
            }
        } finally {
            zipFile.close();
        }
        return 0;

    }

    private static void checkEntryInside(String path, String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so a name like "a/../../b" is judged by
        // where it really lands. The trailing separator on prefix stops "/data/out2" from passing
        // as inside "/data/out".
        String basePath = new File(path, "").getCanonicalPath();
        String targetPath = new File(path, entryName).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
    }

    public static File getOutputFile(String path, String fileName) {

        File file = new File(path, fileName);
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        return file;

    }
}
