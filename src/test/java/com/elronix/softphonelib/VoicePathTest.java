package com.elronix.softphonelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dialog.G711;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The voice path between the dialog and the PBX's media side (a peer socket on
 * 127.0.0.2 at the RTP port), with a real-time microphone tone and a counting AudioTrack.
 * One method, as the dialog's audio state is static and kept across a voice path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoicePathTest.CountingAudioTrack.class)
public class VoicePathTest {

    /** Keeps each short write to the track (the stock shadow ignores them). */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        /**
         * A copy-on-write list lets the test read and clear it while writes may arrive from
         * another thread.
         */
        static final List<short[]> writes = new CopyOnWriteArrayList<short[]>();

        @Implementation
        protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
            // Copied, so a later reuse of the caller's array cannot change what was kept.
            writes.add(Arrays.copyOfRange(data, off, off + n));
            return n;
        }
    }

    private final Host host = new Host();
    private DatagramSocket peer;

    @After
    public void stop() {
        // The dialog is static, so cleanup happens here or it would outlive this test.
        if (SoftPhoneActivity.softphoneDialog != null) SoftPhoneActivity.softphoneDialog.cleanup();
        if (peer != null) peer.close();
    }

    @Test
    public void voicePathCarriesAudioBothWaysAndParkHoldsIt() throws Exception {
        // The microphone: a 1 kHz tone delivered in real time (8 samples a millisecond).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            final long start = System.nanoTime();
            long n;

            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                // Eight samples a period at 8000 samples a second gives 1 kHz, peaking at 8000.
                for (int i = 0; i < len; i++) buf[off + i] = (short) (8000 * Math.sin(Math.PI * (n + i) / 4));
                n += len;
                // Each sample is 125000 ns, so after 160 samples the clock should be 20 ms past
                // start; sleeping the difference paces reads to real time.
                long wait = (start + n * 125000L - System.nanoTime()) / 1000000;
                try {
                    if (wait > 0) Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // Keeps the interrupt visible to the recording thread's owner.
                    Thread.currentThread().interrupt();
                }
                return len;
            }
        });
        // Left unbound so the address can be reused before binding: the phone is given this same
        // port number and listens on it too.
        peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", 0));
        int port = peer.getLocalPort();

        PbxLink pbx = new PbxLink(host);
        host.configure("127.0.0.2", pbx.port(), "201", "1234").launch();
        pbx.register();

        // The port goes out big-endian in four bytes, e.g. 50000 as 0, 0, 195, 80.
        pbx.send(0x64, 6, port >>> 24, (port >>> 16) & 255, (port >>> 8) & 255, port & 255);
        // Voice on with codec 1 and frame 1; the checks below expect payload type 0 in 160-byte
        // (20 ms) frames.
        pbx.send(0x60, 8, 1, 1, 1, 0, 0, 0);
        // The 'D' reply carries the phone's SSRC in bytes 1 to 4.
        byte[] ssrc = Arrays.copyOfRange(pbx.expect('D', 5000), 1, 5);

        // The phone's packets: mu-law (0), its reported SSRC, consecutive numbers, 160 apart.
        List<byte[]> voice = await(0, 10, 10000);
        for (int i = 0; i < voice.size(); i++) {
            byte[] p = voice.get(i);
            // A 12-byte header without CSRCs, then 160 one-byte samples.
            assertEquals(12 + 160, p.length);
            assertArrayEquals(ssrc, Arrays.copyOfRange(p, 8, 12));
            if (i == 0) continue;
            ByteBuffer a = ByteBuffer.wrap(voice.get(i - 1)), b = ByteBuffer.wrap(p);
            // The mask lets the check pass across the wrap from 65535 to 0.
            assertEquals((a.getShort(2) + 1) & 0xFFFF, b.getShort(2) & 0xFFFF);
            assertEquals(a.getInt(4) + 160, b.getInt(4));
        }

        // A digit during the voice path also goes out as an RFC 2833 event.
        host.activity.get().findViewById(R.id.key_5).performClick();
        // Byte 12 is the event code, 5 for the key 5.
        assertEquals(5, await(101, 6, 3000).get(0)[12]);

        // The PBX's packets to the phone reach the AudioTrack, decoded and, after the first
        // two, raised by an eighth, also across the sequence number's wrap to 0.
        byte[] payload = new byte[160];
        // 37 is odd, so the 160 bytes are distinct code words.
        for (int i = 0; i < 160; i++) payload[i] = (byte) (i * 37);
        short[] decoded = new short[160];
        // 320 is the output size in bytes, two per sample, as G711Test also passes.
        G711.u_decode(payload, 160, decoded, 320);
        short[] boosted = new short[160];
        for (int i = 0; i < 160; i++) {
            int s = decoded[i];
            // Samples below 26000 in size gain an eighth (8000 becomes 9000); louder ones stay as
            // they are.
            boosted[i] = (short) (Math.abs(s) < 26000 ? s + s / 8 : s);
        }
        // Cleared so only the writes from the eight packets below are counted.
        CountingAudioTrack.writes.clear();
        for (int k = 0; k < 8; k++) {
            // Sequence numbers run 65533, 65534, 65535, 0, 1...: the fourth wraps.
            ByteBuffer p = ByteBuffer.allocate(172).put((byte) 0x80).put((byte) 0)
                    .putShort((short) (65533 + k)).putInt(160 * k).putInt(0x1234).put(payload);
            peer.send(new DatagramPacket(p.array(), 172, InetAddress.getByName("127.0.0.1"), port));
            // Pumping between packets lets each be handled before the next.
            collect(20);
        }
        List<short[]> writes = CountingAudioTrack.writes;
        long end = System.currentTimeMillis() + 3000;
        while (writes.size() < 8 && System.currentTimeMillis() < end) collect(20);
        assertEquals(8, writes.size());
        // The first two packets are played as decoded, without the boost.
        assertArrayEquals(decoded, writes.get(0));
        assertArrayEquals(decoded, writes.get(1));
        for (int k = 2; k < 8; k++) assertArrayEquals("write " + k, boosted, writes.get(k));

        // Parked, no voice goes out; unparked, it goes again.
        host.activity.get().findViewById(R.id.park_on).performClick();
        quiet();
        host.activity.get().findViewById(R.id.park_off).performClick();
        await(0, 5, 3000);

        // Voice off: the packets stop (after the 500 ms the dialog waits while the GSM line is idle).
        pbx.send(0x60, 8, 0, 0, 0, 0, 0, 0);
        quiet();
    }

    /** Collects until n packets of the payload type have come and returns them; fails after ms. */
    private List<byte[]> await(int type, int n, long ms) throws Exception {
        List<byte[]> got = new ArrayList<byte[]>();
        long end = System.currentTimeMillis() + ms;
        while (got.size() < n && System.currentTimeMillis() < end) got.addAll(ofType(collect(50), type));
        assertTrue("packets of type " + type + ": " + got.size(), got.size() >= n);
        return got;
    }

    /** Waits up to 3 s for 400 ms without voice packets. */
    private void quiet() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // Each round is 400 ms; a round with no voice ends the wait.
        while (!ofType(collect(400), 0).isEmpty()) {
            assertTrue("voice packets go on", System.currentTimeMillis() < end);
        }
    }

    /** The packets the peer gets in about ms of real time, pumping the host meanwhile. */
    private List<byte[]> collect(long ms) throws Exception {
        List<byte[]> got = new ArrayList<byte[]>();
        long end = System.currentTimeMillis() + ms;
        // A 1 ms timeout drains what is queued without holding up the pump.
        peer.setSoTimeout(1);
        do {
            host.pump(10);
            try {
                while (true) {
                    DatagramPacket d = new DatagramPacket(new byte[2048], 2048);
                    peer.receive(d);
                    got.add(Arrays.copyOf(d.getData(), d.getLength()));
                }
            } catch (SocketTimeoutException e) {
                // drained
            }
        } while (System.currentTimeMillis() < end);
        return got;
    }

    private static List<byte[]> ofType(List<byte[]> packets, int type) {
        List<byte[]> out = new ArrayList<byte[]>();
        // The low seven bits of byte 1 are the payload type; the top bit is the marker.
        for (byte[] p : packets) if ((p[1] & 0x7F) == type) out.add(p);
        return out;
    }
}
