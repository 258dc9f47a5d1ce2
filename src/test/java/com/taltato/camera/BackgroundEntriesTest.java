/*
 * Checks two manifest entry points under Robolectric. The boot-completed broadcast must resolve to
 * exactly one receiver, BootBroadCaseReceiver, and a log line must show that it ran. The
 * foreground service, started with one command, must declare a foreground type and post its
 * notification on its own existing channel. It must also stop itself between 4.9 and 5.1 seconds
 * of main-looper time, taking the notification down.
 */
package com.taltato.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

/**
 * The components the system starts without the camera screen: the boot receiver, and the
 * foreground service that keeps the process alive for a short while when a still-processing photo
 * is opened in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundEntriesTest {

    @Test
    public void bootCompletedReachesTheManifestReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Receivers are resolved from the manifest, so an extra receiver or a lost intent filter
        // fails the size check.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(boot);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof BootBroadCaseReceiver);
        app.sendBroadcast(boot);
        // The broadcast is delivered on the main looper, which is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's line is logged under its TAG with a CAMap_ prefix in front.
        assertTrue(ShadowLog.getLogsForTag("CAMap_" + BootBroadCaseReceiver.TAG).stream()
                .anyMatch(log -> log.msg.contains("receive boot msg")));
    }

    @Test
    public void foregroundServiceShowsItsNotificationForFiveSecondsThenStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // targeting SDK 34, startForeground without a type takes the manifest's and throws when it declares none
        assertTrue(app.getPackageManager().getServiceInfo(new ComponentName(app, AlgoForegroundService.class), 0)
                .getForegroundServiceType() != 0);
        ServiceController<AlgoForegroundService> controller =
                Robolectric.buildService(AlgoForegroundService.class, new Intent(app, AlgoForegroundService.class));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        AlgoForegroundService service = controller.create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertTrue(shadow.isLastForegroundNotificationAttached());
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        // The channel must also exist in NotificationManager, since from API 26 a notification
        // posted on an unknown channel is not shown.
        assertEquals(AlgoForegroundService.CHANNEL_ID, notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(AlgoForegroundService.CHANNEL_ID));

        // Idling 4900 ms and then 200 ms brackets the stop: the service is still running at 4.9 s
        // and stopped by 5.1 s, so a delay outside that window fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(shadow.isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadow.isStoppedBySelf());
        // Stopping must also take down the foreground notification.
        assertFalse(shadow.isLastForegroundNotificationAttached());
    }
}
