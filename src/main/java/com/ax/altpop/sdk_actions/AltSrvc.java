/*
 * Runs a shared engine inside an Android service, driven by start and stop actions that arrive
 * either as start intents or through the ActionHandler callback. onCreate creates the process-wide
 * AltSdkEngine singleton once and keeps a reference to it. onStartCommand accepts only the start
 * and stop actions and passes them to performAction. Starting first promotes the service to the
 * foreground with a stored or freshly built notification, then starts the engine. Any other action
 * stops the engine and leaves the foreground. On Android 14 and later, a failure whose exception
 * class name matches a configured name is retried on the main looper.
 */
package com.ax.altpop.sdk_actions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import handlers.ActionHandler;
import handlers.ActionRetryTask;

import binder.ServiceBinder;

import com.ax.altpop.R;

import util.AltConstants;
import util.DebugFlags;
import util.PrefsHelper;

public class AltSrvc extends Service implements ActionHandler {
    /**
     * Assigned in onCreate, so performAction must not run before the service is created.
     */
    public AltSdkEngine engine;
    /**
     * The same instance is returned to every client that binds.
     */
    public final ServiceBinder binder = new ServiceBinder();

    /**
     * Does nothing below API 26 or when the stored foreground flag is false, so in those cases the
     * service is never promoted. ClassNotFoundException comes from resolving the stored service
     * class name.
     */
    public final void showForegroundNotification() throws ClassNotFoundException {
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
                boolean notification_shown = prefsHelper.preferences.getBoolean(AltConstants.KEY_FOREGROUND_ENABLED, false);
                if (notification_shown) {
                    // A stored notification is a Base64-encoded parcel
                    String data = PrefsHelper.getInstance(this).preferences.getString(AltConstants.KEY_NOTIFICATION, null);
                    if (!TextUtils.isEmpty(data)) {
                        byte[] notificationBytes = Base64.decode(data, Base64.DEFAULT);
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(notificationBytes, 0, notificationBytes.length);
                        // unmarshall leaves the read position at the end, so it must be rewound
                        // before createFromParcel reads from the start.
                        parcel.setDataPosition(0);
                        notification = Notification.CREATOR.createFromParcel(parcel);
                        parcel.recycle();
                    }
                    boolean buildNotification = true;
                    // A stored notification is kept only if it has an icon, a non-empty channel id
                    // of at most 100 characters, and either a custom content view or a title in
                    // its extras. For example, one with icon set and channel "alt" but no content
                    // view and no title is rebuilt.
                    if (notification != null && notification.icon != 0 && !TextUtils.isEmpty(notification.getChannelId()) && notification.getChannelId().length() <= 100) {
                        buildNotification = false;
                        if (notification.contentView == null && (notification.extras == null || notification.extras.getString(Notification.EXTRA_TITLE) == null))
                            buildNotification = true;
                    }

                    if (buildNotification) {
                        if (DebugFlags.isEnabled(this))
                            Log.v("b.d", "showNotification");
                        // The bundled icon is used when no icon has been stored.
                        int icon = PrefsHelper.getInstance(this).preferences.getInt(AltConstants.KEY_ICON, R.drawable.ic_android_notify);
                        // Defaults to this class, so a tap targets this service unless another
                        // class name was stored.
                        Class<?> serviceClass = Class.forName(PrefsHelper.getInstance(this).preferences.getString(AltConstants.KEY_SERVICE_CLASS,
                                AltSrvc.class.getName()));
                        String title = PrefsHelper.getInstance(this).preferences.getString(
                                AltConstants.KEY_TITLE, AltConstants.DEFAULT_TITLE);
                        String text = PrefsHelper.getInstance(this).preferences.getString(
                                AltConstants.KEY_TEXT, AltConstants.DEFAULT_TEXT);

                        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending
                        // intent for the same target, so each rebuild carries fresh extras.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, 0, new Intent(this, serviceClass).setAction(AltConstants.ACTION_NOTIFICATION_TAP),
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Notification.Action notificationAction = new Notification.Action.Builder(
                                icon, AltConstants.ACTION_LABEL, pendingIntent).build();

                        // The channel is named with the notification title, and it is created on
                        // every rebuild.
                        NotificationChannel channel = new NotificationChannel(
                                AltConstants.CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
                        channel.setLightColor(Color.BLUE);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                                .createNotificationChannel(channel);

                        notification = new Notification.Builder(
                                this, AltConstants.CHANNEL_ID)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setSmallIcon(icon)
                                .setContentIntent(pendingIntent)
                                .addAction(notificationAction)
                                .build();
                    }
                    // From Q onward, the overload taking the manifest-declared foreground types is
                    // used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The fixed id 1 means repeated starts update one notification rather than
                        // adding more.
                        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                    } else {
                        startForeground(1, notification);
                    }
                }
            }

    }

    /**
     * Only ACTION_START starts the engine, and every other string stops it. A null action throws
     * inside the try and ends up logged below.
     */
    public final void performAction(String action) {

        try {
            if (action.equals(AltConstants.ACTION_START)) {
                showForegroundNotification();
                engine.start();
            } else {
                engine.stopSDK();
                stopForeground(true);
            }
        } catch (Exception e1) {

            // Exceptions are matched by simple class name, so any class with that name qualifies,
            // and only on API 34+. The retry is posted to the main looper instead of being run
            // inline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && e1.getClass().getSimpleName().equals(AltConstants.FOREGROUND_EXCEPTION_NAME)) {
                // Retry the action later on the main thread.
                new Handler(getMainLooper()).post(new ActionRetryTask(this, this, action));
            } else {
                Log.e("com.ax.altpop.sdk_actions.AltSrvc", "action " + action +" failed! Error = " + e1.getMessage() + " ");
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        // Double-checked locking, so only one engine is built even if services are created
        // concurrently.
        if (AltSdkEngine.instance == null) {
            synchronized (AltSdkEngine.lock) {
                if (AltSdkEngine.instance == null) {
                    AltSdkEngine.instance = new AltSdkEngine(this);
                }
            }
        }
        // Every service instance shares the single engine.
        engine = AltSdkEngine.instance;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int requestId) {
        super.onStartCommand(intent, flags, requestId);
        // Null intents, empty actions and anything other than start or stop are logged and
        // ignored.
        if (intent == null || TextUtils.isEmpty(intent.getAction())
                || !(intent.getAction().equals(AltConstants.ACTION_START)
                || intent.getAction().equals(AltConstants.ACTION_STOP))
        ) {
            Log.e("com.ax.altpop.sdk_actions.AltSrvc", "onStartCommand action is invalid ");
            return Service.START_REDELIVER_INTENT;
        }

        try {

            performAction(intent.getAction());


        } catch (Exception e1) {

            // Applies the same retry rule as performAction, here for the intent's action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && e1.getClass().getSimpleName().equals(AltConstants.FOREGROUND_EXCEPTION_NAME)) {
                // Retry the action later on the main thread.
                new Handler(getMainLooper()).post(new ActionRetryTask(this, this, intent.getAction()));
            } else {
                String msg = "onsc error " + e1;
                if (DebugFlags.isEnabled(this)) {
                    Log.v("com.ax.altpop.sdk_actions.AltSrvc", msg);
                }
            }

        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public final void onAction(String action) {
        performAction(action);
    }

}
