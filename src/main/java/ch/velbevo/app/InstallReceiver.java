package ch.velbevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Receives the install session's status. When the session waits for the
 * user's confirmation, this launches the prompt (or posts a notification for
 * it); a failed install is reported with a toast.
 */
public class InstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing status counts as a failure.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // Without a confirmation intent there is nothing to show.
      if (confirm == null) return;
      // Needed because it is started from a receiver context, not an activity.
      confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // While the app is visible the confirmation is started directly;
      // otherwise a notification offers it.
      if (MainActivity.visible) context.startActivity(confirm);
      else Notifications.confirmInstall(context, confirm);
    } else if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
      // Reached for failures other than a user abort, which stays silent; the message may be
      // absent.
      String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      Toast.makeText(context,
        "The update didn't install" + (message != null ? ": " + message : "."),
        Toast.LENGTH_LONG).show();
    }
  }
}
