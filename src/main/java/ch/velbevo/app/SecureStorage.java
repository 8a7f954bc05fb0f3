/*
 * Implements the core's key-value Storage on one SQLite table keyed by the pair (table, key), with
 * values stored as AES-GCM blobs. put seals each value with a fresh random IV, and get and list
 * open values with the current key. wipe drops every row before swapping in a new key from the
 * vault.
 */
package ch.velbevo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.velbevo.core.Storage;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The engine's Storage: one SQLite table, each value sealed with AES-GCM under
// the vault's database key (table and key names stay readable).
final class SecureStorage extends SQLiteOpenHelper implements Storage {

    private final Context context;
    private final SecureRandom random = new SecureRandom();
    private volatile SecretKeySpec key;

    SecureStorage(Context context) throws Exception {
        super(context, "velbevo.db", null, 1);
        this.context = context;
        // Throws when the vault can't provide the key, so no instance exists without one.
        key = new SecretKeySpec(Vault.databaseKey(context), "AES");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key is what lets a put over an existing pair replace it.
        db.execSQL("CREATE TABLE kv (tbl TEXT NOT NULL, k TEXT NOT NULL, v BLOB NOT NULL, PRIMARY KEY (tbl, k))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) { }

    @Override
    public byte[] get(String table, String key) {
        try (Cursor c = getReadableDatabase().query("kv", new String[] {"v"}, "tbl = ? AND k = ?",
                new String[] {table, key}, null, null, null)) {
            // Null when the pair is absent; a present row is decrypted, and one sealed under
            // another key fails with IllegalStateException from crypt.
            return c.moveToFirst() ? open(c.getBlob(0)) : null;
        }
    }

    @Override
    public void put(String table, String key, byte[] value) {
        ContentValues row = new ContentValues();
        row.put("tbl", table);
        row.put("k", key);
        row.put("v", seal(value));
        getWritableDatabase().insertWithOnConflict("kv", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void delete(String table, String key) {
        getWritableDatabase().delete("kv", "tbl = ? AND k = ?", new String[] {table, key});
    }

    @Override
    public Map<String, byte[]> list(String table) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        // Ordered by rowid, which follows insertion; a replacing put deletes and reinserts the row
        // in SQLite, so a rewritten key moves to the end.
        try (Cursor c = getReadableDatabase().query("kv", new String[] {"k", "v"}, "tbl = ?",
                new String[] {table}, null, null, "rowid")) {
            while (c.moveToNext()) out.put(c.getString(0), open(c.getBlob(1)));
        }
        return out;
    }

    // Empties the store and starts over with a fresh vault key.
    @Override
    public void wipe() {
        // Rows are deleted before the vault key is destroyed, so no blob sealed under the old key
        // stays behind for the new key to fail on.
        getWritableDatabase().delete("kv", null, null);
        Vault.destroy(context);
        try {
            // The field is volatile, so threads that read it afterwards seal and open with the new
            // key.
            key = new SecretKeySpec(Vault.databaseKey(context), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] seal(byte[] plain) {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    private byte[] open(byte[] blob) {
        // The stored blob is the 12-byte IV followed by the ciphertext with its 128-bit tag; a
        // wrong key or altered bytes fail the tag check and surface as IllegalStateException.
        return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(blob, 12), blob, 12, blob.length - 12);
    }

    private byte[] crypt(int mode, byte[] iv, byte[] data, int offset, int length) {
        try {
            // A new Cipher for each call, since Cipher objects keep state and aren't thread-safe.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
