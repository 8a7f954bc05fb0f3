/*
 * Adapts libsignal's protocol store interface onto the table/key/value `Storage`, keeping each
 * kind of record as serialized bytes in its own table. Prekeys use their decimal id as the key,
 * sessions use the address string, identities use the bare name and sender keys use the sender
 * plus the distribution id. A replaced identity is flagged in a separate table, and that flag
 * blocks sending until `approve` clears it. One-time Kyber prekeys are deleted on use, while
 * last-resort ones stay and have each use logged. Stored bytes that fail to parse surface as
 * `IllegalStateException`, except in `containsSession`.
 */
package ch.velbevo.core;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * libsignal's SignalProtocolStore over {@link Storage}: identities, prekeys,
 * sessions and sender keys, each kept in its own table.
 */
public final class ProtocolStore implements SignalProtocolStore {
    /**
     * Holds this device's own identity key pair and registration id under fixed keys, written by
     * `setLocal`.
     */
    static final String LOCAL = "local";
    private static final String IDENTITY = "identity", CHANGED = "identity-changed",
        PREKEY = "prekey", SIGNED = "signed-prekey", KYBER = "kyber-prekey",
        KYBER_LAST = "kyber-last-resort", KYBER_USED = "kyber-used",
        SESSION = "session", SENDER_KEY = "sender-key";

    private final Storage db;

    public ProtocolStore(Storage db) {
        this.db = db;
    }

    /** Forgets every stored key and session. */
    void reset() {
        // The list names all ten tables, including `LOCAL`, so the device's own identity and
        // registration id are removed as well; rows are deleted one by one rather than through
        // `wipe`.
        for (String table : new String[] {LOCAL, IDENTITY, CHANGED, PREKEY, SIGNED,
                KYBER, KYBER_LAST, KYBER_USED, SESSION, SENDER_KEY}) {
            for (String key : db.list(table).keySet()) db.delete(table, key);
        }
    }

    /**
     * The registration id goes through `putLong` and is therefore stored as decimal text, which
     * `getLocalRegistrationId` parses back and narrows to int.
     */
    void setLocal(IdentityKeyPair identity, int registrationId) {
        db.put(LOCAL, "identity", identity.serialize());
        db.putLong(LOCAL, "registrationId", registrationId);
    }

    // ---- identity ------------------------------------------------------

