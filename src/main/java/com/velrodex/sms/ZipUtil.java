/*
 * Extracts a zip archive into a folder, refusing any entry whose path resolves outside that
 * folder.
 */
package com.velrodex.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Unpacks every entry of zipFile under destDir, creating the folders it needs.
     */
    public static void unzip(String zipFile, String destDir) throws IOException {
        byte[] buffer = new byte[8192];
        // The canonical form resolves ".." and links, so the prefix check below compares real
        // locations.
        String destPath = new File(destDir).getCanonicalPath();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                // The separator suffix keeps a sibling folder such as out2 from passing for out;
                // an entry like ../x resolves above destDir and stops the whole unzip.
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry outside destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives may list a file without entries for its folders, so the parents are
                // made here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
