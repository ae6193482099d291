package com.elronix.softphonelib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Started by the application: stores the push registration token under mds_registration_id, the
 * key that the preference listener ignores, and stops itself.
 */
public class FirebaseInstIdService extends Service {

    private static final String TAG = FirebaseInstIdService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + token);
        // A null token leaves any stored registration id as it was.
        if (token != null) {
            // commit writes before returning, so the value is stored before stopSelf.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("mds_registration_id", token).commit();
        }
        stopSelf();
        // Not recreated after being killed; only a new start runs it again.
        return Service.START_NOT_STICKY;
    }
}
