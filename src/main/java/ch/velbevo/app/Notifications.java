/*
 * Builds and posts the app's own notifications on three channels, creating each channel the first
 * time it is used. show posts message and call alerts, one per tag. confirmInstall and updateReady
 * post their alerts under one shared tag with distinct ids.
 */
package ch.velbevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;

// The notifications the app shows itself; a tap opens the app (or the given intent).
final class Notifications {

    private static final String MESSAGES = "messages", CALLS = "calls", UPDATES = "updates";

    private Notifications() { }

    static void show(Context ctx, String tag, String title, String text, String person, boolean call) {
        // Calls go to the calls channel, which is made with high importance; everything else goes
        // to messages, and a tap opens MainActivity.
        Notification.Builder b = builder(ctx, call ? CALLS : MESSAGES, title, text, open(ctx))
                .addPerson(new Person.Builder().setName(person).build());
        if (call) b.setCategory(Notification.CATEGORY_CALL);
        // Tag plus id 1 identifies the notification, so a new one with the same tag replaces the
        // earlier one instead of stacking.
        manager(ctx).notify(tag, 1, b.build());
    }

    static void confirmInstall(Context ctx, Intent confirm) {
        // Request code 2 keeps this intent apart from the one that opens the app;
        // FLAG_UPDATE_CURRENT lets a newer confirm intent replace the extras of an earlier one.
        PendingIntent tap = PendingIntent.getActivity(ctx, 2, confirm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager(ctx).notify(UPDATES, 2, builder(ctx, UPDATES, "Update ready", "Tap to install it.", tap).build());
    }

    static void updateReady(Context ctx, String versionName) {
        // Id 3 under the same tag as the install prompt, so both can stand at once.
        manager(ctx).notify(UPDATES, 3, builder(ctx, UPDATES, "Update available",
                "Velbevo " + versionName + " is ready. Open the app to install it.", open(ctx)).build());
    }

    private static Notification.Builder builder(Context ctx, String channel, String title, String text, PendingIntent tap) {
        NotificationManager manager = manager(ctx);
        // The channel id doubles as its visible name.
        if (manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(new NotificationChannel(channel, channel,
                    channel.equals(CALLS) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new Notification.Builder(ctx, channel)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true);
    }

    private static PendingIntent open(Context ctx) {
        return PendingIntent.getActivity(ctx, 1, new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
    }

    private static NotificationManager manager(Context ctx) {
        return ctx.getSystemService(NotificationManager.class);
    }
}
