package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric: the settings a user enters, the device's ANDROID_ID, the
 * launch of SoftPhoneActivity, the services and other screens the app starts, and the main looper
 * in real time.
 */
public class Host {

    public ActivityController<SoftPhoneActivity> activity;
    public ServiceController<SoftPhoneService> service;
    /** A screen that the app started over the phone screen (e.g. the settings), or null. */
    public ActivityController<? extends Activity> other;
    /** The app's other running services (e.g. the push-token service), by class name. */
    private final Map<String, ServiceController<? extends Service>> others = new HashMap<>();

    /** Writes the settings screen's values and gives the device an ANDROID_ID (hex). */
    public Host configure(String server, int port, String extension, String pin) {
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        // Off while writing, so the four values raise no change events; on again afterwards.
        app.getPrefs().unregisterOnSharedPreferenceChangeListener(app);
        app.getPrefs().edit().putString("ipaddrs1", server).putString("sigport", Integer.toString(port))
                .putString("regname", extension).putString("regpin", pin).commit();
        app.getPrefs().registerOnSharedPreferenceChangeListener(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3");
        return this;
    }

    /** Launches the activity as the launcher would, then runs the starts that it asks for. */
    public Host launch() {
        // setup runs create, start, post-create and resume and makes the screen visible.
        activity = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
        // Gives the service start and the attach poll time to run.
        pump(200);
        return this;
    }

    /** The screen in front: the phone screen, or the one the app started over it. */
    public Activity front() {
        return other != null ? other.get() : activity.get();
    }

    /**
     * Runs the main looper for about ms of real time, creating each service on its first start,
     * handing it each further start and destroying the phone service that the app stops, and
     * launching the screens the app starts, as the system would.
     */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            Intent start;
            // Drained in each pass, so starts queued by the app's own threads are picked up within
            // about 10 ms.
            while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (!start.getComponent().getClassName().equals(SoftPhoneService.class.getName())) {
                    startOther(start);
                    continue;
                }
                if (service == null) {
                    // Made once; later starts reach the running instance through onStartCommand.
                    service = Robolectric.buildService(SoftPhoneService.class, start).create();
                }
                service.withIntent(start).startCommand(0, 1);
            }
            Intent stop;
            while ((stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                if (service != null && stop.getComponent().getClassName().equals(SoftPhoneService.class.getName())) {
                    // Cleared so the next start creates a fresh service.
                    service.destroy();
                    service = null;
                }
            }
            while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) open(start);
            // When the screen on top finishes it is torn down and the phone screen comes back by
            // restart and resume, as after Back.
            if (other != null && other.get().isFinishing()) {
                other.pause().stop().destroy();
                other = null;
                activity.restart().resume();
            }
            // Looper time and real time advance together in 10 ms steps, so posted delays and the
            // app's own threads both progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the pumping early.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Hands another of the app's services its start: created on its first start, and destroyed once
     * it has stopped itself, so that a later start creates it again.
     */
    private void startOther(Intent start) {
        String name = start.getComponent().getClassName();
        ServiceController<? extends Service> running = others.get(name);
        if (running == null) {
            running = Robolectric.buildService(appClass(name, Service.class), start).create();
            others.put(name, running);
        }
        running.withIntent(start).startCommand(0, 1);
        if (shadowOf(running.get()).isStoppedBySelf()) {
            running.destroy();
            others.remove(name);
        }
    }

    /**
     * Launches a screen of the app's over the phone screen, which pauses and stops until that one
     * finishes. A start of the phone screen itself (goToFront), or one that names no class,
     * launches nothing.
     */
    private void open(Intent start) {
        if (start.getComponent() == null) return;
        String name = start.getComponent().getClassName();
        if (name.equals(SoftPhoneActivity.class.getName())) return;
        // In system order: pause the phone screen, set up the new one, then stop the phone screen.
        activity.pause();
        other = Robolectric.buildActivity(appClass(name, Activity.class), start).setup();
        activity.stop();
    }

    /** The app's class of that name, as a subclass of type. */
    private static <T> Class<? extends T> appClass(String name, Class<T> type) {
        try {
            // asSubclass throws ClassCastException if the class does not extend type.
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
