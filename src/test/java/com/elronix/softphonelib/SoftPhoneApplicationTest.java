/*
 * Checks what the application sets up when Robolectric starts it from the manifest: its
 * distributor, dialing codes, policy URL, the service it starts and the broadcasts it listens for.
 * A second test gives the app another label and runs onCreate again. The distributor then changes,
 * and so do the distributor strings it reads. A dialing code already stored in the preferences
 * keeps its stored value.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's start, from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SoftPhoneApplicationTest {

    @Test
    public void startPicksDistributorSeedsCodesAndListens() {
        SoftPhoneApplication app = (SoftPhoneApplication) RuntimeEnvironment.getApplication();
        assertEquals(SoftPhoneApplication.DIST_MDS, app.getDistributor());
        assertEquals("44", app.getCountryCode());
        assertEquals("9", app.getLineAccessCode());
        assertEquals("0", app.getNationalCode());
        assertEquals("00", app.getInternationalCode());
        assertEquals(app.getString(R.string.mds_policy_url), SoftPhoneApplication.policy_uri);
        assertEquals(FirebaseInstIdService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        for (String action : new String[] {"android.intent.action.PHONE_STATE",
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void otherLabelTakesItsOwnStringsAndFallsBackToMds() {
        SoftPhoneApplication app = (SoftPhoneApplication) RuntimeEnvironment.getApplication();
        // Unregistered so that the app's own preference listener does not react to the clear and
        // write below.
        app.getPrefs().unregisterOnSharedPreferenceChangeListener(app);
        app.getPrefs().edit().clear().putString("nationalCode", "1").commit();
        // The app label is what onCreate picks the distributor from here, as the next assert
        // shows.
        app.getApplicationInfo().nonLocalizedLabel = app.getString(R.string.kpn_app_name);
        app.onCreate();
        assertEquals(SoftPhoneApplication.DIST_KPN, app.getDistributor());
        // After the clear, the country code is not stored, so getCountryCode returns this
        // distributor's own value, "31".
        assertEquals("31", app.getDistributorString("country_code"));
        assertEquals("31", app.getCountryCode());
        // The same value as the MDS line access code asserted in the first test.
        assertEquals("9", app.getDistributorString("line_access_code"));
        // The stored "1" wins over any distributor default.
        assertEquals("1", app.getNationalCode());
    }
}
