package ch.velbevo.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

// Periodic job that checks the server for a newer build. If the app cannot
// update itself silently it posts a notification; otherwise, when no activity
// is visible and no call is running, it downloads and installs the update.
public class UpdateJob extends JobService {

    private static final int ID = 1;
    private static final long EVERY_MS = 3 * 60 * 60 * 1000L;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        if (scheduler.getPendingJob(ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(EVERY_MS)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                JSONObject newer = Updater.newer(this);
                if (newer != null) {
                    if (!Updater.silent(this)) {
                        Notifications.updateReady(this, newer.optString("versionName", ""));
                    } else if (!MainActivity.visible && !CallService.running) {
                        byte[] apk = Updater.fetch(this, Updater.apkPath(newer));
                        Updater.install(this, apk);
                    }
                }
            } catch (Exception ignored) {
                // Best effort; try again next round.
            } finally {
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
