package ch.velbevo.core;

import java.util.UUID;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.fingerprint.Fingerprint;
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator;

/**
 * Safety-number fingerprints, built from the two accounts' ACIs and their
 * identity keys.
 */
public final class Safety {
    /**
     * Both parties must use the same version and iteration count. Otherwise their safety numbers
     * will not match.
     */
    private static final int VERSION = 2;
    private static final int ITERATIONS = 5200;

    private Safety() {}

    /** The numeric fingerprint between two accounts. */
    public static Fingerprint of(String ourAci, IdentityKey ours, String theirAci, IdentityKey theirs) {
        return new NumericFingerprintGenerator(ITERATIONS)
            .createFor(VERSION, aci(ourAci), ours, aci(theirAci), theirs);
    }

    private static byte[] aci(String aci) {
        // Expects a UUID string; UUID.fromString throws IllegalArgumentException otherwise.
        return new ServiceId.Aci(UUID.fromString(aci)).toServiceIdBinary();
    }
}
