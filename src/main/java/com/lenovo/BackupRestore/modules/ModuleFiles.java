package com.lenovo.BackupRestore.modules;

import com.lenovo.BackupRestore.ProgressReporter;
import com.lenovo.BackupRestore.utils.BackupZip;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A backup is a folder or a .zip holding the same entries ("Calendar/calendar.vcs", "Picture/a.jpg",
 * ...); these read one entry from either form. Also the steps the composers of this package share.
 */
final class ModuleFiles {
    private static final String CLASS_TAG = "BackupRestore/ModuleFiles";

    private ModuleFiles() {
    }

    static boolean isZip(String backupPath) {
        // Decided by the extension alone, in any case.
        return "zip".equalsIgnoreCase(FileUtils.getExt(backupPath));
    }

    /**
     * The entry's text (UTF-8), or null when it is missing or unreadable.
     */
    static String readText(String backupPath, String entryName) {
        byte[] content = readBytes(backupPath, entryName);
        try {
            return content == null ? null : new String(content, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The entry's bytes, or null when it is missing or unreadable.
     */
    static byte[] readBytes(String backupPath, String entryName) {
        if (backupPath == null) {
            return null;
        }
        InputStream in = null;
        ZipFile zip = null;
        try {
            if (isZip(backupPath)) {
                zip = new ZipFile(backupPath);
                // Zip entry names use '/', so a name built with File.separator is converted first.
                ZipEntry entry = zip.getEntry(entryName.replace(File.separatorChar, '/'));
                if (entry == null) {
                    return null;
                }
                in = zip.getInputStream(entry);
            } else {
                File file = new File(backupPath, entryName);
                if (!file.isFile()) {
                    return null;
                }
                in = new FileInputStream(file);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            MyLogger.logE(CLASS_TAG, "read " + entryName + " of " + backupPath + " failed: " + e);
            return null;
        } finally {
            // Both are closed on every path, including the early returns.
            close(in);
            close(zip);
        }
    }

    /**
     * The entries at the zero-based positions picked (as strings); all of them when picked is
     * null. A position out of range is ignored.
     */
    static <T> List<T> pick(List<T> all, List<String> picked) {
        // This is the same list object, not a copy. An empty picked list gives an empty result.
        if (picked == null) {
            return all;
        }
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < all.size(); i++) {
            // Positions are compared as text, so "01" does not match 1. The result keeps the order
            // of all, and a repeated position adds an entry once.
            if (picked.contains(String.valueOf(i))) {
                list.add(all.get(i));
            }
        }
        return list;
    }

    /**
     * The count a backup composer would compose now, without composing.
     */
    static int peekCount(Composer composer) {
        // onStart is never called here; init's result is ignored, and onEnd releases what init
        // opened.
        composer.init();
        int total = composer.getCount();
        composer.onEnd();
        return total;
    }

    /**
     * The entry names of the files directly in folderName, e.g. "Picture/a.jpg".
     */
    static List<String> listFiles(String backupPath, String folderName) {
        ArrayList<String> names = new ArrayList<String>();
        if (backupPath == null) {
            return names;
        }
        if (isZip(backupPath)) {
            try {
                // The pattern matches names exactly one level below folderName.
                names.addAll(BackupZip.GetFileList(backupPath, false, true, folderName + "/[^/]+"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File[] files = new File(backupPath, folderName).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // Names use '/' in both forms, as in a zip.
                        names.add(folderName + "/" + file.getName());
                    }
                }
            }
        }
        return names;
    }

    /**
     * Copies the entry to dest, creating dest's folder.
     */
    static void copyOut(String backupPath, String entryName, File dest) throws IOException {
        if (isZip(backupPath)) {
            BackupZip.unZipFile(backupPath, entryName, dest.getPath());
        } else {
            copyFile(new File(backupPath, entryName), dest);
        }
    }

    static void copyFile(File src, File dest) throws IOException {
        if (dest.getParentFile() != null) {
            // The mkdirs result is not checked; a missing folder shows up when the output opens.
            dest.getParentFile().mkdirs();
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            copy(in, out);
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * copyFile, telling the reporter of a failure; true when copied.
     */
    static boolean copyFile(File src, File dest, ProgressReporter reporter) {
        try {
            copyFile(src, dest);
            return true;
        } catch (IOException e) {
            if (reporter != null) {
                reporter.onErr(e);
            }
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // An 8192-byte buffer, so a large entry is copied in chunks.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * A close failure is only printed, so it never replaces an earlier exception.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
