/*
 * Stand-in for the phone's home screen: under Robolectric it installs the device stand-ins, copies the
 * folder named by the system property "backups" (if given) onto the SD card, starts MainActivity as the
 * MAIN/LAUNCHER intent does, waits for the backup scan, prints the rows and the visible options-menu
 * items, and saves a screenshot to target/launcher.png.
 * Start: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dbackups=<folder>]
 */
package launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        String backups = System.getProperty("backups");
        if (backups != null && !backups.isEmpty()) {
            copy(new File(backups).toPath(), Device.sdCard().toPath());
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        waitForScan(activity);

        PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println(p.getTitle() + (p.getSummary() == null ? "" : "\n    " + p.getSummary().toString().replace("\n", "\n    ")));
        }
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        System.out.println("== menu");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println(item.getTitle());
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/launcher.png");
    }

    private static void waitForScan(Activity activity) throws Exception {
        java.lang.reflect.Field scanner = activity.getClass().getDeclaredField("mFileScanner");
        scanner.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object s = scanner.get(activity);
            if (s != null && !(Boolean) s.getClass().getMethod("isScanning").invoke(s) && i > 0) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Copies with the files' and folders' times: children first, so that a folder's time is set last. */
    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from).sorted(Comparator.reverseOrder())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                    Files.setLastModifiedTime(target, Files.getLastModifiedTime(p));
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
