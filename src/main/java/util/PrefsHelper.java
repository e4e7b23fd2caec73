package util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public final SharedPreferences preferences;

    private PrefsHelper(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    // The Context keeps one SharedPreferences per name, so every helper sees the same settings.
    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }
}
