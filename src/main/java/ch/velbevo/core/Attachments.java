package ch.velbevo.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Attachments are encrypted on the device: AES-256-GCM under a random key that
 * travels inside a message, never to the server. The id is bound in as
 * associated data, so a blob can't be passed off under another id.
 */
public final class Attachments {
    public static final class Sealed {
        public final String id;
        public final byte[] key, ciphertext;

        Sealed(String id, byte[] key, byte[] ciphertext) { this.id = id; this.key = key; this.ciphertext = ciphertext; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private Attachments() {}

    /** Ciphertext is the 12-byte IV followed by the sealed bytes. */
    public static Sealed seal(byte[] plain) throws GeneralSecurityException {
        String id = UUID.randomUUID().toString();
        byte[] key = new byte[32], iv = new byte[12];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, id, key, iv).doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return new Sealed(id, key, out);
    }

    /** Throws AEADBadTagException for a wrong key, id or altered bytes. */
    public static byte[] open(String id, byte[] key, byte[] ciphertext) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, id, key, Arrays.copyOf(ciphertext, 12)).doFinal(ciphertext, 12, ciphertext.length - 12);
    }

    private static Cipher cipher(int mode, String id, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
