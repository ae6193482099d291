/*
 * A stand-in for the PBX, for running the phone on this machine: a plain TCP server
 * (JDK 17, no build step) that answers the phone's registration, sends heartbeats,
 * prints what the phone sends and sends the commands typed on standard input (a pipe
 * or FIFO will do; its end does not stop the server). While a voice path is up it sends
 * a 440 Hz RTP tone in the codec asked for (mu-law, payload type 0, for codec 1; A-law,
 * payload type 8, otherwise) and prints the RTP, RFC 2833 events and RTCP coming back.
 *
 *   java stubs/pbx/Pbx.java [host] [port]        (defaults 127.0.0.2 5075)
 *
 * Use a loopback address other than the phone's (e.g. 127.0.0.2): both sides bind the
 * same RTP port number, the phone on the wildcard address.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

public class Pbx {
    static final int RTP_PORT = 50000;
    static final String HELP = "commands: row N text | label I text (I 18..33) | ring on|off | tone ID (0 stops)\n"
        + "  voice on [codec 0 A-law|1 mu-law|2 G.729] [frame 0 10ms|1 20ms|3 40ms] | voice off\n"
        + "    (the PBX's tone: mu-law for codec 1, A-law otherwise)\n"
        + "  p2p a.b.c.d [codec] [frame] | missed N | vm N | app A S | ringvol L | hfvol L | mute 0|1\n"
        + "  raw hex... | drop | quit | help";
    static String host;
    static volatile Socket phone;
    static Voice voice;
    static boolean registered;
    static int hbSeq, lastPing, pings;
    static long nextHb;

    public static void main(String[] args) throws IOException {
        host = args.length > 0 ? args[0] : "127.0.0.2";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5075;
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        say("PBX stand-in listening on " + host + ":" + port + "\n" + HELP);
        daemon(Pbx::console);
        daemon(Pbx::heartbeats);
        while (true) {
            Socket s = server.accept();
            s.setTcpNoDelay(true);
            synchronized (Pbx.class) { phone = s; registered = false; lastPing = -1; pings = 0; }
            say("phone connected from " + s.getRemoteSocketAddress());
            try { readLoop(s.getInputStream()); } catch (IOException e) { /* link closed */ }
            synchronized (Pbx.class) { phone = null; registered = false; }
            stopVoice();
            s.close();
            say("phone disconnected");
        }
    }

    /** Buffers the byte stream and cuts it into messages. */
    static void readLoop(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        int n = 0, r;
        while ((r = in.read(buf, n, buf.length - n)) >= 0) {
            n += r;
            int p = 0, size;
            while (n - p >= 2 && n - p >= (size = size(buf, p))) {
                handle(Arrays.copyOfRange(buf, p, p + size));
                p += size;
            }
            System.arraycopy(buf, p, buf, 0, n - p);
            n -= p;
        }
    }

    /** Message size: keys, hook and headset are 2 bytes, the 'D' SSRC report 5; the rest carry a length byte. */
    static int size(byte[] b, int p) {
        return switch (b[p] & 0xFF) {
            case 0x20, 0x21, 0x22, 0x30, 0x33 -> 2;
            case 0x44 -> 5;
            default -> Math.max(2, b[p + 1] & 0xFF);
        };
    }

    static synchronized void handle(byte[] m) {
        int t = m[0] & 0xFF, v = m[1] & 0xFF;
        switch (t) {
            case 0x42 -> {
                if (m.length < 52) { say("<- short registration " + hex(m)); return; }
                String ext = ascii(m, 20, 20);
                boolean ok = m[2] == 1 && m[3] == 0 && ascii(m, 4, 3).equals("UN0");
                say("<- registration" + (ok ? "" : " (unexpected header " + hex(Arrays.copyOf(m, 7)) + ")")
                    + ": version " + ascii(m, 7, 4) + ", server " + ip(m, 12) + ", mask " + ip(m, 16) + ", extension \""
                    + ext + "\", PIN \"" + ascii(m, 40, 4) + "\", network type " + String.format("0x%02x", m[51]));
                send(b(0x63, 3, ext.isEmpty() ? 1 : 0));
                registered = !ext.isEmpty();
                if (registered) heartbeat();
            }
            case 0x20 -> say("<- numeric key " + key(v));
            case 0x21 -> say("<- function key " + key(v));
            case 0x22 -> say("<- navigation key " + key(v));
            case 0x30 -> say("<- hook " + (v == 1 ? "off (handset lifted)" : v == 0 ? "on (handset down)" : v));
            case 0x33 -> say("<- headset status " + v);
            case 0x44 -> say(String.format("<- phone RTP SSRC 0x%08x", u32(m, 1)));
            case 0x48 -> say("<- exit");
            case 0x10 -> {
                if (m.length < 4) say("<- " + hex(m));
                else if ((m[2] & 0xFF) != 0x80) say("<- heartbeat echo seq " + (m[3] & 0xFF));
                else if (++pings > 0 && (m[3] & 0xFF) != lastPing) { // pings come every second: print changes only
                    lastPing = m[3] & 0xFF;
                    say("<- ping #" + pings + ": retransmits " + (lastPing & 0x3F) + ", GSM call state " + (lastPing >> 6));
                }
            }
            case 0x1C -> say("<- heartbeat II echo " + hex(Arrays.copyOfRange(m, 2, m.length)));
            case 0x40 -> say("<- post-registration report " + hex(Arrays.copyOfRange(m, 2, m.length)));
            default -> say("<- unknown message " + hex(m));
        }
    }

    static synchronized void heartbeats() {
        while (true) {
            try { Pbx.class.wait(1000); } catch (InterruptedException e) { return; }
            if (registered && System.currentTimeMillis() >= nextHb) heartbeat();
        }
    }

    static synchronized void heartbeat() {
        send(b(0x10, 4, 0, hbSeq++ & 0xFF));
        nextHb = System.currentTimeMillis() + 20_000;
    }

    /** Reads commands from standard input; after its end, keeps retrying (a FIFO may be reopened). */
    static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (boolean told = false; ; ) {
            String line;
            try { line = in.readLine(); } catch (IOException e) { return; }
            if (line == null) {
                if (!told) say("(end of standard input; still serving)");
                told = true;
                try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            } else {
                try { command(line.trim()); } catch (Exception e) { say("bad command: " + e.getMessage() + " (try help)"); }
            }
        }
    }

    static void command(String line) throws IOException {
        String[] w = line.split("\\s+"), three = line.split("\\s+", 3);
        String text = three.length > 2 ? three[2] : "";
        switch (w[0]) {
            case "" -> { }
            case "row" -> send(cat(b(0x12, 24, num(w, 1, -1), 0), latin(String.format("%-20.20s", text))));
            case "label" -> {
                int i = num(w, 1, -1);
                byte[] t = latin(text);
                if (i < 18 || i > 33) say("label index must be 18..33");
                else send(cat(b(0x83, 3 + t.length, i), t));
            }
            case "ring" -> send(b(0x31, 3, onOff(w)));
            case "tone" -> send(b(0x51, 3, num(w, 1, -1)));
            case "voice" -> {
                if (onOff(w) == 0) { send(b(0x60, 8, 0, 0, 0, 0, 0, 0)); stopVoice(); }
                else if (sendPort() && send(b(0x60, 8, 1, num(w, 2, 0), num(w, 3, 1), 0, 0, 0))) startVoice(true, num(w, 2, 0));
            }
            case "p2p" -> {
                if (w.length < 2 || !w[1].matches("\\d+(\\.\\d+){3}")) throw new IllegalArgumentException("a.b.c.d expected");
                byte[] a = InetAddress.getByName(w[1]).getAddress();
                if (sendPort() && send(cat(b(0x62, 11), a, b(num(w, 2, 0), num(w, 3, 1), 0, 0, 0)))) startVoice(false, 0);
            }
            case "missed" -> send(b(0x88, 3, num(w, 1, -1)));
            case "vm" -> { int n = num(w, 1, -1); send(b(0x89, 6, n, n >> 8, n >> 16, n >> 24)); }
            case "app" -> send(b(0x8B, 7, num(w, 1, -1), 0, num(w, 2, -1), 0, 0));
            case "ringvol" -> send(b(0x32, 3, num(w, 1, -1)));
            case "hfvol" -> send(b(0x42, 3, num(w, 1, -1)));
            case "mute" -> send(b(0x45, 3, num(w, 1, -1)));
            case "raw" -> {
                byte[] m = new byte[w.length - 1];
                for (int i = 1; i < w.length; i++) m[i - 1] = (byte) Integer.parseInt(w[i], 16);
                send(m);
            }
            case "drop" -> { Socket s = phone; if (s != null) s.close(); else say("no phone connected"); }
            case "quit" -> System.exit(0);
            case "help" -> say(HELP);
            default -> say("unknown command: " + w[0] + "\n" + HELP);
        }
    }

    static boolean sendPort() { return send(b(0x64, 6, RTP_PORT >>> 24, RTP_PORT >> 16, RTP_PORT >> 8, RTP_PORT)); }

    static synchronized boolean send(byte[] m) {
        Socket s = phone;
        if (s == null) { say("no phone connected"); return false; }
        try { s.getOutputStream().write(m); } catch (IOException e) { say("send failed: " + e.getMessage()); return false; }
        say("-> " + hex(m));
        return true;
    }

    static synchronized void startVoice(boolean sendTone, int codec) {
        stopVoice();
        Socket s = phone;
        if (s == null) return;
        String where = host + ":" + RTP_PORT + "/" + (RTP_PORT + 1);
        try { voice = new Voice(s.getInetAddress(), sendTone, codec); say("voice path: RTP/RTCP on " + where); }
        catch (IOException e) { say("cannot open RTP/RTCP sockets on " + where + ": " + e.getMessage()); }
    }

    static synchronized void stopVoice() {
        if (voice != null) { voice.rtp.close(); voice.rtcp.close(); say("voice path closed"); }
        voice = null;
    }

    /** The voice path: RTP and RTCP sockets on host:RTP_PORT and host:RTP_PORT+1. */
    static final class Voice {
        final DatagramSocket rtp, rtcp;
        final InetAddress peer;
        final boolean mulaw;

        Voice(InetAddress peer, boolean sendTone, int codec) throws IOException {
            this.peer = peer;
            mulaw = codec == 1;
            rtp = udp(RTP_PORT);
            try { rtcp = udp(RTP_PORT + 1); } catch (IOException e) { rtp.close(); throw e; }
            daemon(this::receiveRtp);
            daemon(this::receiveRtcp);
            if (sendTone) daemon(this::sendTone);
        }

        static DatagramSocket udp(int port) throws IOException {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(host, port));
            return s;
        }

        /** 440 Hz at about -12 dBFS, 20 ms frames: mu-law (payload type 0) or A-law (payload type 8). */
        void sendTone() {
            Random rnd = new Random();
            byte[] p = new byte[12 + 160];
            int ssrc = rnd.nextInt(), seq = rnd.nextInt(0x10000), ts = rnd.nextInt();
            put32(p, 8, ssrc);
            say(String.format("RTP: sending 440 Hz %s to %s:%d, SSRC 0x%08x", mulaw ? "mu-law" : "A-law",
                peer.getHostAddress(), RTP_PORT, ssrc));
            long n = 0, next = System.nanoTime();
            while (!rtp.isClosed()) {
                put32(p, 0, (mulaw ? 0x80000000 : 0x80080000) | seq & 0xFFFF);
                put32(p, 4, ts);
                for (int i = 0; i < 160; i++) {
                    int pcm = (int) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 8000));
                    p[12 + i] = mulaw ? ulaw(pcm) : alaw(pcm);
                }
                try { rtp.send(new DatagramPacket(p, p.length, peer, RTP_PORT)); }
                catch (IOException e) { if (!rtp.isClosed()) say("RTP send failed: " + e.getMessage()); return; }
                seq++;
                ts += 160;
                next += 20_000_000; // 20 ms
                long wait = next - System.nanoTime();
                try { if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException e) { return; }
            }
        }

        void receiveRtp() {
            byte[] buf = new byte[2048];
            DatagramPacket d = new DatagramPacket(buf, buf.length);
            int count = 0, pt = -1, seq = 0;
            long last = System.currentTimeMillis(), event = -1;
            try { rtp.setSoTimeout(1000); } catch (SocketException e) { return; }
            while (!rtp.isClosed()) {
                try {
                    rtp.receive(d);
                    int off = 12 + 4 * (buf[0] & 0x0F);
                    if (d.getLength() >= 12 && (buf[1] & 0x7F) == 101 && d.getLength() >= off + 4) {
                        long id = u32(buf, 4) << 8 | buf[off] & 0xFF; // one event: same timestamp and code
                        if (id != event) say("<- RFC 2833 event: digit " + digit(buf[off] & 0xFF));
                        event = id;
                    } else if (d.getLength() >= 12) {
                        count++;
                        pt = buf[1] & 0x7F;
                        seq = u16(buf, 2);
                    }
                } catch (SocketTimeoutException e) { /* report below */ } catch (IOException e) { break; }
                if (System.currentTimeMillis() - last >= 1000) {
                    if (count > 0) say("<- RTP: " + count + " packets, payload type " + pt + ", last seq " + seq);
                    count = 0;
                    last = System.currentTimeMillis();
                }
            }
        }

        void receiveRtcp() {
            byte[] buf = new byte[2048];
            DatagramPacket d = new DatagramPacket(buf, buf.length);
            while (true) {
                try { rtcp.receive(d); } catch (IOException e) { return; }
                int len = d.getLength();
                for (int p = 0, end; p + 8 <= len; p = end) {
                    int pt = buf[p + 1] & 0xFF;
                    end = Math.min(len, p + 4 + 4 * u16(buf, p + 2));
                    if (pt == 200 && p + 28 <= len) {
                        say(String.format("<- RTCP SR: sender SSRC 0x%08x, %d packets", u32(buf, p + 4), u32(buf, p + 20)));
                    } else if (pt == 202) {
                        for (int i = p + 8, n; i + 2 <= end && buf[i] != 0; i += 2 + n) {
                            n = Math.min(buf[i + 1] & 0xFF, end - i - 2);
                            if (buf[i] == 1) say("<- RTCP SDES: CNAME \"" + ascii(buf, i + 2, n) + "\"");
                        }
                    } else if (pt == 203) {
                        say(String.format("<- RTCP BYE: SSRC 0x%08x", u32(buf, p + 4)));
                    } else if (pt != 201) {
                        say("<- RTCP packet type " + pt);
                    }
                }
            }
        }
    }

    /** ITU-T G.711 A-law encoding of a 16-bit linear sample. */
    static byte alaw(int pcm) {
        int mask = 0xD5, seg = 0;
        pcm >>= 3;
        if (pcm < 0) { mask = 0x55; pcm = -pcm - 1; }
        while (seg < 8 && pcm > (0x20 << seg) - 1) seg++;
        if (seg == 8) return (byte) (0x7F ^ mask);
        return (byte) ((seg << 4 | (pcm >> (seg < 2 ? 1 : seg)) & 0x0F) ^ mask);
    }

    /** ITU-T G.711 mu-law encoding of a 16-bit linear sample. */
    static byte ulaw(int pcm) {
        int mask = 0xFF, seg = 0;
        pcm >>= 2;
        if (pcm < 0) { mask = 0x7F; pcm = -pcm; }
        pcm = Math.min(pcm, 8159) + 0x21; // clip, then add the bias
        while (seg < 8 && pcm > (0x40 << seg) - 1) seg++;
        if (seg == 8) return (byte) (0x7F ^ mask);
        return (byte) ((seg << 4 | (pcm >> (seg + 1)) & 0x0F) ^ mask);
    }

    static String digit(int e) { return e < 10 ? "" + e : e < 16 ? "" + "*#ABCD".charAt(e - 10) : "event " + e; }
    static String key(int v) { return v + (v > 0x20 && v < 0x7F ? " '" + (char) v + "'" : ""); }

    static int onOff(String[] w) {
        if (w.length < 2 || !w[1].matches("on|off")) throw new IllegalArgumentException("on or off expected");
        return w[1].equals("on") ? 1 : 0;
    }

    static int num(String[] w, int i, int dflt) {
        if (i >= w.length && dflt < 0) throw new IllegalArgumentException("missing number");
        return i < w.length ? Integer.parseInt(w[i]) : dflt;
    }

    static byte[] b(int... v) {
        byte[] m = new byte[v.length];
        for (int i = 0; i < v.length; i++) m[i] = (byte) v[i];
        return m;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    static byte[] latin(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    static String ascii(byte[] m, int off, int len) {
        int n = 0;
        while (n < len && m[off + n] != 0) n++;
        return new String(m, off, n, StandardCharsets.ISO_8859_1).trim();
    }

    static String ip(byte[] m, int off) {
        return (m[off] & 0xFF) + "." + (m[off + 1] & 0xFF) + "." + (m[off + 2] & 0xFF) + "." + (m[off + 3] & 0xFF);
    }

    static long u32(byte[] m, int off) { return (m[off] & 0xFFL) << 24 | (m[off + 1] & 0xFF) << 16 | u16(m, off + 2); }
    static int u16(byte[] m, int off) { return (m[off] & 0xFF) << 8 | m[off + 1] & 0xFF; }
    static void put32(byte[] m, int off, int v) { for (int i = 0; i < 4; i++) m[off + i] = (byte) (v >> (24 - 8 * i)); }

    static String hex(byte[] m) { return HexFormat.ofDelimiter(" ").formatHex(m); }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    static synchronized void say(String s) {
        System.out.println("[" + LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + "] " + s);
        System.out.flush();
    }
}
