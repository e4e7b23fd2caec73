package handlers;

import android.content.Context;
import android.util.Log;

import util.DebugFlags;

// Posted to the main looper to run an action again that could not run at first.
public class ActionRetryTask implements Runnable {
    private final Context context;
    private final ActionHandler handler;
    private final String action;

    public ActionRetryTask(Context context, ActionHandler handler, String action) {
        this.context = context;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void run() {
        if (DebugFlags.isEnabled(context))
            Log.v("handlers.ActionRetryTask", "retry " + action);
        handler.onAction(action);
    }
}
