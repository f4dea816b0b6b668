package com.lenovo.BackupRestore.modules;

import com.lenovo.BackupRestore.utils.BackupZip;
import com.lenovo.BackupRestore.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A backup is a folder or a .zip holding the same entries ("Calendar/calendar.vcs", "Picture/a.jpg",
 * ...); these read one entry from either form.
 */
final class ModuleFiles {
    private ModuleFiles() {
    }

    static boolean isZip(String backupPath) {
        return "zip".equalsIgnoreCase(FileUtils.getExt(backupPath));
    }

    /**
     * The entry's text (UTF-8), or null when it is missing or unreadable.
     */
    static String readText(String backupPath, String entryName) {
        if (backupPath == null) {
            return null;
        }
        if (isZip(backupPath)) {
            return BackupZip.readFile(backupPath, entryName);
        }
        File file = new File(backupPath, entryName);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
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
                names.addAll(BackupZip.GetFileList(backupPath, false, true, folderName + "/[^/]+"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File[] files = new File(backupPath, folderName).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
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

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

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
