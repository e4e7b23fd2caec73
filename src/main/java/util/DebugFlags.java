package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugFlags {
    // Verbose logs only in a debuggable build.
    public static boolean isEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
