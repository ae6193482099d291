/*
 * Tests the RTP Session over loopback, with two peer UDP sockets standing in for the far end's RTP
 * and RTCP ports. setUp points a new Session at the peer's ports, gives it two free local ports
 * and a listener that queues every packet handed to it, registers that listener a second time
 * through the static call, then starts the session. Tests either send hand-built RTP bytes from
 * the peer and check the parsed fields, or read what the session sends from the peer sockets and
 * check the bytes at their RTP and RTCP offsets. tearDown stops the session and clears the static
 * source list.
 */
package com.elronix.softphonelib.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elronix.softphonelib.rtp.packets.RTPPacket;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The peer's sockets sit on 127.0.0.1; the session gets its own free ports.
 */
public class SessionTest {

    private final InetAddress lo = InetAddress.getLoopbackAddress();
    /**
     * Filled by the listener and read with timed polls, so a test can wait for a packet and then
     * show that no second copy follows.
     */
    private final LinkedBlockingQueue<RTPPacket> heard = new LinkedBlockingQueue<RTPPacket>();
    private final RTP_actionListener listener = new RTP_actionListener() {
        public void handleRTPEvent(RTPPacket p) {
            heard.add(p);
        }
    };
    private DatagramSocket peerRtp, peerRtcp;
    private int localRtp, localRtcp;
    private Session session;

    @Before
    public void setUp() throws Exception {
        peerRtp = new DatagramSocket(0, lo);
        peerRtcp = new DatagramSocket(0, lo);
        // Six seconds is longer than the wait for the session's first RTCP report, so a receive
        // fails with a timeout rather than hanging.
        peerRtp.setSoTimeout(6000);
        peerRtcp.setSoTimeout(6000);
        // The port is found by binding port 0 and closing that socket again, so the session can
        // bind it itself.
        localRtp = freePort();
        localRtcp = freePort();
        // The listener goes in here and is added again below; the first test expects each packet
        // to reach it only once even so.
        session = new Session("127.0.0.1", peerRtp.getLocalPort(), peerRtcp.getLocalPort(),
                localRtp, localRtcp, 8000.0, listener);
        Session.addRTP_actionListener(listener);
        session.Start();
    }

    @After
    public void tearDown() {
        session.Stop();
        // Clears the static source list so the next test does not start with sources seen here,
        // such as 0x12345678 in the report test.
        Session.RemoveAllSources();
        peerRtp.close();
        peerRtcp.close();
    }

