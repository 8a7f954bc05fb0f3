// Stand-in for the circle's server, which can't be had here: a small working server for one
// circle, in memory, on the JDK's own HTTP server, written from the client's calls (the wire
// protocol in README). It issues sender certificates under its own trust root, whose public key
// is the sealer key that the app checks them with.
//   java ch.velbevo.stub.Server <port, 0 for any> [folder served under /app/]
package ch.velbevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.metadata.certificate.ServerCertificate;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.ecc.ECKeyPair;

public final class Server {
    /** Where the server writes its address and sealer key for the device start. */
    public static final Path SETTINGS = Paths.get("target", "stub-server.properties");
    private static final long DAY = 86_400_000L;

    /** Each handled call, "METHOD /path", in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final Path apps;
    private final ECKeyPair root = ECKeyPair.generate(), signer = ECKeyPair.generate();
    private final ServerCertificate certificate = new ServerCertificate(root.getPrivateKey(), 1, signer.getPublicKey());
    private final String access = random();
    private final Set<String> invites = new LinkedHashSet<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, byte[]> attachments = new HashMap<>();
    private long lastQid;

    private static final class Member {
        final String uuid = UUID.randomUUID().toString(), token = random();
        /** The registration: name, identityKey, registrationId, signedPreKey, kyberLastResort. */
        final JSONObject keys;
        final boolean owner;
        final Deque<Object> preKeys = new ArrayDeque<>(), kyberPreKeys = new ArrayDeque<>();
        final Map<String, JSONObject> queue = new LinkedHashMap<>();
        final List<BlockingQueue<String>> streams = new ArrayList<>();
        long seen;
        String push;

