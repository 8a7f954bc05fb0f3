package ch.velbevo.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

// The app: the page in a WebView, with the engine behind its bridge.
public class MainActivity extends Activity {

    // True while the activity is in front; updates and install prompts wait for it.
    static volatile boolean visible;

    private Engine engine;
    private Updater updater;
    private WebView page;
    private final Engine.Listener events = (type, data) -> toPage("engineEvent", type, data);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            engine = Engine.get(this);
        } catch (Exception e) {
            throw new IllegalStateException("The engine didn't start", e);
        }
        updater = new Updater(this);
        page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.addJavascriptInterface(new Bridge(), "velbevo");
        page.loadUrl("file:///android_asset/index.html");
        setContentView(page);
        UpdateJob.schedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityHelper.getBackDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
    }

    // Back walks the page's history first.
    private void back() {
        if (page.canGoBack()) page.goBack();
        else finish();
    }

    // Events reach the page only while it is started; otherwise the engine notifies by itself.
    @Override
    protected void onStart() {
        super.onStart();
        engine.setListener(events);
    }

    @Override
    protected void onStop() {
        engine.setListener(null);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        screenshots();
        updater.check();
    }

    @Override
    protected void onPause() {
        visible = false;
        updater.installWaiting();
        super.onPause();
    }

    // No screenshot of the app in recents while a lock is set.
    private void screenshots() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ActivityHelper.setScreenshotEnabled(this, !engine.lock().isSet());
    }

    private void toPage(String function, String name, JSONObject data) {
        String script = function + "(" + JSONObject.quote(name) + ", " + data + ")";
        runOnUiThread(() -> page.evaluateJavascript(script, null));
    }

    // The page's side: velbevo.call(serial, request, json), answered by answer(serial, out).
    final class Bridge {
        @JavascriptInterface
        public void call(String serial, String id, String json) {
            JSONObject req;
            try {
                req = new JSONObject(json);
            } catch (JSONException e) {
                req = new JSONObject();
            }
            engine.call(id, req, out -> {
                // Only the lock's requests and forget (a wipe) change whether a lock is set; posted
                // first, so the page has its answer only once recents follow the lock.
                if (id.startsWith("lock") || id.equals("forget")) runOnUiThread(MainActivity.this::screenshots);
                toPage("answer", serial, out);
            });
        }
    }
}
