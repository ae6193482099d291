package dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native library echo-jni through the dialog's own methods: A-law, the send schedule (ETD), echo cancelling. */
@RunWith(RobolectricTestRunner.class)
public class EchoJniTest {

    private final SoftphoneDialog dialog = new SoftphoneDialog(RuntimeEnvironment.getApplication());

    @Test
    public void aLawCodesKnownWordsAndRoundTrips() {
        short[] pcm = {0, -1, 32767, -32768, 1000, -1000};
        byte[] codes = new byte[pcm.length];
        assertEquals(pcm.length, dialog.pjmediaEncode(pcm, pcm.length, codes));
        // A-law inverts the even bits (XOR 0x55), so 0 codes as 0xD5.
        assertArrayEquals(new byte[] {(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A, (byte) 0xFA, 0x7A}, codes);
        short[] back = new short[pcm.length];
        dialog.pjmediaDecode(codes, codes.length, back);
        // Decoding gives the middle of each step: 0 becomes 8, 1000 becomes 1008.
        assertArrayEquals(new short[] {8, -8, 32256, -32256, 1008, -1008}, back);
        // Unlike mu-law, no A-law code needs skipping here.
        for (int c = 0; c < 256; c++) { // every code word comes back from its decoded value
            byte[] one = {(byte) c};
            dialog.pjmediaDecode(one, 1, back);
            dialog.pjmediaEncode(back, 1, one);
            assertEquals(c, one[0] & 0xFF);
        }
    }

    @Test
    public void etdKeepsAGridThatFollowsTheClockByAtMost12MsABuffer() {
        // Before init there is no schedule, shown by -1.
        assertEquals(-1, dialog.pjmediaGetEtd(1000, 0));
        dialog.pjmediaInitEtd(140, 12);
        for (int n = 0; n < 5; n++) assertEquals(1000 + n * 140 + 140, dialog.pjmediaGetEtd(1000 + n * 140, 0));
        // grid now at 1560: the clock runs 50 ms late, then 5 ms early
        assertEquals(1560 + 140 + 12 + 140, dialog.pjmediaGetEtd(1560 + 140 + 50, 0));
        assertEquals(1712 + 140 - 5 + 140, dialog.pjmediaGetEtd(1712 + 140 - 5, 0));
        // A second argument of 1 puts the grid on the clock: 9000 gives 9140.
        assertEquals(9000 + 140, dialog.pjmediaGetEtd(9000, 1));
        // From grid 9140 and clock 9000, the grid moves back only 12, to 9128, giving 9268.
        assertEquals(9000 + 140 - 12 + 140, dialog.pjmediaGetEtd(9000, 0));
        dialog.pjmediaFreeEtd();
        // After free the schedule answers -1 again.
        assertEquals(-1, dialog.pjmediaGetEtd(9280, 0));
    }

    /**
     * Capture holds the playback's echo, half as loud, 540 ms later: inside the 120 ms tail behind the
     * 460 ms latency line and speexdsp's own frames. Noise, not a pure tone: a tone is cancelled at any delay.
     */
    @Test
    public void echoIsCancelledOnceConverged() {
        // 540 ms is 4320 samples; 400 frames of 160 are 8 s.
        int delay = 540 * 8, frames = 400;
        short[] played = new short[frames * 160];
        Random noise = new Random(1);
        for (int i = 0; i < played.length; i++) played[i] = (short) (noise.nextGaussian() * 3000);
        dialog.pjmediaEchoCreate(120, 460);
        double in = 0, out = 0;
        short[] play = new short[160], mic = new short[160];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(played, f * 160, play, 0, 160);
            for (int i = 0; i < 160; i++) {
                int t = f * 160 + i - delay;
                mic[i] = t < 0 ? 0 : (short) (played[t] / 2);
            }
            // The clone keeps the uncancelled capture for measuring input energy.
            short[] cap = mic.clone();
            dialog.pjmediaEchoCapture(cap);
            dialog.pjmediaEchoPlayback(play);
            if (f >= frames - 50) { // the last second
                for (short s : mic) in += s * s;
                for (short s : cap) out += s * s;
            }
        }
        dialog.pjmediaEchoDestroy();
        // Energy must drop to under a hundredth, 20 dB.
        assertTrue("echo energy " + in + " -> " + out, out < in / 100);
    }
}
