/*
 * An instance owns one ZipOutputStream from construction until finish. Entries are appended one
 * file at a time in between, and finish must be called last or the archive cannot be read back.
 * The static readers each open the archive with ZipFile for one call and close it before
 * returning. All copying goes through the 8 KB loop in copy.
 */
package com.lenovo.BackupRestore.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive file by file, and reads entry names, one entry's text or one entry to a
 * file from an existing archive.
 */
public class BackupZip {
    private ZipOutputStream mOutZip;

    public BackupZip(String zipPath) throws IOException {
        // FileOutputStream creates the file, or truncates an existing one at zipPath.
        mOutZip = new ZipOutputStream(new FileOutputStream(zipPath));
    }

    /**
     * The source is opened before the entry is started, so a missing file throws without leaving
     * an empty entry. entryName is stored as given, so its slashes become the archive's folders.
     */
    public void addFileByFileName(String srcAbsPath, String entryName) throws IOException {
        InputStream in = new FileInputStream(srcAbsPath);
        try {
            mOutZip.putNextEntry(new ZipEntry(entryName));
            copy(in, mOutZip);
            mOutZip.closeEntry();
        } finally {
            in.close();
        }
    }

    public void finish() throws IOException {
        // finish writes the central directory that ZipFile needs to list and open entries; close
        // then releases the file.
        mOutZip.finish();
        mOutZip.close();
    }

    /**
     * The full entry names matching regex; folders and files are listed as the flags say.
     */
    public static List<String> GetFileList(String zipPath, boolean bContainFolder, boolean bContainFile, String regex)
            throws IOException {
        if (zipPath == null) {
            throw new FileNotFoundException("no zip file");
        }
        ArrayList<String> list = new ArrayList<String>();
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // ZipEntry.isDirectory checks whether the name ends in '/', so one flag covers
                // folder entries and the other covers file entries.
                boolean wanted = entry.isDirectory() ? bContainFolder : bContainFile;
                // matches must cover the whole name, so "Sms/sms\\.vmsg" selects only that exact
                // entry. A null regex keeps every entry the flags allow.
                if (wanted && (regex == null || entry.getName().matches(regex))) {
                    list.add(entry.getName());
                }
            }
        } finally {
            zipFile.close();
        }
        return list;
    }

    /**
     * The entry's text, or null when the archive or the entry cannot be read.
     */
    public static String readFile(String zipPath, String entryName) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            // The lookup is exact and case-sensitive on the stored name, for example
            // "Sms/sms.vmsg".
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = zipFile.getInputStream(entry);
            copy(in, out);
            in.close();
            // The text is always decoded as UTF-8, whatever charset the writer used.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void unZipFile(String zipPath, String entryName, String destFilePath) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new FileNotFoundException(entryName);
            }
            File dest = new File(destFilePath);
            // Missing parent folders are created first, since FileOutputStream cannot create them.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            InputStream in = zipFile.getInputStream(entry);
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        } finally {
            zipFile.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at the end of the stream; each pass writes only the n bytes
        // just read.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
