/*
 * Drives MainActivity under Robolectric through its page bridge against a live test Server,
 * checking the engine's answers, events, storage, lock, push wake-up and update install paths.
 * Each test gets a new temp directory and Server, boots Device with the server's URL and sealer
 * key, and clears the Engine singleton, captured scripts and Recents flag before building the
 * activity through setup. Requests go through call, which hands a new serial to Device.Page.call
 * and waits in script for the matching answer; result also fails on an error. Member is a second
 * account built from the core classes.
 */
package ch.velbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import ch.velbevo.core.Account;
import ch.velbevo.core.Api;
import ch.velbevo.core.MemoryStorage;
import ch.velbevo.core.Messenger;
import ch.velbevo.core.ProtocolStore;
import ch.velbevo.stub.Device;
import ch.velbevo.stub.Server;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.signal.libsignal.protocol.ecc.ECPublicKey;

/** The app from its start: MainActivity with its page bridge, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Page.class, AppTest.Recents.class})
public class AppTest {
    /** Records whether the activity allows a screenshot in recents. */
    @Implements(Activity.class)
    public static class Recents extends ShadowActivity {
        /**
         * Null until the activity first calls the method, so a test can tell never-set from false.
         */
        static Boolean enabled;

        @Implementation
        protected void setRecentsScreenshotEnabled(boolean on) { enabled = on; }
    }

    private Server server;
    private Path apps;
    private ActivityController<MainActivity> app;
    private int serial;

    @Before
    public void start() throws Exception {
        apps = Files.createTempDirectory("apps");
        server = new Server(0, apps);
        Device.boot(server.url(), server.sealer());
        // Engine keeps a static instance; clearing it makes this test's activity build a new
        // engine instead of reusing the one from the previous test.
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        Device.Page.SCRIPTS.clear();
        Recents.enabled = null;
        // setup runs create, start and resume, so the listener is set, the page loaded and the
        // screenshot flag already decided.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() { server.stop(); }

    @Test
    public void startLoadsThePageSchedulesUpdatesAndHandsBackToThePage() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(page()).getLastLoadedUrl());
        // Opening the asset proves index.html ships with the app; open throws if it doesn't.
        app.get().getAssets().open("index.html").close();
        assertFalse(result("state", "{}").getBoolean("registered"));
        // UpdateJob.schedule ran in onCreate and left job 1 pending.
        assertNotNull(app.get().getSystemService(JobScheduler.class).getPendingJob(1));

        // No lock is set yet, so recents may show a screenshot; setting a PIN turns that off
        // before the answer reaches the test.
        assertEquals(Boolean.TRUE, Recents.enabled);
        result("lockSet", "{\"pin\":\"1234\"}");
        assertEquals(Boolean.FALSE, Recents.enabled);

        shadowOf(page()).setCanGoBack(true);
        back();
        // With history, the page goes back and the activity stays; without it, back finishes the
        // activity.
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        assertFalse(app.get().isFinishing());
        shadowOf(page()).setCanGoBack(false);
        back();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void registerThenStateTellsValidRefusedAndOffline() throws Exception {
        JSONObject me = result("register", "{\"name\":\"Ann\",\"invite\":\"" + server.invite() + "\"}");
        assertTrue(me.getBoolean("owner"));
        JSONObject state = result("state", "{}");
        assertTrue(state.getBoolean("registered") && state.getBoolean("valid") && state.getBoolean("owner"));
        assertEquals("Velbevo circle", state.getJSONObject("circle").getString("name"));

        // Forgetting the account on the server directly makes it invalid there while the device
        // still holds it; with the server down, valid is null rather than false.
        ours().call("POST", "/api/forget", new JSONObject());
        assertFalse(result("state", "{}").getBoolean("valid"));
        server.stop();
        state = result("state", "{}");
        assertTrue(state.getBoolean("registered") && state.isNull("valid"));
    }

    @Test
    public void usersListsTheCircle() throws Exception {
        register("Ann");
        new Member("Bob");
        JSONArray users = call("users", "{}").getJSONArray("result");
        assertEquals(2, users.length());
        assertEquals("Bob", users.getJSONObject(1).getString("name"));
        // Bob comes second in the list, and a new member isn't flagged changed.
        assertFalse(users.getJSONObject(1).getBoolean("changed"));
    }

    @Test
    public void messagesAndAcksGoBothWaysThroughTheInbox() throws Exception {
        String ann = register("Ann");
        Member bob = new Member("Bob");
        result("send", "{\"to\":\"Bob\",\"id\":\"m1\",\"ts\":5,\"pt\":\"hi Bob\"}");
        assertEquals("hi Bob", bob.receive().getString("pt"));
        result("ack", "{\"to\":\"Bob\",\"id\":\"m1\",\"state\":\"read\"}");
        JSONObject ack = bob.receive();
        // The ack reaches Bob as its own sealed message with k "a".
        assertEquals("a", ack.getString("k"));
        assertEquals("read", ack.getString("state"));
        // A recipient who isn't in the circle gets an error that names them.
        assertTrue(call("send", "{\"to\":\"Eve\",\"id\":\"m2\",\"ts\":6,\"pt\":\"?\"}").getString("error").contains("Eve"));

        result("subscribe", "{}");
        // Waiting for conn makes sure the stream is open before Bob sends, so the message arrives
        // as an event.
        event("conn");
        bob.send(ann, "{\"k\":\"m\",\"id\":\"b1\",\"ts\":7,\"pt\":\"hi Ann\"}");
        JSONObject msg = event("msg");
        assertEquals("Bob", msg.getString("from"));
        assertEquals("hi Ann", msg.getString("pt"));
        // The message stays in the inbox until the page reports it taken by its key.
        assertEquals(1, engine().db.list("inbox").size());
        result("taken", "{\"key\":\"" + msg.getString("key") + "\"}");
        assertTrue(engine().db.list("inbox").isEmpty());
    }

    @Test
    public void attachmentsArePutFetchedOnceAndDeleted() throws Exception {
        register("Ann");
        String data = Base64.getEncoder().encodeToString("a photo".getBytes(StandardCharsets.UTF_8));
        JSONObject put = result("attachPut", "{\"data\":\"" + data + "\"}");
        String ref = "{\"id\":\"" + put.getString("id") + "\",\"key\":\"" + put.getString("key") + "\"}";
        assertEquals(data, call("attachGet", ref).getString("result"));
        // A second fetch of the same attachment gets 404, so the server serves it once.
        assertEquals(404, call("attachGet", ref).getInt("status"));

        put = result("attachPut", "{\"data\":\"" + data + "\"}");
        call("attachDel", "{\"id\":\"" + put.getString("id") + "\"}");
        // An attachment deleted before any fetch also answers 404.
        assertEquals(404, call("attachGet", "{\"id\":\"" + put.getString("id") + "\",\"key\":\"" + put.getString("key") + "\"}").getInt("status"));
    }

    @Test
    public void safetyNumbersMatchOnBothDevices() throws Exception {
        String ann = register("Ann");
        Member bob = new Member("Bob");
        JSONObject safety = result("safety", "{\"uuid\":\"" + bob.account.uuid() + "\"}");
        // The expected digits come from Safety.of over Bob's and Ann's identity keys, read
        // straight from each side's store.
        assertEquals(ch.velbevo.core.Safety.of(bob.account.uuid(), bob.store.getIdentityKeyPair().getPublicKey(),
            ann, new ProtocolStore(engine().db).getIdentityKeyPair().getPublicKey()).getDisplayableFingerprint().getDisplayText(),
            safety.getString("digits"));
        assertTrue(safety.getString("qr").length() > 0);
    }

    @Test
    public void aChangedKeyStopsSendingUntilApproved() throws Exception {
        register("Ann");
        Member bob = new Member("Bob");
        result("send", "{\"to\":\"Bob\",\"id\":\"m1\",\"ts\":1,\"pt\":\"one\"}");
        bob.receive();
        String uuid = bob.account.uuid();
        // Overwriting Bob's saved identity with a fresh key simulates a changed identity; from
        // then on users flags Bob as changed, and send fails with 409 until approve.
        new ProtocolStore(engine().db).saveIdentity(new org.signal.libsignal.protocol.SignalProtocolAddress(uuid, 1),
            org.signal.libsignal.protocol.IdentityKeyPair.generate().getPublicKey());
        assertTrue(call("users", "{}").getJSONArray("result").getJSONObject(1).getBoolean("changed"));
        assertEquals(409, call("send", "{\"to\":\"Bob\",\"id\":\"m2\",\"ts\":2,\"pt\":\"two\"}").getInt("status"));

        call("approve", "{\"uuid\":\"" + uuid + "\"}");
        assertFalse(call("users", "{}").getJSONArray("result").getJSONObject(1).getBoolean("changed"));
        result("send", "{\"to\":\"Bob\",\"id\":\"m3\",\"ts\":3,\"pt\":\"three\"}");
        // Bob's next envelope holds "three", so the refused m2 was never sent.
        assertEquals("three", bob.receive().getString("pt"));
    }

    @Test
    public void requestPassesOnlyAllowedPaths() throws Exception {
        register("Ann");
        assertEquals(1, call("request", "{\"method\":\"GET\",\"path\":\"/api/members\"}").getJSONArray("result").length());
        assertEquals(1, result("request", "{\"method\":\"GET\",\"path\":\"/api/circle\"}").getInt("members"));
        assertEquals("Not allowed: /v2/me", call("request", "{\"method\":\"GET\",\"path\":\"/v2/me\"}").getString("error"));
        // /api/circlex fails even though it starts with an allowed path, so a matching prefix
        // alone doesn't pass.
        assertTrue(call("request", "{\"method\":\"GET\",\"path\":\"/api/circlex\"}").has("error"));
    }

    @Test
    public void forgetWipesTheDeviceEvenOffline() throws Exception {
        register("Ann");
        Member bob = new Member("Bob");
        result("forget", "{}");
        assertFalse(result("state", "{}").getBoolean("registered"));
        // Bob alone remains in the server's user list, so forget removed Ann there too; offline,
        // it still wipes the device.
        assertEquals(1, bob.api.callList("GET", "/api/users").length());

        register("Ann");
        server.stop();
        result("forget", "{}");
        assertFalse(result("state", "{}").getBoolean("registered"));
    }

    @Test
    public void reconnectKeepsOneStreamAndThePushTokenIsRegisteredOnce() throws Exception {
        register("Ann");
        result("subscribe", "{}");
        event("conn");
        Engine engine = engine();
        // The push token is stored once registered; waiting for it keeps its PUT from racing the
        // count below.
        waitFor(() -> engine.db.get("push", "token") != null);
        result("reconnect", "{}");
        event("conn");
        // Two seconds of main-looper time pass, then two bridge round trips give pending work a
        // chance to finish before the counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        result("kvKeys", "{}");
        result("kvKeys", "{}");
        // Reconnecting replaced the stream instead of adding one, and the token wasn't sent again.
        assertEquals(2, server.calls.stream().filter("GET /v2/events"::equals).count());
        assertEquals(1, server.calls.stream().filter("PUT /v2/push"::equals).count());
    }

    @Test
    public void connectingRefillsPrekeys() throws Exception {
        String ann = register("Ann");
        Member bob = new Member("Bob");
        // Eighty bundle fetches by Bob leave Ann with 20 one-time prekeys on the server.
        for (int i = 0; i < 80; i++) bob.api.call("GET", "/v2/keys/" + ann, null);
        assertEquals(20, ours().call("GET", "/v2/keys", null).getInt("preKeys"));
        result("subscribe", "{}");
        event("conn");
        result("kvKeys", "{}");
        JSONObject counts = ours().call("GET", "/v2/keys", null);
        // Connecting topped both kinds of one-time prekey up to 120.
        assertEquals(120, counts.getInt("preKeys"));
        assertEquals(120, counts.getInt("kyberPreKeys"));
    }

    @Test
    public void pageStorageKeepsItsValues() throws Exception {
        result("kvSet", "{\"key\":\"a\",\"value\":\"1\"}");
        result("kvSet", "{\"key\":\"b\",\"value\":\"2\"}");
        assertEquals("1", call("kvGet", "{\"key\":\"a\"}").getString("result"));
        // A missing key answers with a null result rather than an error.
        assertTrue(call("kvGet", "{\"key\":\"c\"}").isNull("result"));
        result("kvDel", "{\"key\":\"a\"}");
        // Deleting a leaves only b, so kvKeys lists what remains.
        assertEquals("[\"b\"]", call("kvKeys", "{}").getJSONArray("result").toString());
        result("kvClear", "{}");
        assertEquals(0, call("kvKeys", "{}").getJSONArray("result").length());
    }

    @Test
    public void theLockWipesAfterTenMissesInARow() throws Exception {
        result("lockSet", "{\"pin\":\"1234\"}");
        result("lockClear", "{}");
        // After lockClear no lock is set, and check passes any PIN.
        assertTrue(call("lockCheck", "{\"pin\":\"0000\"}").getBoolean("result"));

        register("Ann");
        result("lockSet", "{\"pin\":\"1234\"}");
        for (int i = 0; i < 5; i++) assertFalse(call("lockCheck", "{\"pin\":\"0000\"}").getBoolean("result"));
        // Five misses, then the right PIN resets the counter to 0, so those misses don't count
        // toward the wipe.
        assertTrue(call("lockCheck", "{\"pin\":\"1234\"}").getBoolean("result"));
        result("lockWipe", "{\"on\":true}");
        for (int i = 0; i < 9; i++) call("lockCheck", "{\"pin\":\"0000\"}");
        // Wipe is now on: after 9 misses the counter stands at 9 and the device is still
        // registered.
        assertTrue(result("state", "{}").getBoolean("registered"));
        assertFalse(call("lockCheck", "{\"pin\":\"0000\"}").getBoolean("result"));
        // The 10th miss reaches WIPE_AFTER: the check still answers false, and the wipe has
        // removed the account.
        assertFalse(result("state", "{}").getBoolean("registered"));
        // The wipe cleared the lock table too, so any PIN passes again.
        assertTrue(call("lockCheck", "{\"pin\":\"0000\"}").getBoolean("result"));
    }

    @Test
    public void storageIsEncryptedAndOutlivesItsObject() throws Exception {
        new SecureStorage(app.get()).putString("t", "k", "secret value");
        // A second object over the same database reads the value, so the key comes from the vault
        // rather than from the object.
        SecureStorage storage = new SecureStorage(app.get());
        assertEquals("secret value", storage.getString("t", "k"));
        try (Cursor row = storage.getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k = ?", new String[] {"k"})) {
            assertTrue(row.moveToFirst());
            // ISO-8859-1 maps each byte to one char, so the search runs over the raw stored bytes.
            assertFalse(new String(row.getBlob(0), StandardCharsets.ISO_8859_1).contains("secret"));
        }
    }

    @Test
    public void aPushWakesTheClosedAppWhichTakesWhatWaitsNotifiesAndDisconnects() throws Exception {
        String ann = register("Ann");
        Member bob = new Member("Bob");
        // Paused and stopped, the activity leaves no listener on the engine and isn't visible, as
        // when the app is closed.
        app.pause().stop();
        bob.send(ann, "{\"k\":\"m\",\"id\":\"u1\",\"ts\":1,\"pt\":\"ring\",\"n\":\"msg\"}");
        // onMessageReceived blocks while the engine wakes, so the checks below run after it has
        // fetched, acknowledged and notified.
        Robolectric.setupService(Push.class).onMessageReceived(new RemoteMessage());

        assertEquals(1, engine().db.list("inbox").size());
        assertTrue(server.calls.contains("POST /api/done"));
        Notification shown = notifications().get(0);
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification names the sender but shows only "New message", not the message text.
        assertEquals("New message", shown.extras.getString(Notification.EXTRA_TEXT));
        // Polls Bob's view for up to 10 seconds until Ann goes offline, that is until the woken
        // engine drops its connection.
        for (long end = System.currentTimeMillis() + 10_000; bob.api.callList("GET", "/api/users").getJSONObject(0).getBoolean("online"); Thread.sleep(100))
            assertTrue(System.currentTimeMillis() < end);
    }

    @Test
    public void theAppInstallsANewerBuildOnResumeAndSilentlyOnlyWhenNotVisible() throws Exception {
        // A manifest for version 122, with its APK in the directory the Server was given.
        Files.writeString(apps.resolve("android.json"), "{\"versionCode\":122,\"versionName\":\"1.22\",\"apk\":\"velbevo-122.apk\"}");
        Files.write(apps.resolve("velbevo-122.apk"), new byte[] {1, 2, 3});
        PackageInstaller installer = app.get().getPackageManager().getPackageInstaller();
        Object updater = ReflectionHelpers.getField(app.get(), "updater");
        reopenLater();
        // Resumed past the check interval, the visible app opens one install session.
        waitFor(() -> installer.getAllSessions().size() == 1 && !(Boolean) ReflectionHelpers.getField(updater, "busy"));

        // This records the app as its own install source. After that the resumed app only holds
        // the build in waiting, and only the pause opens the second session.
        shadowOf(app.get().getPackageManager()).setInstallSourceInfo(app.get().getPackageName(), app.get().getPackageName(), app.get().getPackageName());
        reopenLater();
        waitFor(() -> ReflectionHelpers.getField(updater, "waiting") != null);
        assertEquals(1, installer.getAllSessions().size());
        app.pause();
        waitFor(() -> installer.getAllSessions().size() == 2);
    }

    @Test
    public void theUpdateJobNotifiesWhenItCantInstallSilently() throws Exception {
        Files.writeString(apps.resolve("android.json"), "{\"versionCode\":122,\"versionName\":\"1.22\",\"apk\":\"velbevo-122.apk\"}");
        // Run with null parameters; with no install source recorded, the job notifies instead of
        // installing.
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertEquals("Update available", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void installStatusPromptsNotifiesOrToasts() {
        Intent confirm = new Intent("confirm");
        install(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        // While the app is visible, a pending user action starts the confirm intent at once.
        assertEquals("confirm", shadowOf(app.get().getApplication()).getNextStartedActivity().getAction());
        app.pause();
        install(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(null, shadowOf(app.get().getApplication()).getNextStartedActivity());
        // Paused, the same status starts nothing and posts the Update ready notification instead.
        assertEquals("Update ready", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        install(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        install(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        // An abort shows no toast, while a storage failure does.
        assertEquals("The update didn't install.", ShadowToast.getTextOfLatestToast());
    }

    // --- helpers --------------------------------------------------------------

    private WebView page() {
        return Device.Page.of(app.get());
    }

    private void back() {
        // Invokes the top OnBackInvokedCallback as the system would on a back gesture, which
        // reaches MainActivity.back.
        app.get().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
    }

    private Engine engine() throws Exception { return Engine.get(app.get()); }

    /** The server as this device's account sees it. */
    private Api ours() throws Exception {
        Api api = new Api(new OkHttpClient(), server.url());
        // Uses the engine's stored token, so these calls act as this device's account.
        api.setToken(engine().db.getString("local", "token"));
        return api;
    }

    private String register(String name) throws Exception {
        result("register", "{\"name\":\"" + name + "\",\"invite\":\"" + server.invite() + "\"}");
        // The UUID the engine stored for the new account.
        return engine().db.getString("local", "uuid");
    }

    private JSONObject event(String type) throws Exception {
        // The data of the next engineEvent script of that type.
        return new JSONObject(script("engineEvent(\"" + type + "\", "));
    }

    /** A second member, on a device of its own: the app's core over storage in memory. */
    private final class Member {
        final MemoryStorage db = new MemoryStorage();
        final ProtocolStore store = new ProtocolStore(db);
        final Account account = new Account(db, store);
        final Api api = new Api(new OkHttpClient(), server.url());
        final Messenger messenger;
        final BlockingQueue<JSONObject> sealed = new LinkedBlockingQueue<>();

        Member(String name) throws Exception {
            account.register(api, name, server.invite());
            messenger = new Messenger(api, db, store, account, new ECPublicKey(Base64.getDecoder().decode(server.sealer())));
            // The stream stays open for the rest of the test and collects only sealed events;
            // malformed data is dropped.
            api.events(new Api.Events() {
                @Override public void onOpen() { }
                @Override public void onEvent(String type, String data) {
                    try { if (type.equals("sealed")) sealed.add(new JSONObject(data)); } catch (Exception ignored) { }
                }
                @Override public void onClosed(Throwable cause) { }
            });
        }

        JSONObject receive() throws Exception {
            // Waits up to 20 seconds for an envelope; if none comes, the test fails.
            JSONObject envelope = sealed.poll(20, TimeUnit.SECONDS);
            assertNotNull(envelope);
            Messenger.Received got = messenger.open(Base64.getDecoder().decode(envelope.getString("body")), envelope.getLong("at"));
            // Acknowledging the queue id tells the server the envelope was taken.
            api.call("POST", "/api/done", new JSONObject().put("qids", new JSONArray().put(envelope.getString("qid"))));
            return new JSONObject(new String(got.message, StandardCharsets.UTF_8));
        }

        void send(String uuid, String json) throws Exception {
            messenger.send(uuid, json.getBytes(StandardCharsets.UTF_8), true);
        }
    }

    private void install(int status, Intent confirm) {
        // Feeds InstallReceiver the status and confirm intent as PackageInstaller would.
        new InstallReceiver().onReceive(app.get(), new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
    }

    private List<Notification> notifications() {
        return shadowOf(app.get().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Past the updater's half hour between checks, then back to the app. */
    private void reopenLater() {
        app.pause();
        // Advances the main looper's clock by 31 minutes while the activity is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        app.resume();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms in real time and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(50))
            assertTrue("waited in vain", System.currentTimeMillis() < end);
    }

    /** A bridge request as the page makes it; the answer that the page gets. */
    private JSONObject call(String id, String json) throws Exception {
        // Pre-increment gives each request a new serial, e.g. 3, so its answer is found by the
        // prefix answer("3", .
        String prefix = "answer(\"" + ++serial + "\", ";
        Device.Page.call(app.get(), Integer.toString(serial), id, json);
        return new JSONObject(script(prefix));
    }

    private JSONObject result(String id, String json) throws Exception {
        JSONObject out = call(id, json);
        assertFalse(out.toString(), out.has("error"));
        // Null when the result isn't a JSON object, e.g. a boolean or an array.
        return out.optJSONObject("result");
    }

    /** The data of the next script handed to the page with this start. */
    private String script(String prefix) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling the main looper runs posted work, including toPage's evaluateJavascript.
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : Device.Page.SCRIPTS) {
                // Removing the match before returning keeps one script from answering two waits.
                if (s.startsWith(prefix) && Device.Page.SCRIPTS.remove(s)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    // Strips the prefix and the closing parenthesis: answer("3", {"result":1})
                    // yields {"result":1}.
                    return s.substring(prefix.length(), s.length() - 1);
                }
            }
        }
        throw new AssertionError("nothing came for " + prefix);
    }
}
