package com.elronix.softphonelib;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** A PBX socket on 127.0.0.2 for tests: frames what the phone sends and sends it messages. */
public class PbxLink {

    public final ServerSocket server;
    public Socket link;
    private final Host host;

    public PbxLink(Host host) throws IOException {
        this.host = host;
        // Port 0 takes any free port, with a backlog of 1. The 20 ms accept timeout lets accept()
        // pump the host between tries.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
        server.setSoTimeout(20);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Accepts the phone's link, running the host meanwhile; fails after timeout ms. */
    public PbxLink accept(long timeout) throws IOException {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            try {
                link = server.accept();
                // With a 20 ms read timeout, next() returns null when nothing waits, so expect()
                // can pump the host instead of blocking.
                link.setSoTimeout(20);
                return this;
            } catch (SocketTimeoutException e) {
                host.pump(20);
            }
        }
        throw new AssertionError("the phone did not connect");
    }

    /** Accepts the phone's link, answers its registration and waits for its report. */
    public void register() throws IOException {
        accept(10000).expect(0x42, 5000);
        send(0x63, 3, 0);
        expect(64, 5000);
    }

    /** Reads messages until one of the given type arrives and returns it; fails after timeout ms. */
    public byte[] expect(int type, long timeout) throws IOException {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            byte[] m = next();
            // Messages of other types are dropped. The host is pumped only when nothing was read,
            // so queued messages are drained first.
            if (m != null && (m[0] & 0xff) == type) return m;
            if (m == null) host.pump(20);
        }
        throw new AssertionError("no message of type " + type);
    }

    /** One message as framed by the phone: keys, hook and 51 have two bytes, the SSRC report five. */
    private byte[] next() throws IOException {
        InputStream in = link.getInputStream();
        int type;
        try {
            type = in.read();
        } catch (SocketTimeoutException e) {
            return null;
        }
        if (type < 0) throw new AssertionError("link closed");
        // Once the type byte is in, the rest of the message gets up to 2 s instead of 20 ms. The
        // short timeout is restored afterwards.
        link.setSoTimeout(2000);
        byte[] m;
        if (type == 0x20 || type == 0x21 || type == 0x22 || type == 0x30 || type == 51) {
            m = new byte[] {(byte) type, (byte) in.read()};
        } else if (type == 'D') {
            m = new byte[5];
            m[0] = (byte) type;
            in.readNBytes(m, 1, 4);
        } else {
            int len = in.read();
            // The second byte is the whole length, type and length bytes included. For example, 16
            // 4 0 42 has len 4, so two more bytes are read. A len below 2 still gives a two-byte
            // message.
            m = new byte[Math.max(len, 2)];
            m[0] = (byte) type;
            m[1] = (byte) len;
            in.readNBytes(m, 2, m.length - 2);
        }
        link.setSoTimeout(20);
        return m;
    }

    public void send(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        // Each int keeps only its low 8 bits, so 0x83 or 255 goes out as one byte.
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        link.getOutputStream().write(b);
    }
}
