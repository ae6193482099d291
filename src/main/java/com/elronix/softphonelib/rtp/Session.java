package com.elronix.softphonelib.rtp;

import com.elronix.softphonelib.rtp.packets.RTPPacket;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import com.elronix.softphonelib.rtp.packets.ReportBlock;
import com.elronix.softphonelib.rtp.packets.SenderInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One RTP session (RFC 3550) with one remote peer; each local port both sends and receives.
 * While started, an RTCP SR + SDES goes out every 5 s, the first one 5 s after Start().
 * Incoming RTCP is not read. Payload type, SDES items, SSRC, listeners and sources are static
 * because one session is used at a time.
 */
public class Session {

    static final long RTCP_PERIOD_MS = 5000;

    private static byte payloadType = 8;
    private static String cname, email;
    /**
     * Held unsigned: an int of -1 is kept as 4294967295 and cast back to int when written.
     */
    private static final long mySSRC = new Random().nextInt() & 0xFFFFFFFFL;
    private static final CopyOnWriteArrayList<RTP_actionListener> listeners =
            new CopyOnWriteArrayList<RTP_actionListener>();
    private static final Map<Long, Source> sources = new ConcurrentHashMap<Long, Source>();

    private final String remoteIp;
    private final int remoteRtpPort, remoteRtcpPort, localRtpPort, localRtcpPort;
    private final double clockRate;
    private InetAddress remote;
    private DatagramSocket rtpSocket, rtcpSocket;
    private Timer timer;
    /**
     * Random start; only the low 16 bits are sent, so the cast wraps 65535 to 0.
     */
    private int seq = new Random().nextInt(0x10000);
    private long packetsSent, octetsSent, lastTimeStamp, lastSendMs = System.currentTimeMillis();

    /**
     * Reception state of one remote source, as its report block needs it (RFC 3550 A.1).
     */
    private static class Source {
        long received, base, max, cycles;

        Source(long seq) {
            base = max = seq;
        }

        void update(long seq) {
            received++;
            // Newer when less than 32768 ahead modulo 65536; e.g. max 65535, seq 2: difference 3,
            // seq below max, one cycle added. Older packets only raise received.
            if (((seq - max) & 0xFFFF) < 0x8000) {
                if (seq < max) cycles += 0x10000;
                max = seq;
            }
        }
    }

    public Session(String remoteIp, int remoteRtpPort, int remoteRtcpPort, int localRtpPort,
            int localRtcpPort, double clockRate, RTP_actionListener listener) {
        this.remoteIp = remoteIp;
        this.remoteRtpPort = remoteRtpPort;
        this.remoteRtcpPort = remoteRtcpPort;
        this.localRtpPort = localRtpPort;
        this.localRtcpPort = localRtcpPort;
        this.clockRate = clockRate;
        addRTP_actionListener(listener);
    }

    /** Voice payload type used when SendRTPPacket is given 0 (8 A-law, 0 mu-law, 18 G.729). */
    public static void setPayloadType(byte pt) {
        payloadType = pt;
    }

    public static void setCName(String s) {
        cname = s;
    }

    public static void setEMail(String s) {
        email = s;
    }

    /** This process's SSRC as an unsigned 32-bit value. */
    public static long GetMySSRC() {
        return mySSRC;
    }

    /** A listener is held once, however often it is added. */
    public static void addRTP_actionListener(RTP_actionListener l) {
        listeners.addIfAbsent(l);
    }

    public static void RemoveAllSources() {
        sources.clear();
    }

