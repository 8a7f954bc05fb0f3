/*
 * Wraps an OkHttp client for one server base URL. Token calls send the bearer token from setToken,
 * anonymous sends the X-Access value instead, and events opens a server-sent event stream. Every
 * request is built by request from the current token or access and goes through send, which
 * returns the body bytes or throws Failure with the server's status and error text.
 */
package ch.velbevo.core;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The circle's server: JSON calls with the account's bearer token, raw
 * attachment bytes, and the server-sent event stream.
 */
public final class Api {
    /** The server answered with a non-2xx status. */
    public static final class Failure extends IOException {
        /**
         * The HTTP status, or 0 when the event stream failed without any response.
         */
        public final int status;

        public Failure(int status, String message) { super(message); this.status = status; }
    }

    /** Callbacks of the event stream, on OkHttp's threads. */
    public interface Events {
        void onOpen();

        void onEvent(String type, String data);

        /** Null cause for a stream the server ended. */
        void onClosed(Throwable cause);
    }

    private static final MediaType JSON = MediaType.get("application/json"),
        BYTES = MediaType.get("application/octet-stream");

    private final OkHttpClient http;
    private final String base;
    /**
     * Volatile, since they can be set on one thread while requests are built on others.
     */
    private volatile String token, access;

    public Api(OkHttpClient http, String base) { this.http = http; this.base = base; }

    /** A client that accepts the host only with one of the given certificate pins. */
    public static OkHttpClient pinned(String host, List<String> pins) {
        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        // Every pin is tied to the same host; OkHttp accepts the connection when any one pin
        // matches the chain.
        for (String pin : pins) pinner.add(host, pin);
        return new OkHttpClient.Builder().certificatePinner(pinner.build()).build();
    }

    public void setToken(String token) { this.token = token; }

    public void setAccess(String access) { this.access = access; }

    public JSONObject call(String method, String path, JSONObject body) throws IOException {
        return object(send(request(method, path, json(method, body), true)));
    }

    public JSONArray callList(String method, String path) throws IOException {
        try { return new JSONArray(new String(send(request(method, path, null, true)), "UTF-8")); }
        catch (JSONException e) { throw new IOException(e); }
    }

    /** Without the token, so the server can't tell who calls; the circle's access value instead. */
    public JSONObject anonymous(String method, String path, JSONObject body) throws IOException {
        return object(send(request(method, path, json(method, body), false)));
    }

    public byte[] download(String path) throws IOException {
        return send(request("GET", path, null, true));
    }

    public void putAttachment(String id, byte[] data) throws IOException {
        send(request("PUT", "/api/attachments/" + id, RequestBody.create(data, BYTES), true));
    }

    public byte[] getAttachment(String id) throws IOException {
        return download("/api/attachments/" + id);
    }

    public void deleteAttachment(String id) throws IOException {
        send(request("DELETE", "/api/attachments/" + id, null, true));
    }

    /** The event stream; onClosed is called once it ends, also when the caller cancelled it. */
    public EventSource events(Events events) {
        // A derived client sharing the connection pool, with the read timeout turned off so an
        // idle stream isn't cut.
        OkHttpClient streaming = http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        return EventSources.createFactory(streaming).newEventSource(
            request("GET", "/v2/events", null, true), new EventSourceListener() {
                @Override public void onOpen(EventSource source, Response response) { events.onOpen(); }

                @Override public void onEvent(EventSource source, String id, String type, String data) {
                    // An event without a type gets "message", the default type for server-sent
                    // events.
                    events.onEvent(type == null ? "message" : type, data);
                }

                @Override public void onClosed(EventSource source) { events.onClosed(null); }

                @Override public void onFailure(EventSource source, Throwable t, Response response) {
                    // A transport error passes on as the cause; a refused stream without one
                    // becomes a Failure with its status, or 0 when no response came.
                    events.onClosed(t != null ? t : new Failure(response == null ? 0 : response.code(), "event stream refused"));
                }
            });
    }

    private static RequestBody json(String method, JSONObject body) {
        // OkHttp rejects a body on GET and requires one on PUT and POST, so a null body stays null
        // only for GET and DELETE and becomes {} otherwise.
        if (body == null && (method.equals("GET") || method.equals("DELETE"))) return null;
        return RequestBody.create(body == null ? "{}" : body.toString(), JSON);
    }

    private Request request(String method, String path, RequestBody body, boolean authorized) {
        Request.Builder request = new Request.Builder().url(base + path).method(method, body);
        // Each field is read once, so a concurrent setter can't change a value between the null
        // check and its use.
        String t = token, a = access;
        if (authorized && t != null) request.header("Authorization", "Bearer " + t);
        // An anonymous request never carries the token and an authorized one never carries the
        // access value; when the value is null, no header is sent.
        if (!authorized && a != null) request.header("X-Access", a);
        return request.build();
    }

    private byte[] send(Request request) throws IOException {
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status check so a refused call's error text can be used.
            byte[] bytes = response.body().bytes();
            if (response.isSuccessful()) return bytes;
            String message = "HTTP " + response.code();
            // A JSON body with an error field replaces the default message: a 404 with
            // {"error":"gone"} throws Failure(404, "gone"); otherwise the message stays "HTTP
            // 404".
            try { message = new JSONObject(new String(bytes, "UTF-8")).optString("error", message); }
            catch (JSONException notJson) { }
            throw new Failure(response.code(), message);
        }
    }

    private static JSONObject object(byte[] bytes) throws IOException {
        // An empty body, such as a bare 204 gives, becomes an empty object.
        try { return bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, "UTF-8")); }
        catch (JSONException e) { throw new IOException(e); }
    }
}
