package team.uplink.app.model.helper;

import java.security.SecureRandom;

/**
 * Random values for the app's own use.
 */
public final class CryptoHelper {

    private static final int SALT_LENGTH = 16;
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom sRandom = new SecureRandom();

    private CryptoHelper() {
    }

    /**
     * returns a fresh random salt: 16 random bytes as 32 lowercase hex characters, so it is also
     * safe as (part of) a file name.
     *
     * @return the salt
     */
    public static String getSalt() {
        byte[] bytes = new byte[SALT_LENGTH];
        sRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(SALT_LENGTH * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}
