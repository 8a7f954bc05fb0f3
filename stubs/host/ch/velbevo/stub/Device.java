// Stand-in for the Android device, which can't be had here: Robolectric runs the real
// MainActivity from the app's resource apk, against the stub server that Server wrote into
// target/stub-server.properties. WebView runs no JavaScript here, so this plays the page's part
// and the host's, reading lines from standard input:
//   <request> <json>      the page calls velbevo.call(serial, request, json); what the activity
//                         hands back to the page (answers, events) is printed as it comes
//   close | open          the activity is stopped | started again
//   push                  a push arrives at the push service
//   update                the system runs UpdateJob now
//   installed <status>    the installer reports a PackageInstaller status to InstallReceiver
//   notifications         what is shown, and the last toast
//   quit
package ch.velbevo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import ch.velbevo.app.InstallReceiver;
import ch.velbevo.app.MainActivity;
import ch.velbevo.app.Push;
import ch.velbevo.app.UpdateJob;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Page.class)
public class Device {

    /** The page's runtime: every script that the activity hands to the page, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final BlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            SCRIPTS.add(script);
        }

        /** The activity's page: the WebView that it sets as its content. */
        public static WebView of(Activity activity) {
            return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }

        /** What the page's button does: velbevo.call(serial, request, json). */
        public static void call(Activity activity, String serial, String request, String json) throws Exception {
            Object bridge = shadowOf(of(activity)).getJavascriptInterface("velbevo");
            Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
            call.setAccessible(true);
            call.invoke(bridge, serial, request, json);
        }
    }

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Device.class).wasSuccessful() ? 0 : 1);
    }

    /** What the device has before the app starts: its keystore, and the server settings. */
    public static void boot(String server, String sealer) {
        KeyStoreStandIn.install();
        System.setProperty("velbevo.server", server);
        System.setProperty("velbevo.sealer", sealer);
        // The manifest's android:enableOnBackInvokedCallback="true", which Debian's aapt (API 29)
        // can't write into the resource apk.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    }

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Server.SETTINGS)) { settings.load(in); }
        boot(settings.getProperty("velbevo.server"), settings.getProperty("velbevo.sealer"));
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Device started with " + settings.getProperty("velbevo.server") + "; type: <request> <json>, close, open, push, update, installed <status>, notifications, quit");

        for (int serial = 1; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (String script; (script = Page.SCRIPTS.poll()) != null; ) System.out.println(script);
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("started " + started);
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) continue;
            String[] words = line.trim().split("\\s+", 2);
            try {
                switch (words[0]) {
                    case "quit": return;
                    case "close": activity.pause().stop(); break;
                    case "open": activity.restart().resume(); break;
                    case "push": {
                        // The push service's callback runs on a background thread, as on a device.
                        Push push = Robolectric.setupService(Push.class);
                        new Thread(() -> push.onMessageReceived(new RemoteMessage())).start();
                        break;
                    }
                    case "update": Robolectric.setupService(UpdateJob.class).onStartJob(null); break;
                    case "installed": {
                        int status = Integer.parseInt(words[1]);
                        Intent report = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
                            report.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
                        new InstallReceiver().onReceive(app, report);
                        break;
                    }
                    case "notifications":
                        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " - " + n.extras.get(Notification.EXTRA_TEXT));
                        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                        break;
                    default: Page.call(activity.get(), Integer.toString(serial++), words[0], words.length > 1 ? words[1] : "{}");
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
    }
}
