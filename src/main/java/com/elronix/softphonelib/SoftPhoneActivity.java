package com.elronix.softphonelib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.Arrays;

import dialog.SoftphoneDialog;

/**
 * Launcher screen: starts the phone service, shows the PBX display rows and function key labels,
 * and sends key presses to the dialog through the command buffer.
 */
public class SoftPhoneActivity extends Activity {

    private static final String TAG = SoftPhoneActivity.class.getSimpleName();
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * These statics outlive any one instance of this screen, so a recreated activity finds the
     * same dialog, buffer and display rows.
     */
    public static SoftphoneDialog softphoneDialog = null;
    public static boolean bForeground = false;
    public static boolean bLoudspeaker = false;
    public static boolean bSamsungS4 = Build.MODEL.startsWith("GT-I95");
    /** Display rows; row 0 is also the text of the call notification. */
    public static String[] lines = {"", "", "", "", "", "", "", ""};
    public static CommandBuffer commandBuffer = null;

    private final Handler handler = new Handler();

    /**
     * The service makes the dialog after this activity's onCreate, so this checks every 100 ms
     * until it exists and then attaches; the dialog's connect thread waits for the attach.
     */
    private final Runnable attach = new Runnable() {
        public void run() {
            if (softphoneDialog != null) {
                softphoneDialog.setDialogActivity(SoftPhoneActivity.this);
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    public static void setLoudspeaker(boolean on) {
        bLoudspeaker = on;
        if (softphoneDialog != null) softphoneDialog.checkSpeaker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        SoftPhoneApplication.setActivity(this);
        try {
            SoftPhoneApplication.getAppContext().setAppVersion(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No package info");
        }
        setContentView(R.layout.softphone);
        // Made once; a recreated activity reuses it, so commands already queued are not lost.
        if (commandBuffer == null) commandBuffer = new CommandBuffer();
        SoftPhoneApplication.getAppContext().startPhoneService();
        handler.post(attach);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (softphoneDialog != null) softphoneDialog.handleStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bForeground = true;
        if (softphoneDialog != null) softphoneDialog.handleResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bForeground = false;
        if (softphoneDialog != null) softphoneDialog.handlePause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (softphoneDialog != null) softphoneDialog.handleStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (softphoneDialog != null) softphoneDialog.handleRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the attach polling, so a destroyed activity is never handed to a dialog made later.
        handler.removeCallbacks(attach);
        if (softphoneDialog != null) softphoneDialog.handleDestroy();
    }

    /** Brings this screen to the front, e.g. when the handset goes off hook. */
    public void goToFront() {
        Intent i = new Intent(this, SoftPhoneActivity.class);
        // REORDER_TO_FRONT moves the running instance forward instead of stacking a second one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /** The dialog routes the volume keys to the stream in use. */
    public void setVolControlStream(int stream) {
        setVolumeControlStream(stream);
    }

    /** 0: settings changed that need an engine restart; 1: nothing to restart. */
    public void getSettings(int what) {
        if (what == 0 && softphoneDialog != null) softphoneDialog.reconnect();
    }

    /**
     * Message from the dialog, called on its threads: {3, state} is the connection state, 0x12
     * writes display row msg[2] from byte 4 on, 0x83 labels function key msg[2] from byte 3 on.
     */
    public void receiveApiMsg(byte[] msg, int len) {
        // Copied to len bytes before the post, so the UI thread sees this message even if msg is
        // refilled afterwards.
        final byte[] m = Arrays.copyOf(msg, len);
        // Stored here on the caller's thread, so row 0 is current before the UI runs; rows outside
        // 0..7 are dropped, and a row message needs len of at least 4.
        if (m[0] == 0x12 && m[2] >= 0 && m[2] < lines.length) {
            lines[m[2]] = new String(m, 4, len - 4, ASCII);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                show(m);
            }
        });
    }

    private void show(byte[] m) {
        if (m[0] == 3) {
            ((TextView) findViewById(R.id.status)).setText(statusText(m[1] & 0xff));
        } else if (m[0] == 0x12 && m[2] >= 0 && m[2] < lines.length) {
            // Child i of rows shows row i, so the layout needs at least eight children.
            ViewGroup rows = (ViewGroup) findViewById(R.id.rows);
            ((TextView) rows.getChildAt(m[2])).setText(new String(m, 4, m.length - 4, ASCII));
        } else if (m[0] == (byte) 0x83) {
            // Label 18..33 is function value 1..16; odd values are keys 25..32, even ones 33..40.
            int v = m[2] - 17;
            if (v < 1 || v > 16) return;
            // Label 18: v 1, key 25; label 19: v 2, key 33; label 33: v 16, key 40.
            int code = (v % 2 == 1) ? 25 + (v - 1) / 2 : 33 + (v - 2) / 2;
            // Same tag format as onButton, so the labelled view is the button that sends {99,
            // code}.
            TextView key = (TextView) getWindow().getDecorView().findViewWithTag("99," + code);
            key.setText(new String(m, 3, m.length - 3, ASCII));
        }
    }

    static String statusText(int state) {
        switch (state) {
            case 0: return "Connecting";
            case 1: return "Connected";
            case 2: return "No network";
            case 3: return "Server not reached";
            case 4: return "Registration failed";
            case 7: return "Registered";
            case 8: return "Registration refused";
            case 9: return "No Wi-Fi";
            // 10 and above count down: 25 reads "Retry in 15 s".
            default: return state >= 10 ? "Retry in " + (state - 10) + " s" : "State " + state;
        }
    }

    /** Every command button carries its command bytes in its tag, e.g. "99,5". */
    public void onButton(View v) {
        // Every view using this handler needs a tag; each comma-separated decimal is cut to a
        // byte, so 200 is sent as -56.
        String[] parts = ((String) v.getTag()).split(",");
        byte[] cmd = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) cmd[i] = (byte) Integer.parseInt(parts[i]);
        commandBuffer.writeCommand(cmd);
    }

    public void onSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onExit(View v) {
        // Queued before the service is stopped, so the command is already waiting when the stop is
        // asked for.
        commandBuffer.writeCommand(new byte[]{97, 0});
        SoftPhoneApplication.getAppContext().stopPhoneService();
        finish();
    }
}
