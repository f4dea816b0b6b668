/*
 * Stand-in for the phone this app runs on, under Robolectric: one call registers the device's content
 * providers (contacts, SIM phonebook, messages, call log, calendar, media, notepad) and its two storage
 * volumes (internal and removable SD card, both mounted, with free space). The package installer's
 * side is the shadow DeviceInstallerSession, registered in robolectric.properties.
 */
package device;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    /** Blocks (ShadowStatFs.BLOCK_SIZE = 4096 bytes) of each volume: 400 MB, of which 200 MB are free. */
    private static final int TOTAL_BLOCKS = 100000;
    private static final int FREE_BLOCKS = 50000;

    private static Context sContext;
    private static File sInternal;
    private static File sSdCard;

    private Device() {
    }

    /** Registers the device's providers and storage; call in a test's @Before. */
    public static void install(Context context) {
        sContext = context.getApplicationContext();
        provider(ContactsProvider.class, "com.android.contacts");
        provider(IccProvider.class, "icc");
        provider(MessagesProvider.class, "sms;mms;mms-sms");
        provider(CallLogProvider.class, "call_log");
        provider(CalendarProvider.class, "com.android.calendar");
        provider(MediaProvider.class, "media");
        provider(NotePadProvider.class, NotePadProvider.AUTHORITY);
        installStorage();
    }

    private static void provider(Class<? extends ContentProvider> cls, String authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities;
        info.name = cls.getName();
        info.exported = true;
        Robolectric.buildContentProvider(cls).create(info);
    }

    /** Root of the internal volume (StorageManager volume index 0). */
    public static File internalCard() {
        return sInternal;
    }

    /** Root of the removable SD card (StorageManager volume index 1). */
    public static File sdCard() {
        return sSdCard;
    }

    /** Sets the SD card's free space; 0 makes a full card. */
    public static void setSdCardFreeBytes(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(sSdCard, TOTAL_BLOCKS, blocks, blocks);
    }

    /** Mounts or unmounts (removes) the SD card, as taking the card out of the phone does. */
    public static void setSdCardMounted(boolean mounted) {
        addVolumes(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    private static void installStorage() {
        sInternal = Environment.getExternalStorageDirectory();
        sInternal.mkdirs();
        sSdCard = new File(sInternal.getParentFile(), "sdcard2");
        sSdCard.mkdirs();
        addVolumes(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(sInternal, TOTAL_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        ShadowStatFs.registerStats(sSdCard, TOTAL_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void addVolumes(String sdCardState) {
        StorageManager sm = (StorageManager) sContext.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("internal", sInternal, "Internal",
                UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("external", sSdCard, "SD",
                UserHandle.CURRENT, sdCardState).setIsRemovable(true).build());
    }
}
