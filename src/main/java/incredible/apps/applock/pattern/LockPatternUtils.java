/*
 * Turns a drawn pattern into a fixed-length text key, so patterns can be stored and compared as
 * strings instead of as cell lists.
 */
package incredible.apps.applock.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

    private LockPatternUtils() {
    }

    /**
     * Hashes a pattern for storing and comparing: SHA-1 of one byte per cell (row * 3 + column),
     * written as lower-case hex.
     */
    public static String patternToSha1(List<BaseLockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            BaseLockPatternView.Cell cell = pattern.get(i);
            // Cell (1,2) becomes 5. The nine cells map to 0..8, so each pattern gives a distinct
            // byte sequence.
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff keeps bytes above 127 positive, and %02x pads each to two digits, so
                // the 20-byte digest always becomes 40 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
