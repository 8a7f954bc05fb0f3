/*
 * Keeps one engine per process that serialises every bridge request from the UI onto a single
 * worker thread, dispatches it by id and answers with either {result} or {error, status}. Inbound
 * traffic arrives over a server event stream: each sealed envelope is opened by the messenger,
 * saved in the durable "inbox" namespace and offered to the listener until a "taken" request
 * deletes it, and with no listener a notification is shown instead. The stream reconnects with
 * backoff while the UI is subscribed, and wake() brings it up briefly after a push. The members
 * cache is shared between the lookups and is guarded by its own lock.
 */
package ch.velbevo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import ch.velbevo.core.Account;
import ch.velbevo.core.Api;
import ch.velbevo.core.Attachments;
import ch.velbevo.core.Messenger;
import ch.velbevo.core.ProtocolStore;
import ch.velbevo.core.Safety;
import ch.velbevo.core.Storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.sse.EventSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.fingerprint.Fingerprint;

/**
 * The whole client: storage, the protocol engine, the event stream, locks.
 * One engine per process; requests are answered with results, and everything
 * else comes back as events.
 */
final class Engine {
  /** Receives engine events. Called on a background thread. */
  interface Listener { void event(String type, JSONObject data); }

  private final Context context;
  /**
   * One worker thread runs every request and stream callback in queue order, so run(), receive()
   * and connect() never overlap and stream, retry and subscribed need no lock among them.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  /**
   * Used only to time reconnect delays; the delayed task hops back onto the worker before touching
   * the stream.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  final Storage db;
  private final ProtocolStore store;
  private final Account account;
  private final Api api;
  private final Messenger messenger;
  private final AppLock lock;

  /**
   * Written from other threads and read on the worker, hence volatile.
   */
  private volatile Listener listener;
  private EventSource stream;
  private boolean subscribed;
  private int retry;
  /**
   * lastEvent and open are written on the stream's callback thread and polled by wake() on its
   * caller's thread, so both must be volatile.
   */
  private volatile long lastEvent;
  private volatile boolean open;
  /** Counts connect() attempts, so a replaced stream's late close leaves the current one alone. */
  private volatile int connects;

  /**
   * Replaced wholesale by users(); every read or write holds the map's own monitor.
   */
  private final Map<String, JSONObject> members = new HashMap<>(); // uuid -> /api/users entry
  private static Engine instance;

  /**
   * Lets lambdas throw checked exceptions so that quietly() can absorb them.
   */
  private interface Step { void run() throws Exception; }

  /**
   * Order matters: storage first, since the protocol store and account read from it, and api must
   * hold the account's token and access before the messenger is built on it.
   */
  private Engine(Context ctx) throws Exception {
    context = ctx;
    db = new SecureStorage(ctx);
    store = new ProtocolStore(db);
    account = new Account(db, store);

    // When configured, the client pins the server certificate to the two sha256 pins split from
    // the comma-separated string; otherwise a default client is used.
    OkHttpClient http = configured()
      ? Api.pinned("api.circle.example",
          Arrays.asList("sha256/jdu6O10t7PQD/LgH91pYvBplbuidyhdHJH9CBCLUNFU=,sha256/pAeTEsjZuOQfqlcvdHZRN9Vygvb3kktxDQ7Pvi3ecP4="
            .split(",")))
      : new OkHttpClient.Builder().build();
    // The server base URL can be overridden with the "velbevo.server" system property.
    api = new Api(http, System.getProperty("velbevo.server", "https://api.circle.example"));
    api.setToken(account.token());
    api.setAccess(account.access());

    // The sealer public key comes from the "velbevo.sealer" property or a built-in Base64 default,
    // and is null when not configured.
    ECPublicKey sealerKey = configured()
      ? new ECPublicKey(Base64.decode(System.getProperty("velbevo.sealer", "BfZANa/2Bpgfe8V3jTjO00s4Bd+lhexUWIRS0Pp5e/J3"), Base64.NO_WRAP)) : null;
    messenger = new Messenger(api, db, store, account, sealerKey);
    lock = new AppLock(db);
    Diag.attach(db);
    Diag.log("engine started, account "
      + (account.exists() ? Diag.id(account.uuid()) + " (" + account.name() + ")" : "none"));
  }

