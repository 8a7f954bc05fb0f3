/*
 * Checks that Attachments.open returns exactly the bytes that Attachments.seal sealed. It also
 * checks that open throws GeneralSecurityException when the id or the key comes from another
 * sealing, or when one bit of the ciphertext changes.
 */
package ch.velbevo.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class AttachmentsTest {
    @Test
    public void opensWhatItSealedAndRefusesAnyChange() throws Exception {
        byte[] photo = "a photo".getBytes(StandardCharsets.UTF_8);
        Attachments.Sealed sealed = Attachments.seal(photo);
        assertArrayEquals(photo, Attachments.open(sealed.id, sealed.key, sealed.ciphertext));

        // The test relies on a second sealing of the same photo giving an id and a key that cannot
        // open the first ciphertext.
        Attachments.Sealed other = Attachments.seal(photo);
        assertThrows(GeneralSecurityException.class, () -> Attachments.open(other.id, sealed.key, sealed.ciphertext));
        assertThrows(GeneralSecurityException.class, () -> Attachments.open(sealed.id, other.key, sealed.ciphertext));
        // This flips a bit in place, so it comes after the checks that need the first ciphertext
        // unchanged.
        sealed.ciphertext[sealed.ciphertext.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> Attachments.open(sealed.id, sealed.key, sealed.ciphertext));
    }
}
