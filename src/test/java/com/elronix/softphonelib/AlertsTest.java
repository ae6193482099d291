/*
 * Tests that PBX messages and device broadcasts turn into user alerts, using the inherited pbx
 * link and host. Each test sends raw PBX messages, runs the host's main looper, and then checks
 * Robolectric shadows: notifications, media players, the vibrator, the wake lock and the audio
 * manager. Every MediaPlayer the app creates is recorded in players in creation order, so play()
 * can pick out the one a message started by its index. await() polls for up to 5 s and leaves the
 * assertion to its caller.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * What the PBX and the device alert the user with: missed-call and voice-mail counts, ring, tones,
 * headset.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends RegisteredPhone {

    private Context app;
    /**
     * The create listener adds to this list while tests read it by index, so a copy-on-write list
     * is used rather than locking.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    /** Any data source plays (500 ms); every player the dialog makes is collected. */
    @Before
    public void media() {
        app = SoftPhoneApplication.getAppContext();
        // Giving every source a 500 ms duration lets any raw resource URI prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void missedCallsAndVoiceMailsNotify() throws Exception {
        pbx.send(0x88, 3, 1);
        awaitText(SoftPhoneApplication.NOTIFICATION_MC_ID, "1 missed call");
        // A single count byte carries up to 255; 200 checks that the text switches to the plural.
        pbx.send(0x88, 3, 200);
        awaitText(SoftPhoneApplication.NOTIFICATION_MC_ID, "200 missed calls");
        pbx.send(0x89, 6, 1, 0, 0, 0);
        awaitText(SoftPhoneApplication.NOTIFICATION_VM_ID, "1 voice mail");
        // The count is little-endian: 0x90 + 1 * 256 = 144 + 256 = 400.
        pbx.send(0x89, 6, 0x90, 1, 0, 0);
        awaitText(SoftPhoneApplication.NOTIFICATION_VM_ID, "400 voice mails");
        // Two messages in one send, both zero, must remove both notifications; text() reports a
        // missing notification as null.
        pbx.send(0x88, 3, 0, 0x89, 6, 0, 0, 0, 0);
        awaitText(SoftPhoneApplication.NOTIFICATION_MC_ID, null);
        awaitText(SoftPhoneApplication.NOTIFICATION_VM_ID, null);
    }

    @Test
    public void ringPlaysVibratesWakesAndStops() throws Exception {
        // With this setting off, the ring would not vibrate and the vibrator check would fail.
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ShadowMediaPlayer ring = play(0x31, 3, 1);
        assertEquals(raw("s3102"), ring.getDataSource());
        assertTrue(shadowOf(vibrator).isVibrating());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // A ring state of 0 has to end the player, stop the vibration and release the wake lock.
        pbx.send(0x31, 3, 0);
        assertTrue(await(() -> ring.getState() == State.END));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(lock.isHeld());
    }

    @Test
    public void toneIdsPlayTheirSounds() throws Exception {
        // Tone id is indexed from 1, so id 9 reads charAt(8), which is '5', and expects s5105.
        String sound = "12345678551123551"; // s510<n> for tone ids 1..17
        for (int id = 1; id <= 17; id++) {
            ShadowMediaPlayer tone = play(0x51, 3, id);
            assertEquals("tone " + id, raw("s510" + sound.charAt(id - 1)), tone.getDataSource());
        }
        // The player from tone 17 is taken before id 0 is sent to stop it.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        pbx.send(0x51, 3, 0);
        assertTrue(await(() -> last.getState() == State.END));

        ShadowMediaPlayer one = play(0x51, 3, 1);
        // Id 18 is outside 1..17, so it stops the running tone and starts nothing: 17 loop players
        // plus this one leave 18 after the extra pump.
        pbx.send(0x51, 3, 18);
        assertTrue(await(() -> one.getState() == State.END));
        host.pump(100);
        assertEquals(18, players.size());
    }

    @Test
    public void headsetScoAndAclDriveBluetoothAudio() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isBluetoothScoOn()); // the service's headset probe
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(SoftPhoneApplication.bBlueScoConnected);
        // Once SCO connects, the flag is set but SCO routing stays off until some audio needs the
        // headset.
        assertFalse(audio.isBluetoothScoOn());

        ShadowMediaPlayer ring = play(0x31, 3, 1); // a ring routes to the headset
        assertTrue(dialog.SoftphoneDialog.bBluetoothActive);
        assertTrue(audio.isBluetoothScoOn());

        // Losing the ACL link clears both flags and turns SCO off while the ring is still playing.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertFalse(SoftPhoneApplication.bBlueScoConnected);
        assertFalse(dialog.SoftphoneDialog.bBluetoothActive);
        assertFalse(audio.isBluetoothScoOn());
        pbx.send(0x31, 3, 0);
        await(() -> ring.getState() == State.END);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        host.pump(50);
    }

    private DataSource raw(String name) {
        int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
    }

    /** Sends the PBX message and returns the player it started. */
    private ShadowMediaPlayer play(int... message) throws Exception {
        int n = players.size();
        pbx.send(message);
        // Index n is the first player created after the send, and it must reach STARTED.
        assertTrue("nothing played", await(() -> players.size() > n && players.get(n).getState() == State.STARTED));
        return players.get(n);
    }

    private void awaitText(int id, String text) {
        await(() -> Objects.equals(text, text(id)));
        // Asserting again after await makes a timeout fail with the expected and actual text.
        assertEquals(text, text(id));
    }

    private String text(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    /**
     * Each round pumps the host for 20 ms, so the main looper and service starts keep running
     * while the test waits.
     */
    private boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            host.pump(20);
        }
        return true;
    }
}