  /**
   * Synchronized so concurrent first calls build a single engine; it keeps the application context
   * rather than whichever component asked first.
   */
  static synchronized Engine get(Context ctx) throws Exception {
    if (instance == null) instance = new Engine(ctx.getApplicationContext());
    return instance;
  }

  void setListener(Listener l) { listener = l; }
  AppLock lock() { return lock; }

  /** Attachment bytes, downloaded over the plain transport. */
  byte[] download(String id) throws IOException {
    // Runs on the caller's thread, not the worker.
    if (!configured()) throw new IOException("No server configured");
    return api.download(id);
  }

  /** One bridge request. Always returns {result} or {error, status}. */
  void call(String id, JSONObject req, Consumer<JSONObject> done) {
    // Queued on the worker, and done is invoked on that worker thread rather than on the main
    // thread.
    work.execute(() -> {
      JSONObject out;
      // Api.Failure keeps the server's status, an identity change maps to 409, an IOException to 0
      // (unreachable), and anything else to 500 using the message, or toString() when the message
      // is null; keep the specific catches above the broader ones.
      try {
        out = new JSONObject().put("result", run(id, req));
      } catch (Api.Failure e) {
        Diag.log(id + " failed: server said " + e.status + " " + e.getMessage());
        out = error(e.getMessage(), e.status);
      } catch (Messenger.IdentityChanged e) {
        Diag.log(id + " failed: security code changed");
        out = error("The security code changed. Check it with them before sending again.", 409);
      } catch (IOException e) {
        Diag.log(id + " failed: " + Diag.error(e));
        out = error("Can't reach the server. Check your connection and try again.", 0);
      } catch (Exception e) {
        Diag.log(id + " failed: " + Diag.error(e));
        out = error(e.getMessage() == null ? e.toString() : e.getMessage(), 500);
      }
      done.accept(out);
    });
  }

  /**
   * Turns the checked JSONException into an unchecked one, so callers need no throws clause.
   */
  private static JSONObject error(String message, int status) {
    try { return new JSONObject().put("error", message).put("status", status); }
    catch (JSONException e) { throw new IllegalStateException(e); }
  }

  /**
   * Without the empty catch, an exception leaving a task would reach the thread's
   * uncaught-exception handler, which on Android ends the process by default.
   */
  private void quietly(Step step) {
    work.execute(() -> { try { step.run(); } catch (Exception ignored) {} });
  }

  /**
   * A missing required field makes getString throw JSONException, which call() reports as status
   * 500.
   */
  private Object run(String id, JSONObject req) throws Exception {
    switch (id) {
      case "state": return state();
      case "register": return register(req.getString("name"), req.getString("invite"));
      case "forget": return forget();
      case "users": return users();
      case "send": return send(req);
      case "ack": return ack(req);
      // The UI sends this with an item's "key" once it has it, so offerInbox() stops re-delivering
      // that item.
      case "taken": db.delete("inbox", req.getString("key")); return JSONObject.NULL;
      // subscribed keeps the stream alive: it enables reconnects in onClosed and stops wake() from
      // disconnecting.
      case "subscribe": subscribed = true; connect(); return JSONObject.NULL;
      case "unsubscribe": return JSONObject.NULL;
      // Disconnect must come first, because connect() does nothing while a stream is still held.
      case "reconnect": disconnect(); connect(); return JSONObject.NULL;

      case "attachPut": return attachPut(req.getString("data"));
      case "attachGet": return attachGet(req.getString("id"), req.getString("key"));
      case "attachDel": api.deleteAttachment(req.getString("id")); return JSONObject.NULL;

      // A missing key becomes JSONObject.NULL because put("result", null) would drop the key and
      // the reply would look empty.
      case "kvGet": { Object v = db.getString("page", req.getString("key")); return v == null ? JSONObject.NULL : v; }
      case "kvSet": db.putString("page", req.getString("key"), req.getString("value")); return JSONObject.NULL;
      case "kvDel": db.delete("page", req.getString("key")); return JSONObject.NULL;
      case "kvKeys": return new JSONArray(db.list("page").keySet());
      case "kvClear":
        for (String k : db.list("page").keySet()) db.delete("page", k);
        return JSONObject.NULL;

      case "lockSet": lock.set(req.getString("pin")); return JSONObject.NULL;
      // AppLock is handed wipe() and decides itself when to call it.
      case "lockCheck": return lock.check(req.getString("pin"), this::wipe);
      case "lockClear": lock.clear(); return JSONObject.NULL;
      case "lockWipe": lock.setWipe(req.getBoolean("on")); return JSONObject.NULL;

      case "safety": return safety(req.getString("uuid"));
      case "approve": return approve(req.getString("uuid"));

      // Goes through the prefix allow-list in request().
      case "request": return request(req.getString("method"), req.getString("path"), req.optJSONObject("body"));

      default: throw new IllegalArgumentException("Unknown request " + id);
    }
  }