    /**
     * Opens both sockets on the wildcard address with address reuse, so a peer on another
     * loopback address can bind the same ports, then starts receiving and reporting.
     */
    public void Start() {
        try {
            remote = InetAddress.getByName(remoteIp);
            rtpSocket = open(localRtpPort);
            rtcpSocket = open(localRtcpPort);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Thread receiver = new Thread() {
            public void run() {
                byte[] buf = new byte[2048];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    while (true) {
                        // receive shrinks the length to the last datagram, so it is reset before
                        // each call.
                        p.setLength(buf.length);
                        rtpSocket.receive(p);
                        received(buf, p.getLength());
                    }
                } catch (IOException e) {
                    // socket closed by Stop()
                }
            }
        };
        receiver.setDaemon(true);
        receiver.start();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                send(rtcpSocket, rtcp(false), remoteRtcpPort);
            }
        }, RTCP_PERIOD_MS, RTCP_PERIOD_MS);
    }

    /** Sends SR + SDES + BYE, then ends both threads by cancelling the timer and closing. */
    public void Stop() {
        timer.cancel();
        send(rtcpSocket, rtcp(true), remoteRtcpPort);
        // Closing makes the blocked receive throw, which ends the receiver.
        rtpSocket.close();
        rtcpSocket.close();
    }

    /**
     * Sends one RTP packet; payloadType 0 stands for the type set by setPayloadType.
     */
    public synchronized void SendRTPPacket(byte[] payload, long timeStamp, int pt) {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        b.put((byte) 0x80).put((byte) (pt == 0 ? payloadType : pt)).putShort((short) seq++)
                .putInt((int) timeStamp).putInt((int) mySSRC).put(payload);
        packetsSent++;
        octetsSent += payload.length;
        lastTimeStamp = timeStamp;
        lastSendMs = System.currentTimeMillis();
        send(rtpSocket, b.array(), remoteRtpPort);
    }

    private static DatagramSocket open(int port) throws IOException {
        // Made unbound so address reuse is set before bind; set after bind it has no defined
        // effect.
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        return s;
    }

    private void send(DatagramSocket s, byte[] data, int port) {
        try {
            s.send(new DatagramPacket(data, data.length, remote, port));
        } catch (IOException e) {
            // lost like any other datagram
        }
    }

    /** Parses an RTP packet, skipping CSRCs, header extension and padding, and hands it on. */
    private void received(byte[] d, int len) {
        ByteBuffer b = ByteBuffer.wrap(d);
        RTPPacket p = new RTPPacket();
        p.CSRCCount = d[0] & 0x0F;
        p.SequenceNumber = b.getShort(2) & 0xFFFF;
        p.TimeStamp = b.getInt(4) & 0xFFFFFFFFL;
        p.SSRC = b.getInt(8) & 0xFFFFFFFFL;
        // 12-byte fixed header plus 4 per CSRC: a count of 2 gives 20.
        int off = 12 + 4 * (int) p.CSRCCount;
        // Extension: a 4-byte header whose low 16 bits count further words, so a length of 3 skips
        // 16 bytes.
        if ((d[0] & 0x10) != 0) off += 4 + 4 * (b.getShort(off + 2) & 0xFFFF);
        // The last byte gives the padding length, itself included.
        if ((d[0] & 0x20) != 0) len -= d[len - 1] & 0xFF;
        p.data = Arrays.copyOfRange(d, off, len);

        Source s = sources.get(p.SSRC);
        // A new SSRC sets base; update then counts this packet, so received starts at 1.
        if (s == null) sources.put(p.SSRC, s = new Source(p.SequenceNumber));
        s.update(p.SequenceNumber);
        for (RTP_actionListener l : listeners) l.handleRTPEvent(p);
    }

    /** Builds the compound RTCP packet: SR with one block per source, SDES, and BYE if asked. */
    private synchronized byte[] rtcp(boolean bye) {
        long now = System.currentTimeMillis();
        SenderInfo si = new SenderInfo();
        // NTP seconds start from an earlier epoch than Unix time; 2208988800 is the difference in
        // seconds.
        si.NTPTimeStampMostSignificant = now / 1000 + 2208988800L;
        // Milliseconds to a 32-bit binary fraction: 500 ms gives 2147483648. % binds before <<.
        si.NTPTimeStampLeastSignificant = (now % 1000 << 32) / 1000;
        // Media clock extrapolated: at 8000 Hz, 250 ms after the last packet adds 2000.
        si.RTPTimeStamp = lastTimeStamp + (long) ((now - lastSendMs) * clockRate / 1000);
        si.SenderPacketCount = packetsSent;
        si.SenderOctetCount = octetsSent;

        ByteBuffer b = ByteBuffer.allocate(1500);
        b.putInt(0).putInt((int) mySSRC).putInt((int) si.NTPTimeStampMostSignificant)
                .putInt((int) si.NTPTimeStampLeastSignificant).putInt((int) si.RTPTimeStamp)
                .putInt((int) si.SenderPacketCount).putInt((int) si.SenderOctetCount);
        int n = 0;
        for (Map.Entry<Long, Source> e : sources.entrySet()) {
            Source s = e.getValue();
            ReportBlock rb = new ReportBlock();
            // E.g. one wrap and max 5 give 65541; with base 65530 and 12 received, lost is 0.
            rb.ExtendedHighestSequenceNumberReceived = s.cycles + s.max;
            rb.CumulativeNumberOfPacketsLost =
                    rb.ExtendedHighestSequenceNumberReceived - s.base + 1 - s.received;
            // Cumulative lost fills 24 bits; fraction lost, jitter, LSR and DLSR go out as 0.
            b.putInt(e.getKey().intValue()).putInt((int) rb.CumulativeNumberOfPacketsLost & 0xFFFFFF)
                    .putInt((int) rb.ExtendedHighestSequenceNumberReceived).putInt(0).putInt(0)
                    .putInt(0);
            n++;
        }
        // Length in words minus one: 52 bytes with one source give 12. The count field has 5 bits,
        // so n stays below 32.
        b.putInt(0, 0x80C80000 | n << 24 | (b.position() / 4 - 1));

        int sdes = b.position();
        b.putInt(0).putInt((int) mySSRC);
        item(b, 1, cname);
        item(b, 3, email);
        // The items end with at least one zero byte, then pad to a 4-byte boundary.
        do b.put((byte) 0); while (b.position() % 4 != 0);
        b.putInt(sdes, 0x81CA0000 | ((b.position() - sdes) / 4 - 1));

        if (bye) b.putInt(0x81CB0001).putInt((int) mySSRC);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void item(ByteBuffer b, int type, String value) {
        if (value == null) return;
        // The one length byte holds at most 255, so longer values must not be set.
        byte[] t = value.getBytes();
        b.put((byte) type).put((byte) t.length).put(t);
    }
}
