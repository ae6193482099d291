package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric: the settings a user enters, the device's ANDROID_ID, the
 * launch of SoftPhoneActivity, the services the app starts, and the main looper in real time.
 */
public class Host {

    public ActivityController<SoftPhoneActivity> activity;
    public ServiceController<SoftPhoneService> service;

    /** Writes the settings screen's values and gives the device an ANDROID_ID (hex). */
    public Host configure(String server, int port, String extension, String pin) {
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        app.getPrefs().unregisterOnSharedPreferenceChangeListener(app);
        app.getPrefs().edit().putString("ipaddrs1", server).putString("sigport", Integer.toString(port))
                .putString("regname", extension).putString("regpin", pin).commit();
        app.getPrefs().registerOnSharedPreferenceChangeListener(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3");
        return this;
    }

    /** Launches the activity as the launcher would, then runs the starts that it asks for. */
    public Host launch() {
        activity = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
        pump(200);
        return this;
    }

    /**
     * Runs the main looper for about ms of real time, creating the service on its first start and
     * handing it each further start, as the system would.
     */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            Intent start;
            while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (!start.getComponent().getClassName().equals(SoftPhoneService.class.getName())) continue;
                if (service == null) {
                    service = Robolectric.buildService(SoftPhoneService.class, start).create();
                }
                service.withIntent(start).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