  // --- Session ------------------------------------------------------------

  private JSONObject state() throws Exception {
    // An unregistered device returns {registered:false} without touching the network.
    JSONObject o = new JSONObject().put("registered", account.exists());
    if (!account.exists()) return o;
    try {
      // The fresh access value is stored in both account and api, so later calls and restarts both
      // use it.
      JSONObject me = api.call("GET", "/v2/me", null);
      account.setAccess(me.getString("access"));
      api.setAccess(me.getString("access"));
      o.put("valid", true).put("owner", me.optBoolean("owner")).put("circle", me.opt("circle"));
    } catch (Api.Failure failure) {
      // 401 or 403 means the account is no longer valid; other server errors propagate to call(),
      // while an IOException leaves "valid" null, making it three-valued.
      if (failure.status == 401 || failure.status == 403) o.put("valid", false);
      else throw failure;
    } catch (IOException offline) {
      // The server is unreachable, so validity is unknown.
      o.put("valid", JSONObject.NULL);
    }
    return o;
  }

  private JSONObject register(String display, String invite) throws Exception {
    if (!configured()) throw new IllegalStateException(
      "This version of Velbevo isn't connected to its server yet.");
    // "owner" comes from the registration reply and "circle" from a follow-up /v2/me fetch.
    JSONObject me = account.register(api, display, invite);
    JSONObject info = api.call("GET", "/v2/me", null);
    return new JSONObject().put("owner", me.optBoolean("owner")).put("circle", info.opt("circle"));
  }

  private JSONObject forget() throws Exception {
    // Only an IOException is ignored; if the server answers with an error status, the Api.Failure
    // propagates and wipe() never runs.
    try { api.call("POST", "/api/forget", new JSONObject()); } catch (IOException ignored) {}
    wipe();
    return new JSONObject();
  }

  /** Drop the account and everything stored on the device. */
  void wipe() {
    // Stream first, then storage, then the cached members and the token and access copies that api
    // was given earlier.
    disconnect();
    db.wipe();
    members.clear();
    api.setToken(null);
    api.setAccess(null);
  }

  // --- Circle -------------------------------------------------------------

  private JSONArray users() throws Exception {
    // Rebuilds the members cache from the server list; entries without a uuid are skipped in both
    // outputs, so a list of three where one lacks a uuid yields two members.
    JSONArray list = api.callList("GET", "/api/users");
    JSONArray out = new JSONArray();
    synchronized (members) {
      members.clear();
      for (int i = 0; i < list.length(); i++) {
        JSONObject u = list.getJSONObject(i);
        if (!u.has("uuid")) continue;
        members.put(u.getString("uuid"), u);
        out.put(new JSONObject()
          .put("uuid", u.getString("uuid")).put("name", u.getString("name"))
          .put("identityKey", u.getString("identityKey"))
          .put("online", u.optBoolean("online")).put("seen", u.optLong("seen"))
          .put("changed", store.isChanged(u.getString("uuid"))));
      }
    }
    return out;
  }

  /** A member's uuid by name, refreshing the member list once if it isn't known. */
  private String uuidOf(String name) throws Exception {
    // First pass searches the cache and the second searches after a refresh; a name that is never
    // found costs two fetches before the throw, and with duplicate names the first match in map
    // order wins.
    for (int attempt = 0; attempt < 2; attempt++) {
      synchronized (members) {
        for (JSONObject u : members.values()) if (u.getString("name").equals(name)) return u.getString("uuid");
      }
      users();
    }
    throw new IllegalArgumentException(name + " isn't in your circle");
  }

  /** A member's name by uuid, or null if they aren't in the circle. */
  private String nameOf(String uuid) throws Exception {
    // users() is called while holding the lock, which Java monitors allow because they are
    // reentrant; a uuid still absent after the refresh yields null.
    synchronized (members) {
      if (!members.containsKey(uuid)) users();
      JSONObject u = members.get(uuid);
      return u == null ? null : u.getString("name");
    }
  }

