/*
 * Sends and opens sealed-sender envelopes with libsignal over the given ProtocolStore. send builds
 * a session from the server's key bundle when none exists, encrypts under a sender certificate
 * cached in storage, and hands the result to Api.anonymous. open decrypts an envelope, checks its
 * certificate against sealerKey, and sorts failures into duplicate or not.
 */
package ch.velbevo.core;

import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.SealedSessionCipher;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.SenderCertificate;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.UntrustedIdentityException;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.state.PreKeyBundle;

/**
 * Sealed-sender messaging: the server sees the recipient, never the sender.
 * Every account has one device, id 1.
 */
public final class Messenger {
    /** The recipient's identity key changed and isn't approved yet. */
    public static final class IdentityChanged extends Exception {
        IdentityChanged(Throwable cause) { super(cause); }
    }

    /** An envelope that couldn't be opened; duplicate when it was opened before. */
    public static final class Unreadable extends Exception {
        /**
         * True only for ProtocolDuplicateMessageException, so a caller can tell an envelope it
         * already opened from one that can't be read.
         */
        public final boolean duplicate;

        Unreadable(Throwable cause, boolean duplicate) { super(cause); this.duplicate = duplicate; }
    }

    public static final class Received {
        public final String senderUuid;
        public final byte[] message;

        Received(String senderUuid, byte[] message) { this.senderUuid = senderUuid; this.message = message; }
    }

    private static final int DEVICE = 1;

    private final Api api;
    private final Storage db;
    private final ProtocolStore store;
    private final Account account;
    private final ECPublicKey sealerKey;

    public Messenger(Api api, Storage db, ProtocolStore store, Account account, ECPublicKey sealerKey) {
        this.api = api; this.db = db; this.store = store; this.account = account; this.sealerKey = sealerKey;
    }

    /** Seal the message to the member and hand it to the server. */
    public void send(String uuid, byte[] message, boolean urgent) throws Exception {
        SignalProtocolAddress to = new SignalProtocolAddress(uuid, DEVICE);
        byte[] sealed;
        try {
            // A session is built once, from a freshly fetched bundle; later sends reuse the stored
            // session without asking the server.
            if (!store.containsSession(to)) new SessionBuilder(store, to).process(bundle(uuid));
            sealed = cipher().encrypt(to, certificate(), message);
        } catch (UntrustedIdentityException e) {
            // Raised from session building or encryption when the stored identity key differs and
            // isn't trusted; nothing is sent to the server then.
            throw new IdentityChanged(e);
        }
        // Base64 of the sealed bytes plus the urgent flag, sent without the bearer token.
        api.anonymous("PUT", "/v2/messages/" + uuid,
            new JSONObject().put("body", Account.b64(sealed)).put("urgent", urgent));
    }

    /** Open an envelope delivered at the given server time (ms). */
    public Received open(byte[] body, long at) throws Unreadable {
        try {
            // The sender certificate's validity is judged at the delivery time given, not at the
            // current clock.
            SealedSessionCipher.DecryptionResult result = cipher().decrypt(new CertificateValidator(sealerKey), body, at);
            return new Received(result.getSenderUuid(), result.getPaddedMessage());
        } catch (ProtocolDuplicateMessageException e) {
            throw new Unreadable(e, true);
        } catch (Exception e) {
            throw new Unreadable(e, false);
        }
    }

    private SealedSessionCipher cipher() {
        // A new cipher for each use over the shared store; no phone number is given, only the
        // account's UUID and device 1.
        return new SealedSessionCipher(store, UUID.fromString(account.uuid()), null, DEVICE);
    }

    /** Our sender certificate, kept until it expires. */
    private SenderCertificate certificate() throws Exception {
        byte[] cached = db.get("certificate", "sender");
        if (cached != null) {
            SenderCertificate certificate = new SenderCertificate(cached);
            // A cached certificate is reused only while its expiration lies in the future;
            // otherwise a new one is fetched and cached over it.
            if (certificate.getExpiration() > System.currentTimeMillis()) return certificate;
        }
        byte[] fresh = bytes(api.call("GET", "/v2/certificate", null).getString("certificate"));
        db.put("certificate", "sender", fresh);
        return new SenderCertificate(fresh);
    }

    private PreKeyBundle bundle(String uuid) throws Exception {
        JSONObject b = api.call("GET", "/v2/keys/" + uuid, null);
        JSONObject signed = b.getJSONObject("signedPreKey"), kyber = b.getJSONObject("kyberPreKey");
        // The one-time prekey is optional, and without it the bundle uses NULL_PRE_KEY_ID and no
        // key; the signed and Kyber prekeys are required, and getJSONObject throws if they are
        // missing.
        JSONObject pre = b.optJSONObject("preKey");
        return new PreKeyBundle(b.getInt("registrationId"), DEVICE,
            pre == null ? PreKeyBundle.NULL_PRE_KEY_ID : pre.getInt("id"),
            pre == null ? null : new ECPublicKey(bytes(pre.getString("key"))),
            signed.getInt("id"), new ECPublicKey(bytes(signed.getString("key"))), bytes(signed.getString("sig")),
            new IdentityKey(bytes(b.getString("identityKey"))),
            kyber.getInt("id"), new KEMPublicKey(bytes(kyber.getString("key"))), bytes(kyber.getString("sig")));
    }

    /**
     * Standard Base64 alphabet; malformed input throws IllegalArgumentException.
     */
    private static byte[] bytes(String base64) { return Base64.getDecoder().decode(base64); }
}
