// Stand-in for the SDK engine, which this project doesn't hold: it keeps only whether it runs.
package com.ax.altpop.sdk_actions;

import android.content.Context;

public class AltSdkEngine {
    public static AltSdkEngine instance;
    public static final Object lock = new Object();

    public volatile boolean running;

    // The real engine runs in the service's context; the stand-in needs nothing of it.
    public AltSdkEngine(Context context) {
    }

    public void start() {
        running = true;
    }

    public void stopSDK() {
        running = false;
    }
}