  // --- Messages -----------------------------------------------------------

  private Object send(JSONObject req) throws Exception {
    // Wire format: k "m" marks a message; "n" carries the notification kind only when urgent and
    // notify is non-empty, and the receiver reads it in notifyClosed. "to" is a member name and is
    // resolved to a uuid.
    JSONObject wire = new JSONObject()
      .put("k", "m").put("id", req.getString("id")).put("ts", req.getLong("ts"))
      .put("pt", req.getString("pt"));
    if (req.optBoolean("urgent") && !req.optString("notify").isEmpty()) wire.put("n", req.getString("notify"));
    String to = uuidOf(req.getString("to"));
    messenger.send(to, wire.toString().getBytes(StandardCharsets.UTF_8), req.optBoolean("urgent"));
    Diag.log("sent " + (wire.has("n") ? wire.getString("n") : "message") + " to " + Diag.id(to));
    return JSONObject.NULL;
  }

  private Object ack(JSONObject req) throws Exception {
    // Acks use k "a" and are never sent urgent.
    JSONObject wire = new JSONObject().put("k", "a").put("id", req.getString("id")).put("state", req.getString("state"));
    messenger.send(uuidOf(req.getString("to")), wire.toString().getBytes(StandardCharsets.UTF_8), false);
    return JSONObject.NULL;
  }

  // --- Inbound (the stream) -----------------------------------------------

  private void receive(JSONObject event) throws Exception {
    String qid = event.getString("qid");
    // Failures are only logged; the envelope is marked done either way.
    try {
      // The Base64 body and the server's "at" timestamp go to the messenger, which yields the
      // sender uuid and plaintext.
      Messenger.Received got = messenger.open(Base64.decode(event.getString("body"), Base64.NO_WRAP), event.getLong("at"));
      String from = nameOf(got.senderUuid);
      Diag.log("opened " + qid + " from " + Diag.id(got.senderUuid)
        + (from == null ? " (not in the member list!)" : "") + (listener == null ? ", app closed" : ""));
      // A sender missing from the member list even after a refresh is dropped without storing, but
      // is still marked done below.
      if (from != null) {
        JSONObject content = new JSONObject(new String(got.message, StandardCharsets.UTF_8));
        JSONObject delivered;
        // Anything whose kind isn't "a" is treated as a message.
        if ("a".equals(content.optString("k"))) {
          delivered = new JSONObject().put("type", "ack").put("from", from)
            .put("id", content.getString("id")).put("state", content.getString("state"));
        } else {
          delivered = new JSONObject().put("type", "msg").put("v", 3)
            .put("id", content.getString("id")).put("from", from).put("to", account.name())
            .put("ts", content.getLong("ts")).put("pt", content.getString("pt"));
        }
        // The qid doubles as the inbox key that the UI returns with "taken".
        delivered.put("key", qid);
        // Stored before any notification or delivery, so the item survives even when nobody is
        // listening.
        db.putString("inbox", qid, delivered.toString());
        // With the app closed, the device shows the notification itself.
        if (listener == null) notifyClosed(from, content.optString("n"));
      }
    } catch (Messenger.Unreadable failure) {
      Diag.log((failure.duplicate ? "duplicate " : "COULDN'T OPEN ") + qid + ": " + Diag.error(failure.getCause()));
    } catch (Exception e) {
      Diag.log("COULDN'T HANDLE " + qid + ": " + Diag.error(e));
    }
    try { api.call("POST", "/api/done", new JSONObject().put("qids", new JSONArray(List.of(qid)))); } catch (Exception ignored) {}
    // Offers the whole inbox, not just this item: with two untaken items already stored, a new
    // arrival produces three listener events.
    offerInbox();
  }

  /**
   * Tell the user, now that this has been opened. Untrusted content - the kind
   * is chosen by the sender.
   */
  private void notifyClosed(String from, String kind) {
    // Only "call", "video" and "msg" show a notification; any other kind is logged and ignored,
    // and an empty kind does neither.
    if (!kind.isEmpty()) Diag.log("notification shown: " + kind);
    switch (kind) {
      case "call": Notifications.show(context, from, from, "Incoming call", from, true); break;
      case "video": Notifications.show(context, from, from, "Incoming video call", from, true); break;
      case "msg": Notifications.show(context, from, from, "New message", from, false); break;
      default: break;
    }
  }

