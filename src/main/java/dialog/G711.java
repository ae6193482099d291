package dialog;

/**
 * ITU-T G.711 mu-law. Lengths are given as the callers hold them: 16-bit PCM in bytes, codes in
 * bytes, so pcmBytes is twice the sample count.
 */
public class G711 {

    /**
     * Encodes pcmBytes / 2 samples; a sample is cut to 14 bits (one's complement for negatives,
     * so -1 is code 0x7F) and biased by 33 before the segment is found. Returns the sample count.
     */
    public static int u_encode(short[] pcm, int pcmBytes, byte[] out, int outLen) {
        int n = pcmBytes / 2;
        for (int i = 0; i < n; i++) {
            int x = pcm[i];
            // E.g. 1000: 250 + 33 = 283, segment 3 (283 >> 6 = 4), mantissa (283 >> 4) & 15 = 1,
            // code 0x31, stored inverted as 0xCE.
            int mag = Math.min(((x < 0 ? ~x : x) >> 2) + 33, 0x1FFF);
            int seg = 32 - Integer.numberOfLeadingZeros(mag >> 6);
            int code = (seg << 4) | ((mag >> (seg + 1)) & 0x0F);
            out[i] = (byte) ((x < 0 ? 0x7F : 0xFF) ^ code);
        }
        return n;
    }

    /** Decodes inLen codes to 16-bit samples (full scale is +-32124). Returns the sample count. */
    public static int u_decode(byte[] in, int inLen, short[] pcm, int pcmBytes) {
        for (int i = 0; i < inLen; i++) {
            int c = ~in[i] & 0xFF;
            // Inverse of the encoder: 0xCE gives c 0x31, then (8 + 132) << 3 - 132 = 988.
            int v = ((((c & 0x0F) << 3) + 0x84) << ((c >> 4) & 7)) - 0x84;
            pcm[i] = (short) ((c & 0x80) != 0 ? -v : v);
        }
        return inLen;
    }
}
