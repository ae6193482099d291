package com.elronix.softphonelib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;

/**
 * For test classes with several methods: each method gets the app launched and registered with a
 * PBX socket, and after it the dialog is stopped and its link threads are waited out, so that the
 * next method's dialog starts alone (the dialog's state and threads are static). Waits for the
 * dialog's one-second steps run the main looper's clock ahead of real time.
 */
public abstract class RegisteredPhone {

    protected final Host host = new Host();
    protected PbxLink pbx;

    @Before
    public void register() throws Exception {
        pbx = new PbxLink(host);
        host.configure("127.0.0.2", pbx.port(), "201", "1234").launch();
        accept();
        // Registration: the phone sends 0x42, the PBX answers 0x63 3 0, and the phone reports with
        // type 64.
        pbx.expect(0x42, 5000);
        pbx.send(0x63, 3, 0);
        pbx.expect(64, 5000);
    }

    @After
    public void stop() throws Exception {
        // The dialog is static. After cleanup its link threads are waited out for up to 5 s, with
        // the looper run forward so that their one-second waits end.
        SoftPhoneActivity.softphoneDialog.cleanup();
        long end = System.currentTimeMillis() + 5000;
        while (linkThreadsRunning() && System.currentTimeMillis() < end) fastForward();
        // Clearing the static field and closing the server make the next method start a new dialog
        // on a new port.
        SoftPhoneActivity.softphoneDialog = null;
        pbx.server.close();
    }

    /** Accepts the phone's next link. */
    protected void accept() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                pbx.link = pbx.server.accept();
                pbx.link.setSoTimeout(20);
                return;
            } catch (SocketTimeoutException e) {
                // The deadline is checked only after an accept has timed out, so at least one
                // accept is always tried.
                assertTrue("the phone did not connect", System.currentTimeMillis() < end);
                fastForward();
            }
        }
    }

    /** Waits until the phone has sent something. */
    protected void awaitBytes() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (pbx.link.getInputStream().available() == 0) {
            assertTrue("the phone sent nothing", System.currentTimeMillis() < end);
            fastForward();
        }
    }

    /** 100 ms of the main looper's clock. */
    private static void fastForward() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The real sleep lets the link threads run between looper steps.
        Thread.sleep(10);
    }

    static boolean linkThreadsRunning() {
        // A thread counts as a link thread while any frame on its stack belongs to ConnectThread
        // or RecvThread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                String c = frame.getClassName();
                if (c.equals("dialog.SoftphoneDialog$ConnectThread") || c.equals("dialog.SoftphoneDialog$RecvThread")) {
                    return true;
                }
            }
        }
        return false;
    }
}