  /** Deliver anything waiting in the durable inbox. */
  private void offerInbox() throws Exception {
    // Reads the volatile listener once, so a concurrent setListener(null) can't land between the
    // check and the call.
    Listener l = listener;
    if (l == null) return;
    for (byte[] raw : db.list("inbox").values()) {
      JSONObject item = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      l.event(item.getString("type"), item);
    }
  }

  private void connect() {
    // The early return while a stream exists keeps at most one stream open; attempt captures this
    // connect's number for the callbacks below.
    if (stream != null || !account.exists() || !configured()) return;
    Diag.log("connecting");
    int attempt = ++connects;
    stream = api.events(new Api.Events() {
      @Override public void onOpen() {
        Diag.log("connected");
        // Set directly on the callback thread, so wake() sees it without waiting for the worker.
        open = true;
        lastEvent = System.currentTimeMillis();
        // Runs on the worker: resets backoff, offers the push token, announces the connection,
        // flushes the inbox, then runs best-effort account maintenance.
        quietly(() -> {
          retry = 0;
          Push.token(context, Engine.this::pushToken);
          emit("conn", new JSONObject().put("up", true));
          offerInbox();
          try { account.maintain(api); } catch (Exception ignored) {}
        });
      }

      @Override public void onEvent(String type, String data) {
        // Every event, "users" included, restarts wake()'s quiet timer.
        lastEvent = System.currentTimeMillis();
        // "users" events aren't logged.
        if (!type.equals("users")) Diag.log("event " + type);
        quietly(() -> {
          if (type.equals("sealed")) receive(new JSONObject(data));
          else if (type.equals("users")) emit("users", new JSONObject());
        });
      }

      @Override public void onClosed(Throwable cause) {
        Diag.log("disconnected" + (cause == null ? "" : ": " + Diag.error(cause)));
        // A close from a replaced stream is ignored: if reconnect cancels attempt 4 and starts 5,
        // attempt 4's late close sees 4 != 5. It is checked again on the worker, because connect()
        // may run in between.
        if (attempt != connects) return;
        open = false;
        quietly(() -> {
          if (attempt != connects) return;
          stream = null;
          emit("conn", new JSONObject().put("up", false));
          if (!subscribed) return;
          // With retry at 0, 1, 2 and so on the delay is 1s, 2s, 4s, up to 32s at 5; from 6 onward
          // 64s is capped to 60s, and retry is incremented after use.
          long delay = Math.min(60_000, 1_000L << Math.min(retry++, 6));
          main.postDelayed(() -> work.execute(Engine.this::connect), delay);
        });
      }
    });
  }

  /** Registers the device's push token with the server, once per token. */
  void pushToken(String token) {
    // Routed through quietly() so an error is swallowed; the token is saved only after the server
    // accepts it, so a failure leaves it unsaved and the next call tries again.
    work.execute(() -> quietly(() -> {
      if (!account.exists() || !configured()) return;
      if (token.equals(db.getString("push", "token"))) return; // already told the server
      try {
        api.call("PUT", "/v2/push", new JSONObject().put("token", token));
      } catch (Exception e) {
        Diag.log("notifications: couldn't register with our server: " + Diag.error(e));
        // Rethrown only to skip saving the token.
        throw e;
      }
      db.putString("push", "token", token);
      Diag.log("notifications: registered with our server");
    }));
  }

  /**
   * A push woke us. Connect, wait up to nine seconds for the pending deliveries
   * to arrive, then disconnect again unless the UI is subscribed.
   */
  void wake() throws InterruptedException {
    Diag.log("woken by a notification");
    // Blocks its caller for up to nine seconds, so it must not run on the worker itself, where the
    // queued connect could not start until wake returned.
    work.execute(this::connect);
    long deadline = System.currentTimeMillis() + 9000;
    while (System.currentTimeMillis() < deadline) {
      Thread.sleep(250);
      // Once the pending deliveries have arrived and gone quiet, we are done.
      if (open && System.currentTimeMillis() - lastEvent > 1500) break;
    }
    // Queued behind the connect so it runs after it, and skipped if the UI subscribed in the
    // meantime.
    work.execute(() -> { if (!subscribed) disconnect(); });
  }

