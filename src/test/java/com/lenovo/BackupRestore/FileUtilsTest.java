/*
 * Checks the FileUtils helpers behind the backup list: recursive size totals, the readable size
 * text, extension and base-name parsing, and the empty-folder test. Files are created with exact
 * lengths by sized, so totals can be checked to the byte.
 */
package com.lenovo.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The size and name rules behind the backup list rows: a row's size is the file or the whole
 * folder, shown as "< 1 KB", KB or MB; a .bk backup's apps sit in the folder named like it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void sizesOfFilesAndFoldersAndTheirDisplay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "b");
        new File(dir, "App/sub").mkdirs();
        // A .bk file of 1536 bytes plus nested APKs of 3 MiB and 1000 bytes.
        File bk = sized(new File(dir, "x.bk"), 1536);
        sized(new File(dir, "App/a.apk"), 3 * 1024 * 1024);
        sized(new File(dir, "App/sub/b.apk"), 1000);

        assertEquals(1536, FileUtils.computeAllFileSizeInFolder(bk));
        // A file's size is its own length; a folder sums every file below it, subfolder included:
        // 1536 + 3145728 + 1000 = 3148264.
        assertEquals(1536 + 3 * 1024 * 1024 + 1000, FileUtils.computeAllFileSizeInFolder(dir));
        // Below 1024 bytes the text is fixed; 1536 / 1024 = 1.5 KB; 3146728 / 1048576 is about
        // 3.001, shown with one decimal as 3.0 MB.
        assertEquals("Less than 1 KB", FileUtils.getDisplaySize(1023, context));
        assertEquals("1.5 KB", FileUtils.getDisplaySize(1536, context));
        assertEquals("3.0 MB", FileUtils.getDisplaySize(3 * 1024 * 1024 + 1000, context));
    }

    @Test
    public void namesExtensionsAndEmptyFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "n");
        dir.mkdirs();
        File bk = sized(new File(dir, "backup.2024.BK"), 20);

        // The extension keeps the name's case; a dot inside a directory name does not count, so a
        // last segment without one gives null.
        assertEquals("BK", FileUtils.getExt(bk));
        assertEquals("bk", FileUtils.getExt("/sd/backup/x.bk"));
        assertNull(FileUtils.getExt("/sd/backup.d/noext"));
        // Only the last extension is stripped.
        assertEquals("backup.2024", FileUtils.getNameWithoutExt(bk.getName()));
        // A plain file is not an empty folder; the folder turns empty once its only file is
        // deleted.
        assertFalse(FileUtils.isEmptyFolder(bk));
        assertFalse(FileUtils.isEmptyFolder(dir));
        bk.delete();
        assertTrue(FileUtils.isEmptyFolder(dir));
    }

    private static File sized(File file, long length) throws Exception {
        // setLength makes a file of exactly that size without writing any content.
        RandomAccessFile f = new RandomAccessFile(file, "rw");
        f.setLength(length);
        f.close();
        return file;
    }
}