    private static int freePort() throws Exception {
        DatagramSocket s = new DatagramSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** An RTP header with no CSRC, extension or padding. */
    private void peerSends(int seq, long ssrc) throws Exception {
        // Thirteen bytes: a 12-byte header whose first byte 0x80 means version 2 with no padding,
        // extension or CSRCs, payload type 0, timestamp 0, then one zero payload byte. Casting
        // ssrc to int keeps its low 32 bits.
        byte[] d = ByteBuffer.allocate(13).put((byte) 0x80).put((byte) 0).putShort((short) seq)
                .putInt(0).putInt((int) ssrc).array();
        peerRtp.send(new DatagramPacket(d, d.length, lo, localRtp));
    }

    /**
     * The copy is cut to the received length, so limit() is the datagram's size; the DTMF and SDES
     * checks depend on this.
     */
    private static ByteBuffer receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
        s.receive(p);
        return ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength()));
    }

    /** Offset of the RTCP packet of type pt in a compound packet. */
    private static int find(ByteBuffer b, int pt) {
        // Steps through a compound RTCP packet using each header's length field, which counts
        // 32-bit words minus one. For example, a sender report with length 12 spans 4 + 4 * 12 =
        // 52 bytes, so the next packet starts at offset 52.
        int off = 0;
        while ((b.get(off + 1) & 0xFF) != pt) off += 4 + 4 * (b.getShort(off + 2) & 0xFFFF);
        return off;
    }

    @Test
    public void receivedPacketSkipsCsrcsExtensionAndPaddingAndReachesListenerOnce()
            throws Exception {
        // 0xB2 means version 2 with padding set, extension set and 2 CSRCs. The 34 bytes are a
        // 12-byte header, 8 bytes of CSRCs, a 4-byte extension header (length 1) plus one word, 3
        // payload bytes and 3 padding bytes. The last byte, 3, counts itself and the two zeros
        // before it. Sequence 0xFFFE and timestamp 0xFFFFFFF0 check that these fields are read as
        // unsigned values.
        byte[] d = ByteBuffer.allocate(12 + 8 + 8 + 3 + 3)
                .put((byte) 0xB2).put((byte) 0).putShort((short) 0xFFFE).putInt(0xFFFFFFF0)
                .putInt(0xDEADBEEF).putInt(1).putInt(2)     // 2 CSRCs
                .putInt(0xBEDE0001).putInt(7)               // extension of one word
                .put(new byte[] {1, 2, 3, 0, 0, 3}).array(); // payload, 3 bytes of padding
        peerRtp.send(new DatagramPacket(d, d.length, lo, localRtp));

        // poll returns null after 2 s if nothing came, and the next line then fails with a
        // NullPointerException.
        RTPPacket p = heard.poll(2, TimeUnit.SECONDS);
        assertEquals(0xFFFE, p.SequenceNumber);
        assertEquals(0xFFFFFFF0L, p.TimeStamp);
        assertEquals(0xDEADBEEFL, p.SSRC);
        assertEquals(2, p.CSRCCount);
        assertArrayEquals(new byte[] {1, 2, 3}, p.data);
        // A second packet here would mean the listener's two registrations delivered the packet
        // twice.
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sentPacketsCarryVersionPayloadTypeSequenceAndSsrc() throws Exception {
        // The first send passes 0 and goes out with this payload type, 8; the second passes 101
        // and goes out as 101.
        Session.setPayloadType((byte) 8);
        session.SendRTPPacket(new byte[] {5, 6}, 1234, 0);
        session.SendRTPPacket(new byte[] {7, 8, 9, 10}, 1234, 101);

        ByteBuffer voice = receive(peerRtp), dtmf = receive(peerRtp);
        // 0x80 means version 2, no padding, extension, CSRCs or marker.
        assertEquals(0x80, voice.get(0) & 0xFF);
        assertEquals(8, voice.get(1));
        assertEquals(101, dtmf.get(1));
        // Consecutive sends take consecutive sequence numbers, compared modulo 65536.
        assertEquals((voice.getShort(2) + 1) & 0xFFFF, dtmf.getShort(2) & 0xFFFF);
        assertEquals(1234, dtmf.getInt(4));
        // The SSRC is read as unsigned so it can be compared with the long from GetMySSRC.
        assertEquals(Session.GetMySSRC(), dtmf.getInt(8) & 0xFFFFFFFFL);
        // 12 header bytes plus a 4-byte payload makes 16; byte 15 is the payload's last byte, 10.
        assertEquals(16, dtmf.limit());
        assertEquals(10, dtmf.get(15));
    }

    /** Waits for the first report, which goes out 5 s after Start(). */
    @Test
    public void reportsSourceStatisticsWithSdesAndSaysByeOnStop() throws Exception {
        Session.setCName("Patch");
        Session.setEMail("contact@mail.example");
        // Sequence numbers 0xFFFE, 0xFFFF and then 1 mean 4 were expected and 3 arrived, so 1 is
        // lost. The wrap counts one cycle, so the extended highest sequence number is 1 << 16 | 1
        // = 0x10001.
        peerSends(0xFFFE, 0x12345678L);
        peerSends(0xFFFF, 0x12345678L);
        peerSends(1, 0x12345678L);                  // 0 is lost, the counter wraps
        // One 160-byte packet, so the sender info below shows 1 packet and 160 octets.
        session.SendRTPPacket(new byte[160], 8000, 0);
        // Takes that RTP packet off the peer socket so only RTCP is awaited next.
        receive(peerRtp);

        ByteBuffer b = receive(peerRtcp);
        assertEquals(0x81, b.get(0) & 0xFF);        // V=2, one report block
        assertEquals(200, b.get(1) & 0xFF);
        // Length 12 gives 52 bytes: an 8-byte header, 20 bytes of sender info (SSRC at 4, NTP time
        // at 8, RTP time at 16, packet count at 20, octet count at 24) and one 24-byte report
        // block (source at 28, loss fraction and cumulative loss at 32, extended highest sequence
        // at 36).
        assertEquals(12, b.getShort(2));            // 52 bytes
        assertEquals(Session.GetMySSRC(), b.getInt(4) & 0xFFFFFFFFL);
        assertEquals(1, b.getInt(20));              // packets sent
        assertEquals(160, b.getInt(24));            // octets sent
        assertEquals(0x12345678, b.getInt(28));
        assertEquals(1, b.getInt(32) & 0xFFFFFF);   // cumulative loss
        assertEquals(0x10001, b.getInt(36));        // extended highest sequence number

        int sdes = find(b, 202);
        assertEquals(Session.GetMySSRC(), b.getInt(sdes + 4) & 0xFFFFFFFFL);
        // The SDES chunk's length reaches exactly to the end of the datagram, so SDES is the last
        // packet in the compound.
        assertEquals(b.limit(), sdes + 4 + 4 * b.getShort(sdes + 2));
        byte[] items = Arrays.copyOfRange(b.array(), sdes + 8, b.limit());
        // Item 1 (CNAME) is 5 bytes and item 3 (EMAIL) is 20 bytes (octal 24). The items take 2 +
        // 5 + 2 + 20 = 29 bytes; the zero that ends the list and the padding bring the chunk to
        // 32, hence three zero bytes.
        assertEquals("\1\5Patch\3\24contact@mail.example\0\0\0",
                new String(items, "ISO-8859-1"));

        session.Stop();                             // tearDown's second Stop() sends nothing
        // The BYE arrives in its own compound packet; its first byte 0x81 means version 2 with one
        // SSRC.
        ByteBuffer bye = receive(peerRtcp);
        int at = find(bye, 203);
        assertEquals(0x81, bye.get(at) & 0xFF);
        assertEquals(Session.GetMySSRC(), bye.getInt(at + 4) & 0xFFFFFFFFL);
    }
}
