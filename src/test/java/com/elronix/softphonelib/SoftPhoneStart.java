package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioTrack;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start under Robolectric: the host's part for running the phone here (not a test; run it
 * with -Dtest=SoftPhoneStart, see the README). It writes the settings a user enters, launches
 * SoftPhoneActivity, runs the main looper in real time, feeds the microphone a tone in real time,
 * lets ring and tones play, prints the screen in front when it changes and clicks the buttons
 * named, one view id a line, in the file or FIFO given by -Dsoftphone.keys; on the settings screen
 * a line KEY=VALUE enters a setting and "back" closes it. It ends when that input has ended and
 * -Dsoftphone.seconds (default 30) have passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoftPhoneStart.Speaker.class)
public class SoftPhoneStart {

    /** The device's speaker: takes the 16-bit writes that the stock shadow drops, and counts them. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Written by the audio thread and read and reset once a second by run().
         */
        static volatile int samples, peak;

        @Implementation
        protected int native_write_short(short[] a, int off, int n, int format, boolean blocking) {
            // Each sample goes out as two little-endian bytes, and the byte count written is
            // halved back to samples. For example, 160 samples are 320 bytes.
            ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = off; i < off + n; i++) {
                b.putShort(a[i]);
                peak = Math.max(peak, Math.abs(a[i]));
            }
            samples += n;
            return native_write_byte(b.array(), 0, 2 * n, format, blocking) / 2;
        }
    }

    private final Host host = new Host();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<String> keys = new LinkedBlockingQueue<>();
    private volatile boolean keysEnded;

    @Test
    public void run() throws Exception {
        String keyFile = System.getProperty("softphone.keys");
        // Every sound reports a 500 ms duration and no preparation delay, so ring and tones can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // A copy-on-write list, because screen() iterates it while new players may be added.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            final long start = System.nanoTime();
            long n;

            @Override
            public int readInShortArray(short[] a, int off, int len, boolean blocking) {
                // The tone is 300 Hz at 8000 samples a second with amplitude 4000. n runs on
                // across reads, so the phase continues.
                for (int i = 0; i < len; i++, n++) a[off + i] = (short) (4000 * Math.sin(2 * Math.PI * 300 * n / 8000));
                // Sample n is due n × 125000 ns after the start. For example, after 160 samples
                // the read returns no sooner than 20 ms in.
                long wait = start + n * 125_000 - System.nanoTime(); // 8000 samples a second
                // If interrupted, the read gives 0 samples.
                if (wait > 0) try { Thread.sleep(wait / 1_000_000); } catch (InterruptedException e) { return 0; }
                return len;
            }
        });
        if (keyFile != null) {
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new FileReader(keyFile))) {
                    for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) keys.add(line.trim());
                } catch (Exception e) {
                    System.out.println("keys: " + e);
                }
                // This is set even after a read error, so a failed key file does not keep the loop
                // running past its deadline.
                keysEnded = true;
            });
            reader.setDaemon(true);
            reader.start();
        } else {
            keysEnded = true;
        }

        host.configure(System.getProperty("softphone.server", "127.0.0.2"),
                Integer.getInteger("softphone.port", 5075),
                System.getProperty("softphone.extension", "201"),
                System.getProperty("softphone.pin", "1234")).launch();
        SoftPhoneActivity activity = host.activity.get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("softphone.seconds", 30);
        String shown = "";
        long second = 0;
        // The loop goes on while input may still come, or until the seconds have passed, whichever
        // is later.
        while (!(keysEnded && keys.isEmpty()) || System.currentTimeMillis() < end) {
            // One line a step, so that a screen the last one opened or closed is in front for the next.
            String key = keys.poll();
            Activity front = host.front();
            // "back" and KEY=VALUE lines go to the settings screen. Any other line names a view id
            // on the phone screen.
            if (key != null && (key.equals("back") || key.contains("="))) {
                System.out.println("[" + now() + "] " + key + (front instanceof PreferenceActivity
                        ? enter((PreferenceActivity) front, key) : ": no settings screen open"));
            } else if (key != null) {
                // getIdentifier gives 0 for a name with no such id.
                int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
                String not = id == 0 ? ": no such button" : front != activity ? ": the phone screen is not in front" : "";
                System.out.println("[" + now() + "] press " + key + not);
                if (not.isEmpty()) activity.findViewById(id).performClick();
            }
            host.pump(50);
            front = host.front();
            String screen = front instanceof PreferenceActivity ? settings((PreferenceActivity) front) : screen(activity);
            // The screen is printed only when it differs from the last one printed.
            if (!screen.equals(shown)) System.out.print("[" + now() + "] screen\n" + screen);
            shown = screen;
            // Once each wall-clock second, the speaker count and peak are printed and then reset.
            if (System.currentTimeMillis() / 1000 != second) {
                second = System.currentTimeMillis() / 1000;
                if (Speaker.samples > 0) System.out.println("[" + now() + "] speaker: " + Speaker.samples
                        + " samples, peak " + Speaker.peak);
                Speaker.samples = Speaker.peak = 0;
            }
        }
    }

    /**
     * The user's entry on the settings screen: "back", or KEY=VALUE through preference KEY as its
     * own dialog or check box writes it (text, or true/false). Returns what went wrong, or "".
     */
    private static String enter(PreferenceActivity settings, String line) {
        if (line.equals("back")) {
            settings.onBackPressed();
            return "";
        }
        // The line is split at the first '=', so a value may itself contain '='.
        String key = line.substring(0, line.indexOf('=')), value = line.substring(line.indexOf('=') + 1);
        Preference p = settings.findPreference(key);
        if (p instanceof EditTextPreference) {
            ((EditTextPreference) p).setText(value);
        } else if (p instanceof TwoStatePreference && value.matches("true|false")) {
            ((TwoStatePreference) p).setChecked(Boolean.parseBoolean(value));
        } else {
            return p == null ? ": no such setting" : ": not a text setting, nor a check box set to true or false";
        }
        return "";
    }

    /** The settings screen: each preference's key and its value. */
    private static String settings(PreferenceActivity a) {
        StringBuilder s = new StringBuilder("  settings:");
        PreferenceScreen all = a.getPreferenceScreen();
        // Values come from the stored preferences, so a key that was never stored prints as empty.
        Map<String, ?> values = all.getSharedPreferences().getAll();
        for (int i = 0; i < all.getPreferenceCount(); i++) {
            String key = all.getPreference(i).getKey();
            s.append("\n  ").append(key).append(": ").append(Objects.toString(values.get(key), ""));
        }
        return s.append("\n").toString();
    }

    /**
     * The status line, the display rows that show text, the labels of keys 25..40, the sounds
     * playing and the notifications posted (title and text, as the status bar shows them).
     */
    private String screen(SoftPhoneActivity a) {
        StringBuilder s = new StringBuilder("  status: " + text(a, "status"));
        // Only rows 0 to 7 that show text are printed.
        for (int i = 0; i < 8; i++) if (!text(a, "row" + i).isEmpty()) s.append("\n  row ").append(i).append(": |").append(text(a, "row" + i)).append('|');
        // Keys 25 to 40 are printed as two lines of eight.
        for (int i = 25; i <= 40; i++) s.append(i == 25 ? "\n  keys 25..32:" : i == 33 ? "\n  keys 33..40:" : "").append(" [").append(text(a, "key_" + i)).append(']');
        s.append("\n  sound:");
        for (ShadowMediaPlayer p : players) {
            if (p.getState() != ShadowMediaPlayer.State.STARTED) continue;
            // The data source's URI is read by reflection. A numeric last segment is a resource id
            // and is printed by its entry name; otherwise the whole URI is printed.
            Uri uri = Uri.parse(ReflectionHelpers.getField(p.getDataSource(), "dataSource"));
            String last = uri.getLastPathSegment();
            s.append(' ').append(last != null && last.matches("\\d+") ? a.getResources().getResourceEntryName(Integer.parseInt(last)) : uri);
        }
        for (Notification n : shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            s.append("\n  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return s.append("\n").toString();
    }

    private static String text(SoftPhoneActivity a, String name) {
        return ((TextView) a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()))).getText().toString();
    }

    private static String now() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
    }
}
