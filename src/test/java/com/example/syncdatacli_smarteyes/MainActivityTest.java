/*
 * Launches MainActivity under Robolectric and follows the service intent it sends. The test builds
 * SyncService from that intent and runs its start command. It then checks the foreground
 * notification, its channel and icon, the activity a tap on it opens, and that delayed work is
 * left on the main looper.
 */
package com.example.syncdatacli_smarteyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.example.syncdatacli_smarteyes.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsSyncServiceInForegroundWithItsTimers() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());

        // Robolectric records the start request but does not run the service, so the service is
        // built here from the same intent; startCommand passes flags 0 and start id 1.
        SyncService service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(SyncService.CHANNEL_ID, notification.getChannelId());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(SyncService.CHANNEL_ID));
        assertEquals(R.drawable.ic_launcher_foreground, notification.getSmallIcon().getResId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A positive next task time shows that the service left delayed work queued on the main
        // looper after starting.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }
}
