package com.elronix.softphonelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keep-alive (heartbeat echo, pings, redial) and the GSM call state that the pings carry. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest extends RegisteredPhone {

    @Test
    public void heartbeatEchoedPingsEachSecondClosedLinkRedialled() throws Exception {
        pbx.send(16, 4, 0, 42);
        byte[] m;
        // The echo and the pings both have type 16; only the echo has third byte 0, so pings that
        // arrive first are skipped.
        do m = pbx.expect(16, 3000); while (m[2] != 0);
        assertArrayEquals(new byte[] {16, 4, 0, 42}, m);

        ping();
        long t = SystemClock.uptimeMillis();
        ping();
        // SystemClock here is the main looper's clock, which awaitBytes runs forward in 100 ms
        // steps, so a one-second ping gives a gap of 900 up to below 2000 ms.
        long gap = SystemClock.uptimeMillis() - t; // the looper's clock, run in 100 ms steps
        assertTrue("ping gap " + gap, gap >= 900 && gap < 2000);

        // With the PBX side closed, the phone dials again and repeats the whole registration
        // exchange.
        pbx.link.close();
        accept();
        pbx.expect(0x42, 5000);
        pbx.send(0x63, 3, 0);
        assertArrayEquals(new byte[] {64, 4, 2, 9}, pbx.expect(64, 5000));
    }

    @Test
    public void gsmCallStateGoesInPingBits6And7() throws Exception {
        // Ringing sets bit 7 (0x80), off-hook sets bit 6 (0x40), and idle sets neither.
        callState(TelephonyManager.EXTRA_STATE_RINGING, 0x80);
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, 0x40);
        callState(TelephonyManager.EXTRA_STATE_IDLE, 0);
    }

    /** Broadcasts the GSM state; the next ping carries it in its fourth byte. */
    private void callState(String state, int bits) throws Exception {
        SoftPhoneApplication.getAppContext().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        host.pump(20);
        int b = ping()[3] & 0xff;
        if (b != bits) b = ping()[3] & 0xff; // the first may have left before the broadcast
        assertEquals(bits, b);
    }

    /**
     * A ping is a type-16 message whose third byte is 0x80; the loop skips the echo and any other
     * type-16 message.
     */
    private byte[] ping() throws Exception {
        byte[] m;
        do {
            awaitBytes();
            m = pbx.expect(16, 3000);
        } while (m[2] != (byte) 0x80);
        return m;
    }
}
