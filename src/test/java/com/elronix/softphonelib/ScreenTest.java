package com.elronix.softphonelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.widget.TextView;

import dialog.SoftphoneDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * One registered phone: the PBX's display reaches the screen and the debug log, its
 * volume commands the audio streams, the buttons reach the PBX, and voice-mail mode
 * and Exit, after which the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Host host = new Host();
    private PbxLink pbx;

    @After
    public void stop() {
        if (SoftPhoneActivity.softphoneDialog != null) SoftPhoneActivity.softphoneDialog.cleanup();
    }

    @Test
    public void pbxReachesScreenAndButtonsReachPbx() throws Exception {
        pbx = new PbxLink(host);
        host.configure("127.0.0.2", pbx.port(), "201", "1234").launch();
        pbx.register();

        // Status, display row 0 and the label of function value 1 (the L1 button, key_25);
        // the row comes in one read behind another message.
        String row = "Line 1: 201 Alice   ";
        // The 0x61 status message and the 0x12 row message go in one write, so the phone must
        // split them. The row's length of 24 is 4 header bytes plus the 20 characters.
        pbx.send(concat(new int[] {0x61, 3, 1, 0x12, 24, 0, 0}, row));
        // The length 7 is 3 header bytes plus "Park".
        pbx.send(concat(new int[] {0x83, 7, 18}, "Park"));
        SoftPhoneActivity screen = host.activity.get();
        TextView key25 = screen.findViewById(R.id.key_25);
        // Waiting for the label, which is the last message sent, also covers the two messages
        // before it, because they are handled in order. The wait is up to 100 × 20 ms.
        for (int i = 0; i < 100 && !key25.getText().toString().equals("Park"); i++) host.pump(20);
        assertEquals("Registered", text(screen, R.id.status));
        assertEquals(row, text(screen, R.id.row0));
        assertEquals(row, SoftPhoneActivity.lines[0]);
        assertEquals("Park", key25.getText().toString());

        // The row is in the debug log as lower-case hex, as its own bytes; a stopped voice
        // path rotates the log once it is past 128000 bytes.
        File dir = Environment.getExternalStorageDirectory();
        File log = new File(dir, "softphone.log");
        // The logged entry starts with the message's own bytes 0x12, 0x18 (24), 0 and 0, followed
        // by the row text.
        StringBuilder hex = new StringBuilder("RX 12 18 00 00 ");
        for (char c : row.toCharArray()) hex.append(String.format("%02x ", (int) c));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "US-ASCII").contains(hex));
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            // The 128001 appended zero bytes push the log past 128000 bytes.
            out.write(new byte[128001]);
        }
        // This 0x60 message stops the voice path, which is when the oversized log is rotated.
        pbx.send(0x60, 8, 0, 0, 0, 0, 0, 0);
        File log2 = new File(dir, "softphone2.log");
        // Rotation moves the full log to softphone2.log and starts a new, short softphone.log.
        for (int i = 0; i < 100 && log.length() > 128000; i++) host.pump(20);
        assertTrue(log.length() < 128000);
        assertTrue(log2.length() > 128000);

        // Ring and voice-call volumes, the two commands in one read.
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // 0x32 sets the ring volume to 3 and 0x42 sets the voice-call volume to 2. Waiting for the
        // second also covers the first.
        pbx.send(0x32, 3, 3, 0x42, 3, 2);
        for (int i = 0; i < 100 && audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != 2; i++) host.pump(20);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // A digit, the L1 button, a navigation key and the hook reach the PBX.
        press(R.id.key_5, 0x20, 5);
        press(R.id.key_25, 0x21, 1);
        press(R.id.key_14, 0x22, 2);
        press(R.id.handset_up, 0x30, 1);
        press(R.id.handset_down, 0x30, 0);

        // Voice-mail mode sends its key sequence; Exit sends 72 2 and removes the call
        // notification (shown here as the voice path shows it).
        screen.findViewById(R.id.voicemail).performClick();
        // expect() skips other types, so each line checks the next message of its own type. Within
        // a type, the order is fixed.
        assertArrayEquals(new byte[] {0x22, 5}, pbx.expect(0x22, 5000));
        assertArrayEquals(new byte[] {0x22, 4}, pbx.expect(0x22, 5000));
        assertArrayEquals(new byte[] {0x20, 10}, pbx.expect(0x20, 5000));
        assertArrayEquals(new byte[] {0x20, 9}, pbx.expect(0x20, 5000));
        assertArrayEquals(new byte[] {0x20, 9}, pbx.expect(0x20, 5000));
        // The call notification is posted directly here, so that Exit has one to remove.
        SoftPhoneApplication.getAppContext().showNotification(
                android.R.drawable.stat_sys_phone_call, SoftPhoneActivity.lines[0]);
        ShadowNotificationManager notes = shadowOf((NotificationManager)
                screen.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(notes.getNotification(0));
        screen.findViewById(R.id.exit).performClick();
        assertArrayEquals(new byte[] {SoftphoneDialog.TX_EXIT_MSG, 2},
                pbx.expect(SoftphoneDialog.TX_EXIT_MSG, 5000));
        // The removal happens on the looper, after the click.
        for (int i = 0; i < 100 && notes.getNotification(0) != null; i++) host.pump(20);
        assertNull(notes.getNotification(0));

        // The stopped service has closed the Bluetooth SCO link; launched again once the first
        // start's link threads have ended, the app registers and its buttons reach the PBX.
        for (int i = 0; i < 500 && RegisteredPhone.linkThreadsRunning(); i++) host.pump(20);
        assertFalse(audio.isBluetoothScoOn());
        host.launch();
        pbx.register();
        press(R.id.key_5, 0x20, 5);
    }

    private void press(int id, int type, int value) throws Exception {
        host.activity.get().findViewById(id).performClick();
        // expect() skips messages of other types, such as pings sent in between.
        assertArrayEquals(new byte[] {(byte) type, (byte) value}, pbx.expect(type, 5000));
    }

    private static String text(SoftPhoneActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int[] concat(int[] head, String text) {
        int[] m = Arrays.copyOf(head, head.length + text.length());
        for (int i = 0; i < text.length(); i++) m[head.length + i] = text.charAt(i);
        return m;
    }
}
