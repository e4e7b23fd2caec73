package handlers;

import android.content.Context;

// Posted to the main looper to run an action again that could not run at first.
public class ActionRetryTask implements Runnable {
    private final ActionHandler handler;
    private final String action;

    public ActionRetryTask(Context context, ActionHandler handler, String action) {
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void run() {
        handler.onAction(action);
    }
}
