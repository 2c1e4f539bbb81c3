/*
 * Checks that HexCodec writes lowercase hex, reads either case, and throws
 * IllegalArgumentException for odd-length or non-hex input.
 */
package app.crypto.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexCodecTest {

    @Test
    public void hexRoundTripAndBadInput() {
        // The bytes -1 and -128 come out as ff and 80, read unsigned.
        assertEquals("00ff7f80", HexCodec.bytesToHex(new byte[]{0, -1, 127, -128}));
        assertArrayEquals(new byte[]{0, -1, 127, -128}, HexCodec.hexToBytes("00FF7f80"));
        for (String bad : new String[]{"abc", "zz"}) {
            try {
                HexCodec.hexToBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
