package ch.velbevo.app;

import android.window.OnBackInvokedDispatcher;

// Wrappers for Activity methods added in Android 13, kept in their own class.
public final class ActivityHelper {
    public static OnBackInvokedDispatcher getBackDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static void setScreenshotEnabled(MainActivity activity, boolean allowed) {
        activity.setRecentsScreenshotEnabled(allowed);
    }
}
