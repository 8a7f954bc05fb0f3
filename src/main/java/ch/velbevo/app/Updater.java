/*
 * Checks a JSON manifest on the update server and, when its versionCode is above 121, downloads
 * the APK it names and commits it through a PackageInstaller session. The static helpers fetch,
 * newer, apkPath, silent and install work without an activity, so a background job can use them.
 * An instance bound to MainActivity rate-limits check() and, on the silent path, parks the
 * downloaded bytes in waiting until installWaiting() finds the activity hidden and no call
 * running. busy and waiting are volatile because worker threads write them while other threads
 * read them.
 */
package ch.velbevo.app;

import org.json.JSONObject;

// In-app updates: fetch the server's manifest and, when it names a newer
// build, download the APK and hand it to PackageInstaller.
final class Updater {

    // Goes through the engine when it is configured, otherwise plain HTTPS.
    static byte[] fetch(android.content.Context ctx, String path) throws Exception {
        // The engine path skips HTTP entirely. Otherwise path is appended to a fixed HTTPS host.
        if (Engine.configured()) return Engine.get(ctx).download(path);
        try (okhttp3.Response response = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                .build().newCall(new okhttp3.Request.Builder()
                        .url("https://updates.example" + path)
                        .header("Cache-Control", "no-cache")
                        .build()).execute()) {
            // A non-2xx status or a missing body becomes an IOException carrying the status code,
            // so callers handle one failure type.
            if (!response.isSuccessful() || response.body() == null)
                throw new java.io.IOException("HTTP " + response.code());
            return response.body().bytes();
        }
    }

    private static final String MANIFEST = "/app/android.json";
    // Check at most every 30 minutes.
    private static final long EVERY_MS = 30L * 60 * 1000;

    private final MainActivity activity;
    /**
     * Starting at minus the interval lets the first check() pass the elapsed-time test even soon
     * after boot. For example, with now at 5000, 5000 + 1800000 is at least 1800000.
     */
    private long lastCheck = -EVERY_MS;
    private volatile boolean busy;

    Updater(MainActivity activity) { this.activity = activity; }

    // The newer manifest, or null if this build is current.
    static JSONObject newer(android.content.Context ctx) throws Exception {
        JSONObject manifest = new JSONObject(new String(fetch(ctx, MANIFEST), "UTF-8"));
        // A missing versionCode throws JSONException to the caller. A versionCode of 121 returns
        // null, while 122 returns the manifest.
        if (manifest.getInt("versionCode") <= 121) return null;
        return manifest;
    }

    static String apkPath(JSONObject manifest) throws Exception {
        // Only letters, digits, dot, underscore and hyphen survive, so no slash can escape /app/.
        // For example, "../x y.apk" becomes "..xy.apk".
        String apk = manifest.getString("apk").replaceAll("[^A-Za-z0-9._-]", "");
        return "/app/" + apk;
    }

    // True when the app itself is recorded as its installer, so it may
    // update without user action.
    static boolean silent(android.content.Context ctx) {
        // Below Android 12 this always answers false, so older devices take the notification or
        // direct-install paths.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return false;
        try {
            android.content.pm.InstallSourceInfo info = ctx.getPackageManager()
                    .getInstallSourceInfo(ctx.getPackageName());
            // A null installer name makes equals return false.
            return ctx.getPackageName().equals(info.getInstallingPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    static void install(android.content.Context ctx, byte[] apk) throws Exception {
        android.content.pm.PackageInstaller installer =
                ctx.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params =
                new android.content.pm.PackageInstaller.SessionParams(
                        android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Asks that the commit proceed without a confirmation prompt; the system decides whether
        // that applies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            params.setRequireUserAction(
                    android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            params.setRequestUpdateOwnership(true);
        }
        // The session id also serves as the PendingIntent request code, so each session gets its
        // own broadcast.
        int id = installer.createSession(params);
        try (android.content.pm.PackageInstaller.Session session = installer.openSession(id);
             java.io.OutputStream out = session.openWrite("velbevo.apk", 0, apk.length)) {
            out.write(apk);
            // fsync forces the written bytes to storage before the session is committed.
            session.fsync(out);
            out.close(); // a session commits only with its files closed
            // From Android 12 a PendingIntent must declare its mutability, and the installer fills
            // the status extras into this intent for InstallReceiver.
            android.app.PendingIntent intent = android.app.PendingIntent.getBroadcast(
                    ctx, id, new android.content.Intent(ctx, InstallReceiver.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            | (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                                    ? android.app.PendingIntent.FLAG_MUTABLE : 0));
            session.commit(intent.getIntentSender());
        } catch (Exception e) {
            // The session is abandoned so it does not linger, then the original exception is
            // rethrown.
            installer.abandonSession(id);
            throw e;
        }
    }

    void check() {
        long now = android.os.SystemClock.elapsedRealtime();
        // The check is skipped while one is running, while an APK is already waiting, or when
        // fewer than 30 minutes have passed.
        if (busy || waiting != null || now - lastCheck < EVERY_MS) return;
        // The time is stamped before the work starts, so a failed check also waits a full
        // interval.
        lastCheck = now;
        busy = true;
        new Thread(() -> {
            try {
                JSONObject manifest = newer(activity);
                if (manifest == null) return;
                if (silent(activity)) {
                    // Download now, install only while the app is not visible.
                    waiting = fetch(activity, apkPath(manifest));
                    // When the activity is visible, the bytes stay in waiting. Meanwhile check()
                    // returns early, so the APK is not downloaded again.
                    if (!MainActivity.visible) installWaiting();
                } else {
                    install(activity, fetch(activity, apkPath(manifest)));
                }
            } catch (Exception ignored) {
            } finally {
                // Runs on every exit, including the early return when no newer build exists.
                busy = false;
            }
        }).start();
    }

    private volatile byte[] waiting;

    // Installs a downloaded update, unless a call is running.
    void installWaiting() {
        byte[] apk = waiting;
        if (apk == null || CallService.running) return;
        // waiting is cleared before the thread starts, so a second call cannot install the same
        // bytes twice. A failed install drops them, and a later check() downloads again.
        waiting = null;
        new Thread(() -> {
            try { install(activity, apk); } catch (Exception ignored) { }
        }).start();
    }
}
