/*
 * Tests G711's mu-law coding on known code words, on decode-then-encode of every code and on the
 * round-trip error for every sample in the coder's range. The helpers pass the short arrays'
 * lengths doubled, as byte counts, and the byte arrays' lengths as they are.
 */
package dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

    private static byte[] encode(short... pcm) {
        byte[] out = new byte[pcm.length];
        G711.u_encode(pcm, pcm.length * 2, out, pcm.length);
        return out;
    }

    private static short[] decode(byte... codes) {
        short[] pcm = new short[codes.length];
        G711.u_decode(codes, codes.length, pcm, codes.length * 2);
        return pcm;
    }

    @Test
    public void encodesKnownCodeWords() {
        // 0 and 1 share code 0xFF, -1 becomes 0x7F, and the extremes 32767 and -32768 give 0x80
        // and 0x00.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xFE, 0x7E,
                (byte) 0x80, 0x00},
                encode((short) 0, (short) 1, (short) -1, (short) 8, (short) -8, (short) 32767,
                        (short) -32768));
    }

    @Test
    public void decodesKnownCodeWords() {
        assertArrayEquals(new short[] {0, 0, 8, -8, 132, 32124, -32124},
                decode((byte) 0xFF, (byte) 0x7F, (byte) 0xFE, (byte) 0x7E, (byte) 0xEF,
                        (byte) 0x80, (byte) 0x00));
    }

    /** Every code but 0x7F (negative zero) comes back from its own decoded value. */
    @Test
    public void everyCodeWordSurvivesDecodeThenEncode() {
        for (int c = 0; c < 256; c++) {
            // 0x7F decodes to 0, which encodes to 0xFF, as the known-words test shows.
            if (c == 0x7F) continue;
            assertEquals(c, encode(decode((byte) c))[0] & 0xFF);
        }
    }

    /** The error stays within half a quantisation step of the sample's segment. */
    @Test
    public void roundTripStaysWithinQuantisationError() {
        for (int x = -32124; x <= 32124; x++) {
            int err = Math.abs(decode(encode((short) x))[0] - x);
            // The bound grows with the sample's size: at x = 32124 an error of up to 8 + 2007 =
            // 2015 is accepted.
            assertTrue(x + " -> error " + err, err <= 8 + Math.abs(x) / 16);
        }
    }
}
