/*
 * Launches the phone against a local PBX socket and checks the registration message it sends,
 * field by field by byte offset. It then answers that message and checks the phone's reply, the
 * status text on the screen and the service's foreground notification text.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activity starts the service, the dialog connects and registers with the PBX. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Host host = new Host();
    private PbxLink pbx;

    @After
    public void stop() {
        // The dialog is static in SoftPhoneActivity, so it is cleaned up after the test.
        if (SoftPhoneActivity.softphoneDialog != null) SoftPhoneActivity.softphoneDialog.cleanup();
    }

    @Test
    public void registersAndShowsRegistered() throws Exception {
        pbx = new PbxLink(host);
        host.configure("127.0.0.2", pbx.port(), "201", "1234").launch();
        pbx.accept(10000);
        byte[] reg = pbx.expect(0x42, 5000);
        // The second byte is the length byte, 0x34 = 52, which PbxLink.next uses to read the whole
        // 52-byte message.
        assertEquals(52, reg.length);
        assertEquals(0x34, reg[1]);
        assertArrayEquals(new byte[] {'1', '0', '0', '0'}, Arrays.copyOfRange(reg, 7, 11));
        // Bytes 12..15 carry the configured server address, 127.0.0.2.
        assertArrayEquals(new byte[] {127, 0, 0, 2}, Arrays.copyOfRange(reg, 12, 16));
        assertArrayEquals(new byte[] {(byte) 255, (byte) 255, (byte) 255, 0}, Arrays.copyOfRange(reg, 16, 20));
        // ANDROID_ID 1a2b3: 0x1 + 0x1a... summed as hex pairs after the odd leading digit.
        assertEquals("201.A" + Integer.toHexString(0x1 + 0xa2 + 0xb3), new String(reg, 20, 8, "US-ASCII"));
        assertEquals("1234", new String(reg, 40, 4, "US-ASCII"));

        // The PBX's answer to the registration; the phone's type-64 reply must be exactly 64 4 2
        // 9.
        pbx.send(0x63, 3, 0);
        assertArrayEquals(new byte[] {64, 4, 2, 9}, pbx.expect(64, 5000));
        host.pump(300);
        TextView status = host.activity.get().findViewById(R.id.status);
        assertEquals("Registered", status.getText().toString());
        // Waits for a type-0x10 message and pumps again before reading the notification text.
        pbx.expect(0x10, 5000);
        host.pump(300);
        assertEquals(getString(R.string.registered_to) + " 127.0.0.2",
                shadowOf(shadowOf(host.service.get()).getLastForegroundNotification())
                        .getContentText().toString());
    }

    private static String getString(int id) {
        return SoftPhoneApplication.getAppContext().getString(id);
    }
}
