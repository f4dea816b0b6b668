package com.lenovo.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.BackupFilePreview;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;
import com.lenovo.BackupRestore.zip.vcalendar.CalendarItem;
import com.lenovo.BackupRestore.zip.vcalendar.CalendarManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * J10: a zip backup made by the test is previewed from its descriptor and restored through
 * RestoreService and zip.ZipRestoreEngine, which use the modules' restore composers on the zip.
 * The zip format's own calendar classes (zip.vcalendar), which no composer uses, are run directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipRestoreTest {
    private static final String[] PKGS = {"com.example.one", "com.example.two"};

    private Context mContext;
    private ContentResolver mResolver;
    private File mDir;
    private RestoreService.RestoreBinder mBinder;
    private volatile RestoreResultType mResult;
    private CountDownLatch mDone;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        device.Device.install(mContext);
        mResolver = mContext.getContentResolver();
        mDir = new File(device.Device.sdCard(), "backup");
        mDir.mkdirs();
        mBinder = RestoreScreensTest.bindRestoreService(mContext);
        mBinder.setOnRestoreChangedListner(new RestoreService.OnRestoreStatusListener() {
            public void onComposerChanged(int type, int max) {
            }
            public void onProgressChanged(Composer composer, int pos) {
            }
            public void onProgressChanged(Iterpreter itpr, int pos) {
            }
            public void onRestoreEnd(RestoreResultType result, ArrayList<ResultDialog.ResultEntity> list) {
                mResult = result;
                mDone.countDown();
            }
            public void onRestoreErr(IOException e) {
            }
        });
    }

    /** Contacts, SMS (vMessage), calendar, apps, pictures and notebook come back from one zip. */
    @Test
    public void zipBackupRestoresItsModules() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mDir, "all.zip")));
        put(zip, "backup.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<backup date=\"20140315093000\" contact=\"2\""
                + " sms=\"2\" mms=\"0\" calendar=\"2\" app=\"2\" picture=\"2\" music=\"0\" notebook=\"2\"/>");
        put(zip, "Contact/contact.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Ann;;;;\r\nFN:Ann\r\nTEL;CELL:5551\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Ben;;;;\r\nFN:Ben\r\nTEL;CELL:5552\r\nEND:VCARD\r\n");
        put(zip, "Sms/sms.vmsg", vmsg("INBOX", "5551", "=48=69") + vmsg("SENDBOX", "5552", "=59=6F"));
        StringBuilder vcs = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            vcs.append("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY;CHARSET=UTF-8:Meeting " + i
                    + "\r\nDTSTART:2014031" + i + "T100000Z\r\nDTEND:2014031" + i + "T110000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        }
        put(zip, "Calendar/calendar.vcs", vcs.toString());
        for (String pkg : PKGS) {
            put(zip, "App/" + pkg + ".apk", apk(pkg));
        }
        put(zip, "Picture/p1.jpg", "picture 1");
        put(zip, "Picture/p2.jpg", "picture 2");
        put(zip, "Notebook/notebook.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<NoteBook>"
                + "<record notetype=\"\" notetype_num=\"\" title=\"Note 1\" note=\"a\" created=\"1\" modified=\"2\"/>"
                + "<record notetype=\"\" notetype_num=\"\" title=\"Note 2\" note=\"b\" created=\"3\" modified=\"4\"/></NoteBook>");
        zip.close();

        BackupFilePreview preview = new BackupFilePreview(mContext, new File(mDir, "all.zip"));
        ArrayList<Integer> modules = preview.getBackupModules(mContext);
        assertEquals(Arrays.asList(1, 64, 16, 8, 32, 256), modules);
        assertEquals(2, preview.getTypeCount(64));
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20140315093000").getTime(), preview.getBackupTimeMS());

        assertEquals(RestoreResultType.Success, restore(new File(mDir, "all.zip"), modules));
        assertEquals(Arrays.asList("Ann", "Ben"), column(ContactsContract.Contacts.CONTENT_URI, "display_name"));
        assertEquals(Arrays.asList("Hi", "Yo"), column(Uri.parse("content://sms/"), "body"));
        assertEquals(Arrays.asList("1", "2"), column(Uri.parse("content://sms/"), "type"));
        assertEquals(Arrays.asList("Meeting 1", "Meeting 2"), column(CalendarContract.Events.CONTENT_URI, "title"));
        assertEquals(Arrays.asList("Note 1", "Note 2"),
                column(Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes"), "title"));
        File pictures = new File(new File(Environment.getExternalStorageDirectory(),
                mContext.getString(R.string.picture_restore_path)), mContext.getString(R.string.picture_folder));
        assertEquals("picture 2", new String(Files.readAllBytes(new File(pictures, "p2.jpg").toPath()), "UTF-8"));
        for (String pkg : PKGS) {
            mContext.getPackageManager().getPackageInfo(pkg, 0);
        }
    }

    /** A PC-sync zip (no descriptor, an application.zip of APKs) offers and restores its apps. */
    @Test
    public void pcSyncZipRestoresItsApps() throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        ZipOutputStream apps = new ZipOutputStream(inner);
        for (String pkg : PKGS) {
            put(apps, pkg + ".apk", apk(pkg));
        }
        apps.close();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mDir, "pcsync.zip")));
        put(zip, "application.zip", inner.toByteArray());
        zip.close();

        BackupFilePreview preview = new BackupFilePreview(mContext, new File(mDir, "pcsync.zip"));
        assertEquals(Arrays.asList(16), preview.getBackupModules(mContext));
        assertEquals(2, preview.getTypeCount(16));

        assertEquals(RestoreResultType.Success, restore(new File(mDir, "pcsync.zip"), new ArrayList<Integer>(Arrays.asList(16))));
        for (String pkg : PKGS) {
            mContext.getPackageManager().getPackageInfo(pkg, 0);
        }
    }

    /** A zip whose SMS are not in the vMessage layout restores them from the older JSON records. */
    @Test
    public void oldSmsLayoutRestores() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mDir, "old.zip")));
        put(zip, "backup.xml", "<backup date=\"20140315093000\" sms=\"2\"/>");
        put(zip, "Sms/sms.json", "{\"backup_type\":\"type_message\",\"_id\":\"7\",\"address\":\"5551\",\"body\":\"one\",\"date\":\"1000\",\"type\":\"1\",\"read\":\"1\"}\n"
                + "{\"backup_type\":\"type_message\",\"_id\":\"8\",\"address\":\"5552\",\"body\":\"two\",\"date\":\"2000\",\"type\":\"2\"}\n");
        zip.close();

        assertEquals(RestoreResultType.Success, restore(new File(mDir, "old.zip"), new ArrayList<Integer>(Arrays.asList(64))));
        assertEquals(Arrays.asList("one", "two"), column(Uri.parse("content://sms/"), "body"));
        assertEquals(Arrays.asList("1", "2"), column(Uri.parse("content://sms/"), "type"));
    }

    /** The zip format's vCalendar classes turn vCalendar 1.0 and iCalendar rules into provider rules. */
    @Test
    public void vCalendarRulesReachTheCalendar() {
        CalendarManager manager = new CalendarManager();
        String[] rules = {"W2 MO WE #10\r\nDALARM:20140315T094500Z", "MP1 1+ MO #0", "MD1 #0", "W1 #0",
                "FREQ=MONTHLY;INTERVAL=2;BYDAY=2MO", "FREQ=MONTHLY;BYDAY=MO;BYSETPOS=2", "FREQ=DAILY;UNTIL=20140320"};
        for (String rule : rules) {
            CalendarItem item = new CalendarItem();
            item.setVCalendar(vcs("DTSTART:20140315T100000Z\r\nDTEND:20140315T110000Z\r\nRRULE:" + rule));
            assertTrue(manager.addItem(item, mResolver));
        }
        assertEquals(Arrays.asList("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10;WKST=MO", "FREQ=MONTHLY;BYDAY=1MO;WKST=MO",
                "FREQ=MONTHLY;BYMONTHDAY=15;WKST=MO", "FREQ=WEEKLY;WKST=MO", "FREQ=MONTHLY;INTERVAL=2;BYDAY=2MO;WKST=MO",
                "FREQ=MONTHLY;BYDAY=2MO;WKST=MO", "FREQ=DAILY;UNTIL=20140320T000000Z;WKST=MO"),
                column(CalendarContract.Events.CONTENT_URI, "rrule"));
    }

    /** The zip format's CalendarManager adds, replaces and reads back events with their parts. */
    @Test
    public void vCalendarManagerAddsReplacesAndReadsEvents() {
        CalendarManager manager = new CalendarManager();
        CalendarItem item = new CalendarItem();
        item.setVCalendar_Old(vcs("DTSTART:20140315T100000Z\r\nDTEND:20140315T110000Z\r\n"
                + "ATTENDEE;CN=Ann;ROLE=ORGANIZER:mailto:ann@x.org\r\nATTENDEE;CN=Ben:mailto:ben@x.org"));
        assertTrue(manager.addItem(item, mResolver));
        assertEquals(Arrays.asList("Ann", "Ben"), column(CalendarContract.Attendees.CONTENT_URI, "attendeeName"));
        assertEquals(Arrays.asList("2", "0"), column(CalendarContract.Attendees.CONTENT_URI, "attendeeRelationship"));
        item.setKey("99");
        assertFalse(manager.modifyItem(item, mResolver));

        CalendarItem allDay = new CalendarItem();
        allDay.setVCalendar(vcs("DTSTART:20140315T000000Z\r\nDTEND:20140317T000000Z\r\nx-ALLDAY:1\r\nRRULE:FREQ=YEARLY"));
        assertTrue(manager.addItem(allDay, mResolver));
        Uri row = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, allDay.getKey());
        assertEquals(Arrays.asList("P3D"), column(row, "duration"));
        assertEquals(Arrays.asList((String) null), column(row, "dtend"));

        ContentValues cv = new ContentValues();
        cv.put("calendar_id", 1);
        cv.put("dtstart", 1394877600000L);
        cv.put("duration", "PT1H30M");
        cv.put("rrule", "FREQ=DAILY");
        cv.put("eventTimezone", "UTC");
        mResolver.insert(CalendarContract.Events.CONTENT_URI, cv);
        Cursor c = mResolver.query(CalendarContract.Events.CONTENT_URI, null, "duration = ?", new String[] {"PT1H30M"}, null);
        c.moveToFirst();
        CalendarItem read = manager.getFirstItem(c, mResolver);
        c.close();
        assertEquals(1394877600000L + 5400000, read.getDtEnd());
        assertEquals("FREQ=DAILY;WKST=MO", read.getRRule());
    }

    private static String vcs(String lines) {
        return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n" + lines + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    private RestoreResultType restore(File zip, ArrayList<Integer> modules) throws InterruptedException {
        mDone = new CountDownLatch(1);
        mBinder.setRestoreModelList(modules);
        assertTrue(mBinder.startRestore(zip.getAbsolutePath()));
        long end = System.currentTimeMillis() + 60000;
        while (!mDone.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResult;
    }

    private static String vmsg(String box, String address, String qpBody) {
        return "BEGIN:VMSG\r\nVERSION:1.1\r\nBEGIN:VCARD\r\nTEL:" + address + "\r\nEND:VCARD\r\nBEGIN:VBODY\r\nX-BOX:" + box
                + "\r\nX-READ:READ\r\nX-SEEN:1\r\nX-SIMID:0\r\nX-LOCKED:UNLOCKED\r\nX-TYPE:SMS\r\nDate:2014/03/15 09:30:00.000\r\n"
                + "Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:" + qpBody + "\r\nEND:VBODY\r\nEND:VMSG\r\n";
    }

    private byte[] apk(String pkg) throws Exception {
        File apk = new File(mContext.getCacheDir(), pkg + ".apk");
        JsonRestoreTest.makeApk(pkg, pkg, apk);
        return Files.readAllBytes(apk.toPath());
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes("UTF-8"));
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<String>();
        Cursor c = mResolver.query(uri, new String[] {name}, null, null, "_id");
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }
}