        Member(JSONObject keys, boolean owner) { this.keys = keys; this.owner = owner; }
    }

    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) { super(message); this.status = status; }
    }

    public Server(int port, Path apps) throws IOException {
        this.apps = apps.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The trust root's public key, base64. */
    public String sealer() { return Base64.getEncoder().encodeToString(root.getPublicKey().serialize()); }

    /** A new invite, good for one registration. */
    public synchronized String invite() {
        String code = random().substring(0, 10);
        invites.add(code);
        return code;
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 0, Paths.get(args.length > 1 ? args[1] : "apps"));
        Files.createDirectories(SETTINGS.getParent());
        Files.writeString(SETTINGS, "velbevo.server=" + server.url() + "\nvelbevo.sealer=" + server.sealer() + "\n");
        System.out.println("Circle server on " + server.url() + ", /app/ from " + server.apps);
        System.out.println("Sealer key " + server.sealer() + " (written to " + SETTINGS + ")");
        System.out.println("Invite for the owner: " + server.invite());
    }

    private void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        calls.add(method + " " + path);
        try {
            byte[] in = x.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/app/")) {
                Path file = apps.resolve(path.substring(5)).normalize();
                if (!file.startsWith(apps) || !Files.isRegularFile(file)) throw new Refused(404, "No such file");
                reply(x, 200, Files.readAllBytes(file));
            } else if (method.equals("POST") && path.equals("/v2/register")) {
                reply(x, 200, register(json(in)));
            } else if (method.equals("PUT") && path.startsWith("/v2/messages/")) {
                reply(x, 200, message(x.getRequestHeaders().getFirst("X-Access"), path.substring(13), json(in)));
            } else {
                Member me = caller(x.getRequestHeaders().getFirst("Authorization"));
                if (path.equals("/v2/events") && method.equals("GET")) stream(x, me);
                else reply(x, 200, route(me, method, path, in));
            }
        } catch (Refused r) {
            reply(x, r.status, error(r.getMessage()));
        } catch (Exception e) {
            reply(x, 500, error(e.toString()));
        }
    }

    private synchronized Member caller(String authorization) {
        for (Member m : members.values()) if (("Bearer " + m.token).equals(authorization)) return m;
        throw new Refused(401, "Unknown token");
    }

    private synchronized Object route(Member me, String method, String path, byte[] in) throws Exception {
        long now = System.currentTimeMillis();
        switch (method + " " + path) {
            case "GET /v2/me":
                return new JSONObject().put("access", access).put("owner", me.owner).put("circle", circle());
            case "GET /api/circle":
                return circle();
            case "POST /api/forget":
                members.remove(me.uuid);
                broadcast("users", new JSONObject());
                return new JSONObject();
            case "GET /api/users":
            case "GET /api/members": {
                JSONArray out = new JSONArray();
                for (Member m : members.values()) {
                    JSONObject u = new JSONObject().put("uuid", m.uuid).put("name", m.keys.getString("name"));
                    if (path.equals("/api/members")) out.put(u.put("owner", m.owner));
                    else out.put(u.put("identityKey", m.keys.getString("identityKey"))
                        .put("online", !m.streams.isEmpty()).put("seen", m.seen));
                }
                return out;
            }
            case "GET /v2/keys":
                return new JSONObject().put("preKeys", me.preKeys.size()).put("kyberPreKeys", me.kyberPreKeys.size());
            case "PUT /v2/keys":
                refill(me, json(in));
                return new JSONObject();
            case "GET /v2/certificate":
                return new JSONObject().put("certificate", Base64.getEncoder().encodeToString(certificate.issue(
                    signer.getPrivateKey(), me.uuid, Optional.empty(), 1,
                    new IdentityKey(Base64.getDecoder().decode(me.keys.getString("identityKey"))).getPublicKey(),
                    now + DAY).getSerialized()));
            case "POST /api/done": {
                JSONArray qids = json(in).getJSONArray("qids");
                for (int i = 0; i < qids.length(); i++) me.queue.remove(qids.getString(i));
                return new JSONObject();
            }
            case "PUT /v2/push":
                me.push = json(in).getString("token");
                return new JSONObject();
            case "POST /api/invites":
                return new JSONObject().put("code", invite());
            case "GET /api/invites": {
                JSONArray out = new JSONArray();
                for (String code : invites) out.put(new JSONObject().put("code", code));
                return out;
            }
            default:
                break;
        }
        if (method.equals("GET") && path.startsWith("/v2/keys/")) {
            Member them = members.get(path.substring(9));
            if (them == null) throw new Refused(404, "No such member");
            JSONObject bundle = new JSONObject().put("registrationId", them.keys.getInt("registrationId"))
                .put("identityKey", them.keys.getString("identityKey")).put("signedPreKey", them.keys.get("signedPreKey"))
                .put("kyberPreKey", them.kyberPreKeys.isEmpty() ? them.keys.get("kyberLastResort") : them.kyberPreKeys.poll());
            if (!them.preKeys.isEmpty()) bundle.put("preKey", them.preKeys.poll());
            return bundle;
        }
        if (path.startsWith("/api/attachments/")) {
            String id = path.substring(17);
            if (method.equals("PUT")) attachments.put(id, in);
            else if (method.equals("DELETE")) attachments.remove(id);
            else if (attachments.containsKey(id)) return attachments.get(id);
            else throw new Refused(404, "No such attachment");
            return new JSONObject();
        }
        throw new Refused(404, "Not found: " + method + " " + path);
    }

    private synchronized JSONObject register(JSONObject body) throws JSONException {
        if (!invites.remove(body.optString("invite"))) throw new Refused(403, "This invite isn't valid.");
        Member m = new Member(body, members.isEmpty());
        refill(m, body);
        members.put(m.uuid, m);
        broadcast("users", new JSONObject());
        return new JSONObject().put("uuid", m.uuid).put("name", body.getString("name"))
            .put("token", m.token).put("access", access).put("owner", m.owner);
    }

    /** One-time keys are added; a new signed or last-resort key replaces the old. */
    private static void refill(Member m, JSONObject keys) throws JSONException {
        for (String k : new String[] {"signedPreKey", "kyberLastResort"}) if (keys.has(k)) m.keys.put(k, keys.get(k));
        JSONArray pre = keys.optJSONArray("preKeys"), kyber = keys.optJSONArray("kyberPreKeys");
        for (int i = 0; pre != null && i < pre.length(); i++) m.preKeys.add(pre.get(i));
        for (int i = 0; kyber != null && i < kyber.length(); i++) m.kyberPreKeys.add(kyber.get(i));
    }

    /** Sealed sender: the caller isn't known, only that it holds the circle's access value. */
    private synchronized JSONObject message(String callerAccess, String uuid, JSONObject body) throws JSONException {
        if (!access.equals(callerAccess)) throw new Refused(403, "Not in this circle");
        Member to = members.get(uuid);
        if (to == null) throw new Refused(404, "No such member");
        JSONObject queued = new JSONObject().put("qid", Long.toString(++lastQid))
            .put("body", body.getString("body")).put("at", System.currentTimeMillis());
        to.queue.put(queued.getString("qid"), queued);
        for (BlockingQueue<String> s : to.streams) s.add(event("sealed", queued));
        return new JSONObject();
    }

    /** Server-sent events until the client goes; a heartbeat each second finds out when. */
    private void stream(HttpExchange x, Member me) throws IOException {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        synchronized (this) {
            me.streams.add(events);
            me.seen = System.currentTimeMillis();
            for (JSONObject queued : me.queue.values()) events.add(event("sealed", queued));
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            while (true) {
                String event = events.poll(1, TimeUnit.SECONDS);
                out.write((event == null ? ":\n\n" : event).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the stream
        } finally {
            synchronized (this) {
                me.streams.remove(events);
                me.seen = System.currentTimeMillis();
            }
        }
    }

    private void broadcast(String type, JSONObject data) {
        for (Member m : members.values()) for (BlockingQueue<String> s : m.streams) s.add(event(type, data));
    }

    private JSONObject circle() throws JSONException {
        return new JSONObject().put("name", "Velbevo circle").put("members", members.size());
    }

    private static String event(String type, JSONObject data) { return "event: " + type + "\ndata: " + data + "\n\n"; }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject json(byte[] in) throws JSONException {
        return new JSONObject(in.length == 0 ? "{}" : new String(in, StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    private static String random() {
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
