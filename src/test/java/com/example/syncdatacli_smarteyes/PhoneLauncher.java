package com.example.syncdatacli_smarteyes;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.example.syncdatacli_smarteyes.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/**
 * Runs the app in Robolectric as a phone would (see README):
 * mvn test -Dtest=PhoneLauncher -Dphone=FOLDER -Dseconds=N
 * The companion app's data folder and external storage are FOLDER; the settings point at the
 * stand-in server on localhost:8080 unless they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {

    public static final String COMPANION = "com.example.myapplication";

    /** Installs the companion app with its data in folder, and puts external storage there too. */
    public static void installCompanion(File folder) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = COMPANION;
        info.dataDir = folder.getAbsolutePath();
        info.credentialProtectedDataDir = info.dataDir;
        info.deviceProtectedDataDir = info.dataDir;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = COMPANION;
        packageInfo.applicationInfo = info;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        ShadowEnvironment.setExternalStorageDirectory(folder.getAbsoluteFile().toPath());
    }

    /** Builds MainActivity and starts the service that it asked for, as the system would. */
    public static SyncService startApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return Robolectric.buildService(SyncService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        System.setProperty("ping.host", System.getProperty("ping.host", "localhost"));
        System.setProperty("sync.url", System.getProperty("sync.url", "http://localhost:8080/SmartEyes/upload/smteyes.php"));
        System.setProperty("qr.url", System.getProperty("qr.url", "http://localhost:8080/api/QRScanHistory/ScanQR"));
        installCompanion(new File(System.getProperty("phone", "phone")));
        startApp();
        long start = System.currentTimeMillis();
        long driven = 0;
        long end = Long.parseLong(System.getProperty("seconds", "60")) * 1000;
        while (driven < end) {
            Thread.sleep(100);
            long now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - driven));
            driven = now;
        }
    }
}
