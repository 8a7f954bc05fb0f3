package ch.velbevo.app;

import ch.velbevo.core.Storage;

import java.security.MessageDigest;
import java.security.SecureRandom;

// The app lock: a PIN kept as a keystore MAC over a random salt. With wipe on,
// the tenth wrong PIN in a row wipes the device.
final class AppLock {

    private static final String TABLE = "lock";
    private static final int WIPE_AFTER = 10;

    private final Storage db;

    AppLock(Storage db) { this.db = db; }

    boolean isSet() { return db.get(TABLE, "tag") != null; }

    void set(String pin) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        db.put(TABLE, "salt", salt);
        db.put(TABLE, "tag", Vault.passcodeTag(salt, pin));
        db.putLong(TABLE, "failures", 0);
    }

    // True when no lock is set or the PIN matches.
    boolean check(String pin, Runnable wipe) throws Exception {
        byte[] tag = db.get(TABLE, "tag");
        if (tag == null) return true;
        if (MessageDigest.isEqual(tag, Vault.passcodeTag(db.get(TABLE, "salt"), pin))) {
            db.putLong(TABLE, "failures", 0);
            return true;
        }
        long failures = db.getLong(TABLE, "failures", 0) + 1;
        db.putLong(TABLE, "failures", failures);
        if (failures >= WIPE_AFTER && db.get(TABLE, "wipe") != null) wipe.run();
        return false;
    }

    void clear() {
        for (String k : db.list(TABLE).keySet()) db.delete(TABLE, k);
    }

    void setWipe(boolean on) {
        if (on) db.put(TABLE, "wipe", new byte[] {1});
        else db.delete(TABLE, "wipe");
    }
}
