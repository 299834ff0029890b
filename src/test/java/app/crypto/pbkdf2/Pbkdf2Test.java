/*
 * Checks the key derivation with HMAC-SHA1 against fixed expected outputs for one iteration, for
 * 4096 iterations, and for a 25-byte key that is longer than one 20-byte SHA1 output, so a second
 * block must be computed and cut short.
 */
package app.crypto.pbkdf2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class Pbkdf2Test {

    /**
     * Reads the bytes as an unsigned big-endian number and zero-pads to two digits per byte; 20
     * bytes give a width of 40, so a key whose first byte is zero still keeps its leading "00".
     */
    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    /** PBKDF2-HMAC-SHA1 gives the published test vectors (RFC 6070), a key longer than one block included. */
    @Test
    public void deriveKeyGivesTheStandardVectors() {
        byte[] salt = "salt".getBytes(StandardCharsets.US_ASCII);

        byte[] one = new Pbkdf2(new Pbkdf2Params("HmacSHA1", "UTF-8", salt, 1)).deriveKey("password".toCharArray(), 20);
        byte[] many = new Pbkdf2(new Pbkdf2Params("HmacSHA1", "UTF-8", salt, 4096)).deriveKey("password".toCharArray(), 20);
        // 25 bytes need two 20-byte HMAC-SHA1 blocks, of which only the first 5 bytes of the
        // second are used.
        byte[] longKey = new Pbkdf2(new Pbkdf2Params("HmacSHA1", "UTF-8",
                "saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(StandardCharsets.US_ASCII), 4096))
                .deriveKey("passwordPASSWORDpassword".toCharArray(), 25);

        assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6", hex(one));
        assertEquals("4b007901b765489abead49d926f721d065a429c1", hex(many));
        assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038", hex(longKey));
    }
}
