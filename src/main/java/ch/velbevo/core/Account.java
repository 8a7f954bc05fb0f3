/*
 * Holds the local account's profile in Storage's "local" namespace and its protocol keys in
 * ProtocolStore. register() creates an identity, a registration id, a signed prekey, a last-resort
 * Kyber key and 100 each of EC and Kyber one-time prekeys, posts the public halves, and stores the
 * uuid, name, token and access the server returns. maintain() reads the server's remaining counts
 * and uploads a fresh batch of 100 when fewer than 25 remain. It rotates the signed and
 * last-resort keys once 7 days old, then deletes non-current ones older than 30 days.
 */
package ch.velbevo.core;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.util.KeyHelper;

/**
 * The local account: registration generates the identity and prekeys locally
 * and uploads the public halves. Maintenance refills prekey pools, rotates
 * signed and last-resort Kyber keys, and deletes superseded ones after a
 * grace period.
 */
public final class Account {
    private final Storage db;
    private final ProtocolStore store;

    public Account(Storage db, ProtocolStore store) { this.db = db; this.store = store; }

    /**
     * An account counts as existing only when a uuid is stored; other fields are not checked.
     */
    public boolean exists() { return db.get("local", "uuid") != null; }
    public String uuid() { return db.getString("local", "uuid"); }
    public String name() { return db.getString("local", "name"); }
    public String token() { return db.getString("local", "token"); }
    public String access() { return db.getString("local", "access"); }
    /** Store the access value. */
    public void setAccess(String access) { db.putString("local", "access", access); }

    /** Register a new account, uploading freshly generated keys. */
    public JSONObject register(Api api, String name, String invite)
            throws java.io.IOException {
        try {
            IdentityKeyPair ik = IdentityKeyPair.generate();
            int registrationId = KeyHelper.generateRegistrationId(false);
            // The identity is stored before the prekeys are generated, because each signature uses
            // its private key.
            store.setLocal(ik, registrationId);

            JSONObject body = new JSONObject()
                    .put("name", name)
                    .put("invite", invite)
                    .put("identityKey", b64(ik.getPublicKey().serialize()))
                    .put("registrationId", registrationId)
                    .put("signedPreKey", newSignedPreKey(ik))
                    .put("kyberLastResort", newLastResort(ik))
                    .put("preKeys", newPreKeys())
                    .put("kyberPreKeys", newKyberPreKeys(ik));

            JSONObject resp;
            try {
                resp = api.anonymous("POST", "/v2/register", body);
            } catch (java.io.IOException e) {
                // Only an IOException from the POST resets the protocol store. The id counters in
                // Storage keep advancing across attempts.
                store.reset();   // nothing registered; retry must be clean
                throw e;
            }

            db.putString("local", "uuid", resp.getString("uuid"));
            db.putString("local", "name", resp.getString("name"));
            db.putString("local", "token", resp.getString("token"));
            db.putString("local", "access", resp.getString("access"));

            // The Api receives credentials only after they are saved, so later calls and restarts
            // use the same values.
            api.setToken(resp.getString("token"));
            api.setAccess(resp.getString("access"));
            return resp;
        } catch (Throwable e) {
            // The throwable passes through unchanged, so a JSONException can escape even though
            // only IOException is declared.
            throw rethrow(e);
        }
    }

