/*
 * Keeps a random 32-byte database key sealed with an AES-GCM key from the Android keystore and
 * stored in Base64 in private preferences. A separate keystore HMAC key produces passcode tags.
 * key() creates both keys on first use, trying StrongBox first and falling back to the ordinary
 * keystore. After destroy() removes the preferences and both aliases, databaseKey() creates a new
 * random key unrelated to the old one.
 */
package ch.velbevo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Keystore-backed key storage. The database key is stored only in wrapped
// form, sealed by an AES key kept in the Android keystore (StrongBox when
// available).
//
// Two keys: one encrypts the database key, one computes the passcode MAC.
final class Vault {

    private static final String STORE = "AndroidKeyStore";
    private static final String DB_WRAP = "velbevo-database";
    private static final String PIN_MAC = "velbevo-passcode";
    private static final String PREFS = "velbevo-vault";

    private Vault() { }

    // The database password: the wrapped form is stored, the key is not.
    // First call creates everything; later calls unwrap.
    static byte[] databaseKey(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String wrapped = prefs.getString("db", null);
        // The wrap key is fetched or created before branching, so the first call creates it as
        // well.
        SecretKey wrapKey = key(DB_WRAP, false);
        if (wrapped != null) {
            // The stored blob is a 12-byte IV followed by the ciphertext and its 16-byte GCM tag.
            // For a 32-byte key that is 12 + 48 = 60 bytes.
            byte[] blob = Base64.decode(wrapped, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, wrapKey,
                    new GCMParameterSpec(128, blob, 0, 12));
            // If the blob or the keystore key changed, for example after the alias was
            // regenerated, doFinal fails the tag check and throws instead of returning a wrong
            // key.
            return cipher.doFinal(blob, 12, blob.length - 12);
        }
        byte[] dbKey = new byte[32];
        new SecureRandom().nextBytes(dbKey);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: the keystore generates one at init, and getIV reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey);
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(dbKey);
        // copyOf extends the IV to the full blob length, and the arraycopy fills the tail with the
        // ciphertext.
        byte[] blob = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
        // commit() writes synchronously, so the wrapped key is persisted before the caller can use
        // dbKey to encrypt anything.
        prefs.edit().putString("db", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        return dbKey;
    }

    // HMAC-SHA256 over salt and passcode under a keystore key.
    static byte[] passcodeTag(byte[] salt, String passcode) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The salt goes in before the passcode, so the same passcode under two salts gives two
        // different 32-byte tags.
        mac.init(key(PIN_MAC, true));
        mac.update(salt);
        return mac.doFinal(passcode.getBytes(StandardCharsets.UTF_8));
    }

    // Drop everything the vault holds (reset).
    static void destroy(Context context) {
        // The preferences are cleared first. Keystore errors are swallowed, so destroy never
        // throws.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        try {
            KeyStore keys = KeyStore.getInstance(STORE);
            keys.load(null);
            keys.deleteEntry(DB_WRAP);
            keys.deleteEntry(PIN_MAC);
        } catch (Exception ignored) { }
    }

    private static SecretKey key(String alias, boolean mac) throws Exception {
        KeyStore keys = KeyStore.getInstance(STORE);
        keys.load(null);
        // An existing alias is returned whichever hardware backs it.
        if (keys.containsAlias(alias)) return (SecretKey) keys.getKey(alias, null);
        try {
            return generate(alias, mac, true);
        } catch (StrongBoxUnavailableException noHardwareModule) {
            return generate(alias, mac, false);
        }
    }

    private static SecretKey generate(String alias, boolean mac, boolean strongBox) throws Exception {
        // MAC keys get only the signing purpose. AES keys are 256-bit, GCM and unpadded, matching
        // the cipher used in databaseKey.
        KeyGenParameterSpec.Builder spec = mac
                ? new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                : new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256);
        spec.setIsStrongBoxBacked(strongBox);
        KeyGenerator generator = KeyGenerator.getInstance(
                mac ? KeyProperties.KEY_ALGORITHM_HMAC_SHA256 : KeyProperties.KEY_ALGORITHM_AES,
                STORE);
        generator.init(spec.build());
        return generator.generateKey();
    }
}