    @Override public IdentityKeyPair getIdentityKeyPair() {
        try {
            // The interface method declares no checked exception, so unparseable key bytes are
            // rethrown unchecked.
            return new IdentityKeyPair(db.get(LOCAL, "identity"));
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public int getLocalRegistrationId() {
        // Returns 0 when `setLocal` has never stored a registration id.
        return (int) db.getLong(LOCAL, "registrationId", 0);
    }

    /**
     * Synchronized with `approve` so that reading the existing key and writing the new key and the
     * changed mark cannot interleave.
     */
    @Override public synchronized IdentityChange saveIdentity(SignalProtocolAddress address, IdentityKey identity) {
        IdentityKey existing = getIdentity(address);
        // A key equal to the stored one causes no write and leaves any existing changed mark as it
        // is.
        if (existing != null && existing.equals(identity)) return IdentityChange.NEW_OR_UNCHANGED;
        db.put(IDENTITY, address.getName(), identity.serialize());
        // The first key seen for a name is stored without a changed mark.
        if (existing == null) return IdentityChange.NEW_OR_UNCHANGED;
        // A different key overwrites the old one and sets the mark: saving K1 and then K2 for
        // "bob" stores K2, marks "bob" and returns REPLACED_EXISTING.
        db.put(CHANGED, address.getName(), new byte[] {1});
        return IdentityChange.REPLACED_EXISTING;
    }

    @Override public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identity, Direction direction) {
        // Incoming messages are always accepted; the checks below apply only when sending.
        if (direction == Direction.RECEIVING) return true;
        IdentityKey existing = getIdentity(address);
        // Sending is allowed when no key is known yet, or when the key matches and carries no
        // pending changed mark, so a replaced identity stays untrusted until `approve` runs.
        return existing == null || (existing.equals(identity) && !isChanged(address.getName()));
    }

    @Override public IdentityKey getIdentity(SignalProtocolAddress address) {
        // Identities are keyed by name alone, so all device ids under one name share one stored
        // key.
        return identity(address.getName());
    }

    /**
     * Returns null when nothing is stored for the name.
     */
    IdentityKey identity(String name) {
        byte[] bytes = db.get(IDENTITY, name);
        if (bytes == null) return null;
        try {
            return new IdentityKey(bytes);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isChanged(String name) {
        return db.get(CHANGED, name) != null;
    }

    /** Accepts the given identity and clears its changed mark; sessions are dropped if the key differs. */
    public synchronized void approve(String name, IdentityKey identity) {
        // The previous key is read before overwriting, so the comparison below can tell whether it
        // changed.
        IdentityKey previous = identity(name);
        db.put(IDENTITY, name, identity.serialize());
        // The mark is cleared even when the approved key equals the stored one.
        db.delete(CHANGED, name);
        // Approving a different key removes every session for that name, so the sessions built on
        // the old key are not reused.
        if (previous != null && !previous.equals(identity)) deleteAllSessions(name);
    }

    // ---- prekeys -------------------------------------------------------

    @Override public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = db.get(PREKEY, Integer.toString(id));
        // A missing id is reported with libsignal's checked exception; only unparseable bytes
        // become `IllegalStateException`.
        if (bytes == null) throw new InvalidKeyIdException("No prekey " + id);
        try {
            return new PreKeyRecord(bytes);
        } catch (InvalidMessageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void storePreKey(int id, PreKeyRecord record) {
        db.put(PREKEY, Integer.toString(id), record.serialize());
    }

    @Override public boolean containsPreKey(int id) {
        return db.get(PREKEY, Integer.toString(id)) != null;
    }

    @Override public void removePreKey(int id) {
        db.delete(PREKEY, Integer.toString(id));
    }

    @Override public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = db.get(SIGNED, Integer.toString(id));
        if (bytes == null) throw new InvalidKeyIdException("No signed prekey " + id);
        try {
            return new SignedPreKeyRecord(bytes);
        } catch (InvalidMessageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public List<SignedPreKeyRecord> loadSignedPreKeys() {
        List<SignedPreKeyRecord> result = new ArrayList<>();
        // The order follows whatever order the storage's map gives.
        for (byte[] bytes : db.list(SIGNED).values()) {
            try {
                result.add(new SignedPreKeyRecord(bytes));
            } catch (InvalidMessageException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    @Override public void storeSignedPreKey(int id, SignedPreKeyRecord record) {
        db.put(SIGNED, Integer.toString(id), record.serialize());
    }

    @Override public boolean containsSignedPreKey(int id) {
        return db.get(SIGNED, Integer.toString(id)) != null;
    }

    @Override public void removeSignedPreKey(int id) {
        db.delete(SIGNED, Integer.toString(id));
    }

    @Override public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException {
        byte[] bytes = db.get(KYBER, Integer.toString(id));
        // Falls back to the last-resort table, so one id lookup covers both kinds of Kyber prekey.
        if (bytes == null) bytes = db.get(KYBER_LAST, Integer.toString(id));
        if (bytes == null) throw new InvalidKeyIdException("No Kyber prekey " + id);
        try {
            return new KyberPreKeyRecord(bytes);
        } catch (InvalidMessageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public List<KyberPreKeyRecord> loadKyberPreKeys() {
        List<KyberPreKeyRecord> result = new ArrayList<>();
        // One-time keys come first, then last-resort keys.
        for (String table : new String[] {KYBER, KYBER_LAST}) {
            for (byte[] bytes : db.list(table).values()) {
                try {
                    result.add(new KyberPreKeyRecord(bytes));
                } catch (InvalidMessageException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    @Override public void storeKyberPreKey(int id, KyberPreKeyRecord record) {
        db.put(KYBER, Integer.toString(id), record.serialize());
    }

    /**
     * Last-resort keys live in their own table so that `markKyberPreKeyUsed` can tell them apart
     * and keep them after use.
     */
    void storeLastResortKyberPreKey(int id, KyberPreKeyRecord record) {
        db.put(KYBER_LAST, Integer.toString(id), record.serialize());
    }

    void removeLastResortKyberPreKey(int id) {
        db.delete(KYBER_LAST, Integer.toString(id));
    }

    @Override public boolean containsKyberPreKey(int id) {
        return db.get(KYBER, Integer.toString(id)) != null
            || db.get(KYBER_LAST, Integer.toString(id)) != null;
    }

    @Override public synchronized void markKyberPreKeyUsed(int kyberPreKeyId, int signedPreKeyId, ECPublicKey baseKey) throws ReusedBaseKeyException {
        // A one-time key is deleted on its first use, and nothing else is recorded.
        if (db.get(KYBER, Integer.toString(kyberPreKeyId)) != null) {
            db.delete(KYBER, Integer.toString(kyberPreKeyId));
            return;
        }
        // Last-resort keys stay; remember each use so a repeated base key is refused
        String key = kyberPreKeyId + ":" + signedPreKeyId + ":" + Base64.getEncoder().encodeToString(baseKey.serialize());
        // The use key combines the Kyber id, the signed prekey id and the Base64 base key, for
        // example "7:3:<base64>"; a second use with the same triple is refused. An id found in
        // neither table also takes this path.
        if (db.get(KYBER_USED, key) != null) throw new ReusedBaseKeyException("Kyber prekey reused");
        db.put(KYBER_USED, key, new byte[] {1});
    }

    // ---- sessions ------------------------------------------------------

    @Override public SessionRecord loadSession(SignalProtocolAddress address) {
        // The session key is the address string, so a session is separate for each name and
        // device.
        byte[] bytes = db.get(SESSION, address.toString());
        try {
            // A missing session yields a fresh empty record rather than null.
            return bytes == null ? new SessionRecord() : new SessionRecord(bytes);
        } catch (InvalidMessageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        List<SessionRecord> result = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            byte[] bytes = db.get(SESSION, address.toString());
            // A single missing address aborts the whole call, so callers never get a partial list.
            if (bytes == null) throw new NoSessionException("No session for " + address);
            try {
                result.add(new SessionRecord(bytes));
            } catch (InvalidMessageException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    @Override public List<Integer> getSubDeviceSessions(String name) {
        // Always returns an empty list; no device ids are enumerated from the session table.
        return new ArrayList<>();
    }

    @Override public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        db.put(SESSION, address.toString(), record.serialize());
    }

    @Override public boolean containsSession(SignalProtocolAddress address) {
        byte[] bytes = db.get(SESSION, address.toString());
        if (bytes == null) return false;
        try {
            // Only a record with a sender chain counts as a session; unparseable bytes count as no
            // session instead of throwing, unlike `loadSession`.
            return new SessionRecord(bytes).hasSenderChain();
        } catch (InvalidMessageException e) {
            return false;
        }
    }

    @Override public void deleteSession(SignalProtocolAddress address) {
        db.delete(SESSION, address.toString());
    }

    @Override public void deleteAllSessions(String name) {
        for (String key : db.list(SESSION).keySet()) {
            // Session keys have the form name, dot, device id, so this prefix match finds every
            // device's session for the name.
            if (key.startsWith(name + ".")) db.delete(SESSION, key);
        }
    }

    // ---- sender keys ---------------------------------------------------

    @Override public void storeSenderKey(SignalProtocolAddress sender, UUID distributionId, SenderKeyRecord record) {
        // The key joins the sender address and the distribution id with a colon, giving one record
        // per sender for each distribution.
        db.put(SENDER_KEY, sender + ":" + distributionId, record.serialize());
    }

    @Override public SenderKeyRecord loadSenderKey(SignalProtocolAddress sender, UUID distributionId) {
        byte[] bytes = db.get(SENDER_KEY, sender + ":" + distributionId);
        // Returns null when no sender key has been stored for that pair.
        if (bytes == null) return null;
        try {
            return new SenderKeyRecord(bytes);
        } catch (InvalidMessageException e) {
            throw new IllegalStateException(e);
        }
    }
}