  /**
   * Leaves connects unchanged, so a close reported by the cancelled stream is treated as current
   * unless connect() has run since.
   */
  private void disconnect() { if (stream != null) stream.cancel(); stream = null; open = false; }

  private void emit(String type, JSONObject data) throws Exception {
    Listener l = listener;
    if (l != null) l.event(type, data);
  }

  // --- Safety numbers -----------------------------------------------------

  private JSONObject safety(String uuid) throws Exception {
    IdentityKey theirs = identityOf(uuid);
    // Built from our uuid and identity public key plus theirs; "digits" is the display text and
    // "qr" the serialized scannable form in Base64.
    Fingerprint fp = Safety.of(account.uuid(), store.getIdentityKeyPair().getPublicKey(), uuid, theirs);
    return new JSONObject()
      .put("digits", fp.getDisplayableFingerprint().getDisplayText())
      .put("qr", Base64.encodeToString(fp.getScannableFingerprint().getSerialized(), Base64.NO_WRAP));
  }

  private IdentityKey identityOf(String uuid) throws Exception {
    // An identity already stored for device 1 of that uuid takes precedence over the
    // server-published key, which is used only as a fallback.
    IdentityKey known = store.getIdentity(new SignalProtocolAddress(uuid, 1));
    if (known != null) return known;
    nameOf(uuid); // refresh the member list
    JSONObject u;
    synchronized (members) { u = members.get(uuid); }
    if (u == null) throw new IllegalArgumentException("Unknown member");
    return new IdentityKey(Base64.decode(u.getString("identityKey"), Base64.NO_WRAP));
  }

  private Object approve(String uuid) throws Exception {
    // Always refreshes first, so the key approved is the one the server currently publishes.
    users();
    JSONObject u;
    synchronized (members) { u = members.get(uuid); }
    if (u == null) throw new IllegalArgumentException("Unknown member");
    store.approve(uuid, new IdentityKey(Base64.decode(u.getString("identityKey"), Base64.NO_WRAP)));
    return JSONObject.NULL;
  }

  // --- Attachments --------------------------------------------------------

  private JSONObject attachPut(String base64) throws Exception {
    // Encrypts locally and uploads only the ciphertext; the returned id and key let the recipient
    // fetch and open it.
    Attachments.Sealed sealed = Attachments.seal(Base64.decode(base64, Base64.NO_WRAP));
    api.putAttachment(sealed.id, sealed.ciphertext);
    return new JSONObject().put("id", sealed.id).put("key", Base64.encodeToString(sealed.key, Base64.NO_WRAP));
  }

  private String attachGet(String id, String keyB64) throws Exception {
    byte[] plain = Attachments.open(id, Base64.decode(keyB64, Base64.NO_WRAP), api.getAttachment(id));
    // Deleted from the server only after opening succeeds, and that delete is best effort.
    try { api.deleteAttachment(id); } catch (Exception ignored) {}
    return Base64.encodeToString(plain, Base64.NO_WRAP);
  }

  // --- Allow-listed passthrough requests -----------------------------------

  private static final String[] ALLOWED = {
    "/api/circle", "/api/billing", "/api/presence", "/api/active", "/api/turn",
    "/api/invites", "/api/members", "/api/admin/",
  };

  private Object request(String method, String path, JSONObject body) throws Exception {
    boolean allowed = false;
    for (String prefix : ALLOWED) {
      // A path matches a prefix exactly or as a subpath: "/api/circle/x" passes but "/api/circlex"
      // does not. Prefixes ending in "/" match anything beyond them, so "/api/admin/clients"
      // passes while a bare "/api/admin" is rejected.
      if (path.equals(prefix) || path.startsWith(prefix + "/") || (prefix.endsWith("/") && path.startsWith(prefix))) {
        allowed = true; break;
      }
    }
    if (!allowed) throw new IllegalArgumentException("Not allowed: " + path);
    // These three GETs return arrays and go through callList; everything else is read as an
    // object.
    if ("GET".equals(method) && (path.equals("/api/invites") || path.equals("/api/members") || path.equals("/api/admin/clients")))
      return api.callList("GET", path);
    return api.call(method, path, body);
  }

  // --- Configuration ------------------------------------------------------

  static boolean configured() { return true; }
}
