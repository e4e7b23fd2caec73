package util;

public final class AltConstants {
    public static final String ACTION_START = "com.ax.altpop.action.START";
    public static final String ACTION_STOP = "com.ax.altpop.action.STOP";
    // Tapping the notification or its action button stops the SDK.
    public static final String ACTION_NOTIFICATION_TAP = ACTION_STOP;
    public static final String ACTION_LABEL = "Stop";

    public static final String CHANNEL_ID = "altpop_sdk";
    public static final String DEFAULT_TITLE = "AltPop";
    public static final String DEFAULT_TEXT = "The SDK is running";

    // Settings keys, saved by the caller through PrefsHelper.
    public static final String KEY_FOREGROUND_ENABLED = "foreground_enabled";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String KEY_ICON = "icon";
    public static final String KEY_SERVICE_CLASS = "service_class";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";

    // Thrown by startForeground from API 31 when the app may not start a foreground service.
    public static final String FOREGROUND_EXCEPTION_NAME = "ForegroundServiceStartNotAllowedException";
}
