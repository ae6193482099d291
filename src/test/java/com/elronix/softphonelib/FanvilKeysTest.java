package com.elronix.softphonelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the desk phone (distributor 10) the key device's handset codes become hook messages. */
@RunWith(RobolectricTestRunner.class)
public class FanvilKeysTest {

    private final Host host = new Host();

    @After
    public void stop() {
        // softphoneDialog is static and would otherwise carry into the next test.
        if (SoftPhoneActivity.softphoneDialog != null) SoftPhoneActivity.softphoneDialog.cleanup();
    }

    @Test
    public void handsetLiftAndPutDownReachThePbx() throws Exception {
        // The key device reads FANVIL_KEYS (set by the pom): a FIFO, so the codes come after registration.
        File keys = new File(System.getenv("FANVIL_KEYS"));
        // mkfifo fails on an existing path, so a previous run's file is removed first.
        keys.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", keys.getPath()).start().waitFor());
        SoftPhoneApplication app = (SoftPhoneApplication) RuntimeEnvironment.getApplication();
        app.getPrefs().unregisterOnSharedPreferenceChangeListener(app);
        app.getApplicationInfo().nonLocalizedLabel = app.getString(R.string.fanvil_app_name);
        app.onCreate();

        PbxLink pbx = new PbxLink(host);
        host.configure("127.0.0.2", pbx.port(), "201", "1234").launch();
        pbx.register();
        // Read-write: opening does not wait for the key thread; closing gives it the end of input.
        try (RandomAccessFile device = new RandomAccessFile(keys, "rw")) {
            // Each code ends with a newline; 101 must reach the PBX as {0x30, 1} and 65637 as
            // {0x30, 0}, each within 5 s.
            device.write("101\n".getBytes());
            assertArrayEquals(new byte[] {0x30, 1}, pbx.expect(0x30, 5000));
            device.write("65637\n".getBytes());
            assertArrayEquals(new byte[] {0x30, 0}, pbx.expect(0x30, 5000));
        }
    }
}
