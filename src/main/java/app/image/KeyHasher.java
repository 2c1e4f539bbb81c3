/*
 * Turns a string key into the MD5 digest written as a base-36 string.
 */
package app.image;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyHasher {
    public KeyHasher() {
    }

    public String hash(String key) {
        byte[] hashBytes = null;
        // getBytes() uses the platform default charset.
        byte[] keyBytes = key.getBytes();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(keyBytes);
            hashBytes = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The digest is read as a signed number; abs() drops the sign so only base-36 digits
        // remain.
        return new BigInteger(hashBytes).abs().toString(36);
    }
}
