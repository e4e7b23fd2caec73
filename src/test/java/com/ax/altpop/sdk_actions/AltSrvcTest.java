/*
 * Robolectric tests that drive AltSrvc through start commands and check the foreground
 * notification it shows and the state of the shared AltSdkEngine. Settings are written beforehand
 * through the same preferences file PrefsHelper opens. The static engine is cleared before each
 * test. Most tests create a fresh service for each command, so the only state carried between
 * commands is what sits in preferences and in the shared engine.
 */
package com.ax.altpop.sdk_actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.ax.altpop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import util.AltConstants;
import util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class AltSrvcTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PrefsHelper.getInstance(context).preferences;

    @Before
    public void newEngine() {
        // Clearing the static instance lets each test begin with a new, stopped engine; without
        // it, a running flag left by an earlier test would leak into the next.
        AltSdkEngine.instance = null;
    }

    private AltSrvc start(String action) {
        // Creates a new service on every call and delivers one command with flags 0 and start id
        // 1, so two calls give two services that see only shared state.
        return Robolectric.buildService(AltSrvc.class, new Intent(action)).create().startCommand(0, 1).get();
    }

    private Notification shown(AltSrvc service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Builds a notification, writes it to a Parcel and Base64-encodes the marshalled bytes, the
     * form the tests store under KEY_NOTIFICATION; recycle returns the parcel to its pool once the
     * bytes are copied out.
     */
    private static String stored(String channel, int icon, String title) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), channel)
                .setSmallIcon(icon).setContentTitle(title).build();
        Parcel parcel = Parcel.obtain();
        notification.writeToParcel(parcel, 0);
        String data = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
        parcel.recycle();
        return data;
    }

    @Test
    public void startShowsTheBuiltNotificationAndStartsTheEngine() {
        prefs.edit().putBoolean(AltConstants.KEY_FOREGROUND_ENABLED, true)
                .putString(AltConstants.KEY_TITLE, "Title").putString(AltConstants.KEY_TEXT, "Text").commit();
        AltSrvc service = start(AltConstants.ACTION_START);
        Notification notification = shown(service);
        // The foreground notification is posted with id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_android_notify, notification.getSmallIcon().getResId());
        assertNotNull(context.getDrawable(R.drawable.ic_android_notify));
        // The single action is the Stop button, whose intent is checked in
        // notificationTapStopsTheService.
        assertEquals(1, notification.actions.length);
        assertEquals(AltConstants.ACTION_LABEL, notification.actions[0].title);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(AltConstants.CHANNEL_ID));
        assertTrue(service.engine.running);
    }

    @Test
    public void storedNotificationIsShownOnlyWhenValid() {
        prefs.edit().putBoolean(AltConstants.KEY_FOREGROUND_ENABLED, true)
                .putString(AltConstants.KEY_NOTIFICATION, stored("stored", R.drawable.ic_android_notify, "Stored")).commit();
        // A valid stored notification is shown as it is, with its own title.
        assertEquals("Stored", shown(start(AltConstants.ACTION_START)).extras.getString(Notification.EXTRA_TITLE));

        // Each entry breaks one field: small icon 0, a null channel, a 101-character channel id or
        // a null title; every one must fall back to the default title and text.
        String[] invalid = {stored("stored", 0, "Stored"), stored(null, R.drawable.ic_android_notify, "Stored"),
                stored("c".repeat(101), R.drawable.ic_android_notify, "Stored"), stored("stored", R.drawable.ic_android_notify, null)};
        for (String data : invalid) {
            prefs.edit().putString(AltConstants.KEY_NOTIFICATION, data).commit();
            Notification built = shown(start(AltConstants.ACTION_START));
            assertEquals(AltConstants.DEFAULT_TITLE, built.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(AltConstants.DEFAULT_TEXT, built.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void startWithoutTheForegroundFlagShowsNothing() {
        // With KEY_FOREGROUND_ENABLED unset, the service stays out of the foreground yet still
        // starts the engine.
        AltSrvc service = start(AltConstants.ACTION_START);
        assertNull(shown(service));
        assertTrue(service.engine.running);
    }

    @Test
    public void stopStopsTheEngineAndRemovesTheNotification() {
        prefs.edit().putBoolean(AltConstants.KEY_FOREGROUND_ENABLED, true).commit();
        start(AltConstants.ACTION_START);
        // The stop arrives at a second service instance, so it can reach the engine started by the
        // first only through the shared instance.
        AltSrvc service = start(AltConstants.ACTION_STOP);
        assertFalse(service.engine.running);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void notificationTapStopsTheService() {
        prefs.edit().putBoolean(AltConstants.KEY_FOREGROUND_ENABLED, true).commit();
        Notification notification = shown(start(AltConstants.ACTION_START));
        // ACTION_NOTIFICATION_TAP equals ACTION_STOP, and both the content intent and the button
        // target AltSrvc explicitly; resolveService confirms the component is declared, so the
        // system could deliver the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ComponentName component = new ComponentName(context, AltSrvc.class);
        assertEquals(component, tap.getComponent());
        assertEquals(component, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent());
        assertNotNull(context.getPackageManager().resolveService(tap, 0));

        AltSrvc service = Robolectric.buildService(AltSrvc.class, tap).create().startCommand(0, 1).get();
        assertFalse(service.engine.running);
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void badCommandsAreRejected() {
        prefs.edit().putBoolean(AltConstants.KEY_FOREGROUND_ENABLED, true).commit();
        AltSrvc service = Robolectric.buildService(AltSrvc.class).create().get();
        // A null intent, no action, an empty action and an unknown action each return
        // START_REDELIVER_INTENT without starting the engine or going foreground.
        Intent[] bad = {null, new Intent(), new Intent(""), new Intent("unknown")};
        for (Intent intent : bad)
            assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 1));
        assertFalse(service.engine.running);
        assertNull(shown(service));

        // Once the service has started, the same bad commands must neither stop the engine nor
        // take it out of the foreground.
        service.onStartCommand(new Intent(AltConstants.ACTION_START), 0, 1);
        for (Intent intent : bad)
            service.onStartCommand(intent, 0, 1);
        assertTrue(service.engine.running);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void bindHandsOutTheServiceBinder() {
        AltSrvc service = Robolectric.buildService(AltSrvc.class).create().get();
        assertSame(service.binder, service.onBind(new Intent()));
    }

    @Test
    public void startRetriesWhenForegroundIsNotAllowed() {
        prefs.edit().putBoolean(AltConstants.KEY_FOREGROUND_ENABLED, true).commit();
        AltSrvc service = Robolectric.buildService(AltSrvc.class).create().get();
        ShadowService shadow = shadowOf(service);
        // Mimics the refusal startForeground gives from API 31; the service must not start the
        // engine while that call throws.
        shadow.setThrowInStartForeground(new ForegroundServiceStartNotAllowedException("not now"));
        service.onStartCommand(new Intent(AltConstants.ACTION_START), 0, 1);
        assertFalse(service.engine.running);

        shadow.setThrowInStartForeground(null);
        // Idling the main looper runs the retry the service queued there, which now succeeds in
        // going foreground and starts the engine.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(service));
        assertTrue(service.engine.running);
    }

    @Test
    public void everyServiceSharesOneEngine() {
        AltSrvc first = Robolectric.buildService(AltSrvc.class).create().get();
        AltSrvc second = Robolectric.buildService(AltSrvc.class).create().get();
        // Two services created independently get the same engine object.
        assertSame(first.engine, second.engine);
    }
}
