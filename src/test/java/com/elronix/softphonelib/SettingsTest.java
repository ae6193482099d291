package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.widget.TextView;

import java.net.SocketTimeoutException;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Preference writes on a registered phone: the settings screen's keys, a new server 1
 * restarts the engine while a dialing code does not, and the push token is stored without a
 * restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Host host = new Host();
    private PbxLink pbx;

    @After
    public void stop() {
        // The dialog is static, and it is null if the test failed before launch.
        if (SoftPhoneActivity.softphoneDialog != null) SoftPhoneActivity.softphoneDialog.cleanup();
    }

    @Test
    public void serverChangeRestartsEngineOtherWritesDoNot() throws Exception {
        pbx = new PbxLink(host);
        // Registered through server 2 first, so that setting server 1 is a change.
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        SharedPreferences prefs = app.getPrefs();
        // With the listener unregistered, this write does not reach the engine before launch.
        prefs.unregisterOnSharedPreferenceChangeListener(app);
        prefs.edit().putString("ipaddrs2", "127.0.0.2").commit();
        // Server 1 is left empty, so the phone dials server 2.
        host.configure("", pbx.port(), "201", "1234").launch();
        pbx.register();
        host.pump(100);
        TextView status = host.activity.get().findViewById(R.id.status);
        assertEquals("Registered", status.getText().toString());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : new String[] {"ipaddrs1", "ipaddrs2", "sigport", "regname", "regpin", "wifi",
                "vibrate", "ringTone", "micBoost", "lineAccessCode", "nationalCode",
                "internationalAccessCode", "countryCode"}) {
            // Each key the settings screen must offer; a missing one fails with its name.
            assertNotNull(key, settings.findPreference(key));
        }
        assertEquals("Registered", status.getText().toString());

        // The service that the app started stored the push token. A new token, stored when the
        // service is started again, restarts nothing: the PBX has no second link to accept.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("mds_registration_id", null));
        FirebaseInstanceId.getInstance().setToken("t");
        app.startService(new Intent(app, FirebaseInstIdService.class));
        host.pump(100);
        assertEquals("t", prefs.getString("mds_registration_id", null));
        assertEquals("Registered", status.getText().toString());
        // With the 20 ms accept timeout, a timeout here shows that no new link was dialled.
        assertThrows(SocketTimeoutException.class, pbx.server::accept);

        // A dialing code restarts nothing either. A restart would show status 0 at once.
        ((EditTextPreference) settings.findPreference("countryCode")).setText("31");
        // This is checked at once, with no pumping, because a restart would show at once.
        assertEquals("Registered", status.getText().toString());

        // A new server 1 drops the link and dials it.
        ((EditTextPreference) settings.findPreference("ipaddrs1")).setText("127.0.0.2");
        // Changing server 1 sets the status to Connecting at once, before any pumping.
        assertEquals("Connecting", status.getText().toString());
        pbx.accept(10000).expect(0x42, 5000);

        // A cleared port setting gives the default port.
        ((EditTextPreference) settings.findPreference("sigport")).setText("");
        // An empty port setting falls back to 5075.
        assertEquals(5075, app.getSigPort());
    }
}