    /** Top up keys and rotate stale ones. Cheap when nothing is due. */
    public void maintain(Api api) throws java.io.IOException {
        try {
            IdentityKeyPair ik = store.getIdentityKeyPair();

            // The response must hold integer preKeys and kyberPreKeys counts, otherwise getInt
            // throws.
            JSONObject counts = api.call("GET", "/v2/keys", null);
            JSONObject refill = new JSONObject();
            // With 24 EC prekeys left, 100 new ones are uploaded; with 25, none are.
            if (counts.getInt("preKeys") < REFILL_BELOW) refill.put("preKeys", newPreKeys());
            if (counts.getInt("kyberPreKeys") < REFILL_BELOW)
                refill.put("kyberPreKeys", newKyberPreKeys(ik));

            long now = System.currentTimeMillis();
            long signedAt = db.getLong("local", "signedAt", 0);
            // A missing signedAt defaults to 0, which forces rotation on the first maintain. After
            // register the next rotation falls 7 days later.
            if (now - signedAt > ROTATE_MS) refill.put("signedPreKey", newSignedPreKey(ik));
            long lastResortAt = db.getLong("local", "lastResortAt", 0);
            if (now - lastResortAt > ROTATE_MS) refill.put("kyberLastResort", newLastResort(ik));

            // The PUT is skipped when nothing is due. dropOldKeys still runs unless an earlier
            // step threw.
            if (refill.length() > 0) api.call("PUT", "/v2/keys", refill);
            dropOldKeys(now);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** Delete superseded keys after a grace period. */
    private void dropOldKeys(long now) {
        // signedId already names the key just rotated in this pass, because newSignedPreKey
        // updates it before this runs.
        int current = (int) db.getLong("local", "signedId", 0);
        for (SignedPreKeyRecord k : store.loadSignedPreKeys()) {
            if (k.getId() == current) continue;
            // Age is measured from the record's own timestamp. A key from 31 days ago is removed,
            // while one from 29 days ago is kept.
            if (now - k.getTimestamp() > KEEP_OLD_MS) store.removeSignedPreKey(k.getId());
        }
        int currentKyber = (int) db.getLong("local", "lastResortId", 0);
        // Ids come from the keys of Storage's "kyber-last-resort" list, parsed as integers.
        for (String idStr : db.list("kyber-last-resort").keySet()) {
            int id = Integer.parseInt(idStr);
            if (id == currentKyber) continue;
            try {
                // An id that fails to load is skipped without stopping the loop.
                if (now - store.loadKyberPreKey(id).getTimestamp() > KEEP_OLD_MS)
                    store.removeLastResortKyberPreKey(id);
            } catch (Exception ignored) { }
        }
    }

    private int nextId(String counter) {
        // The stored value is wrapped and then incremented: 0 gives 1, MAX_ID − 1 gives MAX_ID,
        // and MAX_ID gives 1. Ids therefore stay within 1..16777215 and are never 0.
        long next = db.getLong("local", counter, 0) % MAX_ID + 1;
        db.putLong("local", counter, next);
        return (int) next;
    }

    private JSONObject newSignedPreKey(IdentityKeyPair ik) {
        try {
            int id = nextId("nextSignedId");
            ECKeyPair kp = ECKeyPair.generate();
            byte[] sig = ik.getPrivateKey().calculateSignature(kp.getPublicKey().serialize());
            long now = System.currentTimeMillis();
            store.storeSignedPreKey(id, new SignedPreKeyRecord(id, now, kp, sig));
            // The current id and its time are recorded only after the record is stored.
            db.putLong("local", "signedId", id);
            db.putLong("local", "signedAt", now);
            return new JSONObject().put("id", id)
                    .put("key", b64(kp.getPublicKey().serialize())).put("sig", b64(sig));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private JSONObject kyber(IdentityKeyPair ik, int id, boolean lastResort) {
        try {
            KEMKeyPair kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
            byte[] sig = ik.getPrivateKey().calculateSignature(kp.getPublicKey().serialize());
            KyberPreKeyRecord rec = new KyberPreKeyRecord(id, System.currentTimeMillis(), kp, sig);
            // The flag selects which store method keeps the record. Both kinds are signed the same
            // way.
            if (lastResort) store.storeLastResortKyberPreKey(id, rec); else store.storeKyberPreKey(id, rec);
            return new JSONObject().put("id", id)
                    .put("key", b64(kp.getPublicKey().serialize())).put("sig", b64(sig));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private JSONObject newLastResort(IdentityKeyPair ik) {
        int id = nextId("nextKyberId");
        // The id and time are recorded before the key is generated.
        db.putLong("local", "lastResortId", id);
        db.putLong("local", "lastResortAt", System.currentTimeMillis());
        return kyber(ik, id, true);
    }

    private JSONArray newKyberPreKeys(IdentityKeyPair ik) {
        JSONArray arr = new JSONArray();
        // One-time Kyber keys draw from the same nextKyberId counter as last-resort keys, so the
        // two kinds get distinct ids until the counter wraps.
        for (int i = 0; i < BATCH; i++) arr.put(kyber(ik, nextId("nextKyberId"), false));
        return arr;
    }

    private JSONArray newPreKeys() {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < BATCH; i++) {
                int id = nextId("nextPreKeyId");
                ECKeyPair kp = ECKeyPair.generate();
                // EC one-time prekeys carry no signature, unlike the Kyber ones.
                store.storePreKey(id, new PreKeyRecord(id, kp));
                arr.put(new JSONObject().put("id", id).put("key", b64(kp.getPublicKey().serialize())));
            }
            return arr;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

    // Rethrows any throwable unchanged, including checked ones such as JSONException.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final int BATCH = 100;
    private static final int REFILL_BELOW = 25;
    /**
     * 7 days is 604,800,000 ms.
     */
    private static final long ROTATE_MS = 7L * 86400_000;
    private static final long KEEP_OLD_MS = 30L * 86400_000;  // grace for in-flight sessions
    /**
     * 16,777,215, the upper end of the id range produced by nextId.
     */
    private static final int MAX_ID = (1 << 24) - 1;
}
