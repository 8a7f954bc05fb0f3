/*
 * Exercises ProtocolStore over a MemoryStorage whose tables the tests read directly. It covers
 * identity changes and their approval, last-resort Kyber prekeys with base-key reuse, and deleting
 * sessions by name. JUnit builds fresh fields for each test, so every test starts with empty
 * storage.
 */
package ch.velbevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.IdentityKeyStore.Direction;
import org.signal.libsignal.protocol.state.IdentityKeyStore.IdentityChange;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;

public class ProtocolStoreTest {
    /**
     * The tests read db directly to see what the store wrote, such as the session table keyed as
     * name.deviceId.
     */
    private final MemoryStorage db = new MemoryStorage();
    private final ProtocolStore store = new ProtocolStore(db);
    private final SignalProtocolAddress bob = new SignalProtocolAddress("bob", 1);

    @Test
    public void aReplacedKeyIsMarkedAndUntrustedForSendingUntilApproved() {
        IdentityKey first = IdentityKeyPair.generate().getPublicKey(), second = IdentityKeyPair.generate().getPublicKey();
        assertEquals(IdentityChange.NEW_OR_UNCHANGED, store.saveIdentity(bob, first));
        assertTrue(store.isTrustedIdentity(bob, first, Direction.SENDING));
        assertFalse(store.isChanged("bob"));

        // A session exists before the key changes, so the later checks can show whether approve
        // keeps it or drops it.
        store.storeSession(bob, new SessionRecord());
        assertEquals(IdentityChange.REPLACED_EXISTING, store.saveIdentity(bob, second));
        assertTrue(store.isChanged("bob"));
        // Sending to the replaced key is refused until it is approved, while receiving under the
        // first key is still trusted.
        assertFalse(store.isTrustedIdentity(bob, second, Direction.SENDING));
        assertTrue(store.isTrustedIdentity(bob, first, Direction.RECEIVING));

        // Approving the key now stored clears the changed mark and keeps bob's session.
        store.approve("bob", second);
        assertFalse(store.isChanged("bob"));
        assertTrue(store.isTrustedIdentity(bob, second, Direction.SENDING));
        assertTrue(db.get("session", "bob.1") != null);
        // Approving a key other than the stored one deletes bob's session, as the session table
        // shows.
        store.approve("bob", first);
        assertTrue(db.get("session", "bob.1") == null);
    }

    @Test
    public void aLastResortKyberKeyStaysButRefusesARepeatedBaseKey() throws Exception {
        // The same record is stored under ids 7 and 8, and only id 7 is registered as last resort.
        KyberPreKeyRecord record = new KyberPreKeyRecord(7, 0, KEMKeyPair.generate(KEMKeyType.KYBER_1024), new byte[64]);
        store.storeLastResortKyberPreKey(7, record);
        store.storeKyberPreKey(8, record);
        ECKeyPair base = ECKeyPair.generate();

        // An ordinary Kyber prekey is removed once it is used.
        store.markKyberPreKeyUsed(8, 3, base.getPublicKey());
        assertFalse(store.containsKyberPreKey(8));
        // The last-resort key survives use and accepts a new base key. Seeing prekey 7, signed
        // prekey 3 and the same base key a second time throws ReusedBaseKeyException.
        store.markKyberPreKeyUsed(7, 3, base.getPublicKey());
        assertTrue(store.containsKyberPreKey(7));
        store.markKyberPreKeyUsed(7, 3, ECKeyPair.generate().getPublicKey());
        assertThrows(ReusedBaseKeyException.class, () -> store.markKyberPreKeyUsed(7, 3, base.getPublicKey()));
    }

    @Test
    public void droppingBobsSessionsKeepsBobbys() {
        SignalProtocolAddress bobby = new SignalProtocolAddress("bobby", 1);
        store.storeSession(bob, new SessionRecord());
        store.storeSession(new SignalProtocolAddress("bob", 2), new SessionRecord());
        store.storeSession(bobby, new SessionRecord());
        // Keys bob.1, bob.2 and bobby.1 all start with "bob". Only bobby.1 must remain, so
        // deletion has to match the whole name, not a prefix.
        store.deleteAllSessions("bob");
        assertEquals(java.util.Set.of("bobby.1"), db.list("session").keySet());
    }
}
