/*
 * Holds the process-wide state of the softphone: it picks a distributor from the app label, reads
 * and writes the user's settings, and tracks GSM call state and Bluetooth headset audio. onCreate
 * has to finish first, because it sets the static instance, the resources, the distributor and the
 * stored default settings that the other methods read. Settings changes go to the registered
 * SoftPhoneActivity, which reloads either audio settings or everything. One broadcast receiver
 * updates the static call-state and Bluetooth flags. SoftphoneDialog's shared AudioManager and
 * flags drive the SCO start and stop calls.
 */
package com.elronix.softphonelib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import dialog.SoftphoneDialog;

/**
 * Main Softphone Application Class. Carries out processing independent of any particular Activity
 * such as checking phone broadcasts, maintaining application preferences etc.
 * Distributor specific strings are looked up in resources by prefix (e.g. kpn_app_name),
 * falling back to the mds_ prefixed defaults.
 */
public class SoftPhoneApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected static final String TAG = SoftPhoneApplication.class.getSimpleName();
    private static final String PHONE_STATE_INTENT = "android.intent.action.PHONE_STATE";

    private static final int IDLE = 0;
    public static final int OFF_HOOK = 1;
    private static final int RINGING = 2;
    /**
     * Last GSM state seen in a phone-state broadcast, one of IDLE, OFF_HOOK or RINGING. It starts
     * as IDLE and is static, so every caller reads the same value.
     */
    public static int callState = IDLE;
    /**
     * The one notification id that showNotification and hideNotification use, so each new
     * notification replaces the last one.
     */
    private static final int NOTIFICATION_ID = 0;
    public static final int NOTIFICATION_REG_ID = 1;
    public static final int NOTIFICATION_MC_ID = 2;
    public static final int NOTIFICATION_VM_ID = 3;
    /**
     * Set true when a Bluetooth ACL link comes up or when the first SCO probe connects, and false
     * when the ACL link drops.
     */
    public static boolean bBlueScoConnected = false;
    public static SoftphoneDialog softphoneDialog = null;

    /**
     * SCO probe state, starting at 1. The receiver's SCO and ACL branches move it to 2 or 0 and
     * never back to 1.
     */
    private static int iBlueScoTesting = 1;
    private static boolean patch_debug = false;

    public static boolean bRtpLog = true;
    public static boolean bRtpLog2 = false;
    public static boolean bRtpLog3 = false;
    /**
     * Distributor ids that setDistributor chooses from the app label. getDistributorString maps
     * each one to a resource-name prefix.
     */
    public static final int DIST_MDS = 0;
    public static final int DIST_KPN = 1;
    public static final int DIST_EIRCOM = 2;
    public static final int DIST_FITRE = 3;
    public static final int DIST_TIPTEL_FR = 4;
    public static final int DIST_MDS_DE = 5;
    public static final int DIST_MDS_BE = 6;
    public static final int DIST_SPN = 7;
    public static final int DIST_MAGNET = 8;
    public static final int DIST_ROADWARRIOR = 9;
    public static final int DIST_FANVIL = 10;
    public static final int DIST_SOFTPHONE_MDS = 11;
    public static final int DIST_POCKET_ITEL = 12;
    public static final int DIST_AKUVOX = 13;
    public static final int DIST_VELOCITY_ONE = 14;
    public static final int DIST_MEDTEL = 15;
    public static final int DIST_OCTO = 16;

    /**
     * The running instance, set at the start of onCreate. getAppContext returns null until then.
     */
    private static SoftPhoneApplication appContext = null;

    private SharedPreferences prefs;
    private Resources res;
    private BroadcastReceiver receiver;
    /**
     * Set by every handled settings change. It stays true until a caller clears it through
     * setPrefsChanged.
     */
    private boolean prefsChanged = false;
    private String appVersion = null;
    private int distributor = DIST_MDS;
    /**
     * Static so that setActivity can register it without an instance. onSharedPreferenceChanged
     * and the ACL-disconnect branch both reach the activity through it.
     */
    private static SoftPhoneActivity softphoneAppActivity = null;

    /**
     * Distributor's "policy_url" string, filled in onCreate. It is empty when neither the
     * distributor nor the mds_ resource exists.
     */
    public static String policy_uri;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "OnCreate");
        // The order here matters: res has to exist before setDistributor, and the distributor has
        // to be known before setDefaultPreferences looks up distributor strings.
        appContext = this;
        res = getResources();
        setDistributor(getApplicationInfo().loadLabel(getPackageManager()).toString());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before the listener is registered, so the defaults written here don't reach
        // onSharedPreferenceChanged or the activity.
        setDefaultPreferences();
        // The settings screen's defaults too: written when the screen first opens, they would
        // reach the listener and restart the engine.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Listen for phone state and bluetooth audio changes.
        IntentFilter filter = new IntentFilter();
        receiver = new MyBroadcastReceiver();

        filter.addAction(PHONE_STATE_INTENT);

        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        registerReceiver(receiver, filter);

        // Start the Firebase instance ID service in background.
        Intent firebase = new Intent(getAppContext(), FirebaseInstIdService.class);
        startService(firebase);

        policy_uri = getDistributorString("policy_url");
        Log.d(TAG, "exit OnCreate");


    }

    protected void HandlePhoneStateBroadcast(Context context, Intent intent) {
        // Null when the extra is missing. Each equals call below is made on the constant, so a
        // null or unknown state leaves callState as it was.
        String extras = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        Log.d(TAG, "GSM call state " + extras);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extras))
            callState = RINGING;
        else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extras))
            callState = IDLE;
        else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extras))
            callState = OFF_HOOK;
    }

    public boolean IsWifiUp() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null, for example on a device without Wi-Fi. That case counts
        // as down.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null && mWifi.isConnected())
            return true;
        else
            return false;
    }

    public static int getCallState() {
        return callState;
    }

    /**
     * A value of "default" means the code was never stored. Example: on first launch as KPN,
     * lineAccessCode reads "default", so kpn_line_access_code is written, or mds_line_access_code,
     * or "" if neither exists. Once written, even "" is no longer "default", so the step is not
     * repeated on later launches.
     */
    private void setDefaultPreferences() {
        if (getLineAccessCode().compareTo("default") == 0)
            setLineAccessCode(getDistributorString("line_access_code"));
        if (getNationalCode().compareTo("default") == 0)
            setNationalCode(getDistributorString("national_access_code"));
        if (getInternationalCode().compareTo("default") == 0)
            setInternationalCode(getDistributorString("international_access_code"));
        if (getCountryCode().compareTo("default") == 0)
            setCountryCode(getDistributorString("country_code"));
    }

    /**
     * Compares the label exactly, case included, against each distributor's app_name resource. The
     * first match wins, and a label that matches none gives DIST_MDS.
     */
    private void setDistributor(String app) {
        if (app.compareTo(res.getString(R.string.kpn_app_name)) == 0)
            distributor = DIST_KPN;
        else if (app.compareTo(res.getString(R.string.eircom_app_name)) == 0)
            distributor = DIST_EIRCOM;
        else if (app.compareTo(res.getString(R.string.spn_app_name)) == 0)
            distributor = DIST_SPN;
        else if (app.compareTo(res.getString(R.string.tiptel_fr_app_name)) == 0)
            distributor = DIST_TIPTEL_FR;
        else if (app.compareTo(res.getString(R.string.fitre_app_name)) == 0)
            distributor = DIST_FITRE;
        else if (app.compareTo(res.getString(R.string.mds_de_app_name)) == 0)
            distributor = DIST_MDS_DE;
        else if (app.compareTo(res.getString(R.string.magnet_app_name)) == 0)
            distributor = DIST_MAGNET;
        else if (app.compareTo(res.getString(R.string.octopus_app_name)) == 0)
            distributor = DIST_OCTO;
        else if (app.compareTo(res.getString(R.string.fanvil_app_name)) == 0)
            distributor = DIST_FANVIL;
        else if (app.compareTo(res.getString(R.string.singleuser_app_name)) == 0)
            distributor = DIST_ROADWARRIOR;
        else if (app.compareTo(res.getString(R.string.mds_be_app_name)) == 0)
            distributor = DIST_MDS_BE;
        else if (app.compareTo(res.getString(R.string.softphone_mds_app_name)) == 0)
            distributor = DIST_SOFTPHONE_MDS;
        else if (app.compareTo(res.getString(R.string.pocket_itel_app_name)) == 0)
            distributor = DIST_POCKET_ITEL;
        else if (app.compareTo(res.getString(R.string.akuvox_app_name)) == 0)
            distributor = DIST_AKUVOX;
        else if (app.compareTo(res.getString(R.string.velocity_one_app_name)) == 0)
            distributor = DIST_VELOCITY_ONE;
        else if (app.compareTo(res.getString(R.string.medtel_app_name)) == 0)
            distributor = DIST_MEDTEL;
        else
            distributor = DIST_MDS;
    }

    public int getDistributor() {
        return distributor;
    }

    /**
     * Looks up "<prefix>_<name>" as a string resource, then falls back to "mds_<name>". Example:
     * with DIST_KPN and "app_name", it tries kpn_app_name first and then mds_app_name. It returns
     * "" when neither exists. DIST_MDS, DIST_ROADWARRIOR and DIST_SOFTPHONE_MDS skip the prefixed
     * lookup and go straight to the mds_ name.
     */
    public String getDistributorString(String variable_str) {
        int res_id = 0;
        String ret = "";

        switch (distributor) {

            case DIST_MDS:
                break;

            case DIST_KPN:
                res_id = res.getIdentifier("kpn_" + variable_str, "string", getPackageName());
                break;

            case DIST_EIRCOM:
                res_id = res.getIdentifier("eircom_" + variable_str, "string", getPackageName());
                break;

            case DIST_FITRE:
                res_id = res.getIdentifier("fitre_" + variable_str, "string", getPackageName());
                break;

            case DIST_TIPTEL_FR:
                res_id = res.getIdentifier("tiptel_fr_" + variable_str, "string", getPackageName());
                break;

            case DIST_MDS_DE:
                res_id = res.getIdentifier("mds_de_" + variable_str, "string", getPackageName());
                break;

            case DIST_MDS_BE:
                res_id = res.getIdentifier("mds_be_" + variable_str, "string", getPackageName());
                break;

            case DIST_SPN:
                res_id = res.getIdentifier("spn_" + variable_str, "string", getPackageName());
                break;

            case DIST_MAGNET:
                res_id = res.getIdentifier("magnet_" + variable_str, "string", getPackageName());
                break;

            // The prefix is "octopus_", matching octopus_app_name in setDistributor.
            case DIST_OCTO:
                res_id = res.getIdentifier("octopus_" + variable_str, "string", getPackageName());
                break;

            case DIST_FANVIL:
                res_id = res.getIdentifier("fanvil_" + variable_str, "string", getPackageName());
                break;

            case DIST_ROADWARRIOR:
                break;

            case DIST_SOFTPHONE_MDS:
                break;

            case DIST_POCKET_ITEL:
                res_id = res.getIdentifier("pocket_itel_" + variable_str, "string", getPackageName());
                break;

            case DIST_AKUVOX:
                res_id = res.getIdentifier("akuvox_" + variable_str, "string", getPackageName());
                break;

            case DIST_VELOCITY_ONE:
                res_id = res.getIdentifier("velocity_one_" + variable_str, "string", getPackageName());
                break;

            case DIST_MEDTEL:
                res_id = res.getIdentifier("medtel_" + variable_str, "string", getPackageName());
                break;

            default:
                break;
        }
        // getIdentifier returns 0 when no resource of that name exists. That happens here both for
        // a missing prefixed string and for the distributors with no prefix.
        if (res_id == 0)    // Use defaults
            res_id = res.getIdentifier("mds_" + variable_str, "string", getPackageName());

        if (res_id != 0)
            ret = res.getString(res_id);

        return ret;
    }

    @Override
    // called automatically when a dialog preference i.e. in a list, you press OK.s
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The setters in this class also end up here once the listener is registered. For example,
        // setRingTone writes "ringTone" and so causes a full reload with getSettings(0).
        // softphoneAppActivity must already be registered through setActivity before any handled
        // key changes.
        if ((key.compareTo("App Restrictions") != 0) &&  // ignore if on android enterprise
                (key.compareTo("mds_registration_id") != 0))  // ignore if firebase registration preferene
        {
            // The mic boost key and the four dialing-code keys only need getSettings(1). Every
            // other key reloads all settings and restarts the engine.
            if (key.compareTo("micBoost") == 0) { // changed mic boost from preferences
                softphoneAppActivity.getSettings(1); // Just update audio settings
            } else if (key.compareTo("lineAccessCode") == 0) {
                softphoneAppActivity.getSettings(1);
            } else if (key.compareTo("nationalCode") == 0) {
                softphoneAppActivity.getSettings(1);
            } else if (key.compareTo("internationalAccessCode") == 0) {
                softphoneAppActivity.getSettings(1);
            } else if (key.compareTo("countryCode") == 0) {
                softphoneAppActivity.getSettings(1);
            } else
                softphoneAppActivity.getSettings(0); // update all and restart engine
            prefsChanged = true;
        }
    }

    public SharedPreferences getPrefs()
    {
        return prefs;
    }
    public static SoftPhoneApplication getAppContext() {
        return appContext;
    }

    public String getIpAddr1() {
        return patch_debug ? "192.168.1.77" : prefs.getString("ipaddrs1", "");
    }

    public String getIpAddr2() {
        return prefs.getString("ipaddrs2", "");
    }

    public String getRegName() {
        return patch_debug ? "IP107-3008" : prefs.getString("regname", "");
    }

    public String getRegPin() {
        return patch_debug ? "REG_PIN_PLACEHOLDER" : prefs.getString("regpin", "");
    }

    public String getMicBoost() {
        // Stored as a string, with "1" when the setting is unset.
        return prefs.getString("micBoost", "1");
    }

    public boolean getVibrate() {
        return prefs.getBoolean("vibrate", true);
    }

    public boolean arePrefsChanged() {
        return prefsChanged;
    }

    public void setPrefsChanged(boolean b) {
        prefsChanged = b;
    }

    public SoftphoneDialog getDialog() {
        return softphoneDialog;
    }

    public static void setActivity(SoftPhoneActivity activity) {
        softphoneAppActivity = activity;
    }

    public void setDialog(SoftphoneDialog dialog) {
        softphoneDialog = dialog;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public String getInternationalCode() {
        return prefs.getString("internationalAccessCode", "default");
    }

    /**
     * commit writes synchronously. The same holds for the other setters, whose values can
     * therefore be read back at once.
     */
    public void setInternationalCode(String code) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("internationalAccessCode", code);
        editor.commit();
    }

    public String getNationalCode() {
        return prefs.getString("nationalCode", "default");
    }

    public void setNationalCode(String code) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("nationalCode", code);
        editor.commit();
    }

    public String getCountryCode() {
        return prefs.getString("countryCode", "default");
    }

    public void setCountryCode(String code) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("countryCode", code);
        editor.commit();
    }

    public String getLineAccessCode() {
        return prefs.getString("lineAccessCode", "default");
    }

    public int getSigPort() {
        // A cleared or non-numeric port setting gives the default port, 5075.
        try {
            return Integer.parseInt(prefs.getString("sigport", "5075"));
        } catch (NumberFormatException e) {
            return 5075;
        }
    }

    public void setLineAccessCode(String code) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("lineAccessCode", code);
        editor.commit();
    }

    public boolean getWifiOnly() {
        return prefs.getBoolean("wifi", false);
    }

    public boolean getEchoCancellation() {
        return prefs.getBoolean("echo", true);
    }

    public boolean getBootAutoStart() {
        return prefs.getBoolean("bootAutoStart", false);
    }

    public void setRingTone(String uri) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("ringTone", uri);
        editor.commit();
    }

    public String getRingTone() {
        // An empty string means no ringtone URI has been stored.
        return prefs.getString("ringTone", "");
    }


    public void showNotification(int iconId, String body) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The title is the distributor's app_name, falling back to mds_app_name.
        CharSequence contentTitle = getAppContext().getDistributorString("app_name");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle(contentTitle);
        mBuilder.setSmallIcon(iconId);
        mBuilder.setContentText(body);
        Intent notificationIntent = new Intent(this, SoftPhoneActivity.class);
        // Tapping the notification opens SoftPhoneActivity. Request code 0 and flags 0 mean every
        // call builds the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void hideNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancel(NOTIFICATION_ID);
    }


    /**
     * The service is named by its class-name string, so renaming or moving SoftPhoneService means
     * changing this string and the one in stopPhoneService.
     */
    public void startPhoneService() {
        // Start the service using startService
        Intent i = new Intent();

        i.setClassName(this.getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
        startService(i);
    }

    public void stopPhoneService() {
        Intent i = new Intent();
        i.setClassName(this.getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
        stopService(i);
    }


    /**
     * Sends each registered action to its handler. It changes callState, bBlueScoConnected,
     * iBlueScoTesting and SoftphoneDialog's Bluetooth flags, and drives SCO through
     * SoftphoneDialog.mAudioManager whenever that is set.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int state;
            String action;

            action = intent.getAction();
            if (action.compareTo(PHONE_STATE_INTENT) == 0) {
                HandlePhoneStateBroadcast(context, intent);
            } else if (action.compareTo(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) == 0) {
                // A missing extra gives -1, which falls to the default branch and is logged as
                // unhandled.
                state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Log.d(TAG, "Audio SCO State = " + state);
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Log.d(TAG, "SCO_AUDIO_STATE_CONNECTED");
                        // iBlueScoTesting is a small state value: 1 at start, 2 once a CONNECTING
                        // state has been seen, 0 once the first connection result has been
                        // handled. The first CONNECTED after start tears SCO down again and only
                        // records that a headset can connect.
                        if (iBlueScoTesting != 0) {
                            // The probe ends even when mAudioManager is null. In that case SCO is
                            // left as it is and the headset is not marked connected.
                            iBlueScoTesting = 0;
                            if (SoftphoneDialog.mAudioManager != null) {
                                SoftphoneDialog.mAudioManager.stopBluetoothSco();
                                SoftphoneDialog.mAudioManager.setBluetoothScoOn(false);
                                bBlueScoConnected = true;
                            }
                        }
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        Log.d(TAG, "SCO_AUDIO_STATE_CONNECTING");
                        // Only a probe still in its start state moves to 2. After the probe ends,
                        // CONNECTING does nothing.
                        if (iBlueScoTesting == 1)
                            iBlueScoTesting = 2;
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.d(TAG, "SCO_AUDIO_STATE_DISCONNECTED");
                        // CONNECTING was seen but no CONNECTED followed, so the probe ends without
                        // marking a headset connected.
                        if (iBlueScoTesting == 2) {
                            iBlueScoTesting = 0;
                            if (SoftphoneDialog.mAudioManager != null) {
                                SoftphoneDialog.mAudioManager.stopBluetoothSco();
                                SoftphoneDialog.mAudioManager.setBluetoothScoOn(false);
                            }
                        }
                        // make sure we keep bluetooth on
                        if (SoftphoneDialog.bBluetoothActive && (SoftphoneDialog.mAudioManager != null)) {
                            SoftphoneDialog.mAudioManager.stopBluetoothSco();
                            SoftphoneDialog.mAudioManager.setBluetoothScoOn(false);
                            SoftphoneDialog.mAudioManager.setBluetoothScoOn(true);
                            SoftphoneDialog.mAudioManager.startBluetoothSco();
                        }
                        break;
                    default:
                        Log.e(TAG, "Unhandled Audio SCO State = " + state);
                        break;
                }
            } else if (action.compareTo(BluetoothDevice.ACTION_ACL_CONNECTED) == 0) {
                Log.d(TAG, "ACL_CONNECTED");
                bBlueScoConnected = true;
                // An ACL link also ends a probe still in progress, in the same way as the first
                // SCO connection does.
                if (iBlueScoTesting != 0) {
                    iBlueScoTesting = 0;
                    if (SoftphoneDialog.mAudioManager != null) {
                        SoftphoneDialog.mAudioManager.stopBluetoothSco();
                        SoftphoneDialog.mAudioManager.setBluetoothScoOn(false);
                    }
                }
                if (SoftphoneDialog.mAudioManager != null) {
                    // if powered up on bluetooth
                    if (SoftphoneDialog.bBluetoothPending && !SoftphoneDialog.bBluetoothActive) {
                        SoftphoneDialog.mAudioManager.setBluetoothScoOn(true);
                        SoftphoneDialog.mAudioManager.startBluetoothSco();
                        SoftphoneDialog.bBluetoothActive = true;
                    }
                }
            } else if (action.compareTo(BluetoothDevice.ACTION_ACL_DISCONNECTED) == 0) {
                Log.d(TAG, "ACL_DISCONNECTED");
                bBlueScoConnected = false;
                // Cleanup happens only if a probe is still running or Bluetooth audio is active.
                // Otherwise only the connected flag is cleared.
                if ((iBlueScoTesting != 0) || SoftphoneDialog.bBluetoothActive) {
                    if ((softphoneAppActivity != null) && SoftphoneDialog.bBluetoothActive && (SoftphoneDialog.mAudioManager != null)) {
                        // Sends the volume keys back to the default stream, and only when an
                        // activity is registered and Bluetooth audio was active.
                        softphoneAppActivity.setVolControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    }
                    iBlueScoTesting = 0;
                    if (SoftphoneDialog.mAudioManager != null) {
                        SoftphoneDialog.mAudioManager.stopBluetoothSco();
                        SoftphoneDialog.mAudioManager.setBluetoothScoOn(false);
                        // bBluetoothActive is cleared only when mAudioManager exists. Without it,
                        // the flag keeps its value.
                        SoftphoneDialog.bBluetoothActive = false;
                    }
                }
            } else {
                Log.e(TAG, "Unhandled MyBroadcastReceiver " + action);
            }
        }
    }

}
