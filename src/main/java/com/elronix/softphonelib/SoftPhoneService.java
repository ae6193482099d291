/*
 * Runs the softphone as an Android service that creates the shared dialog object, publishes it to
 * the application and the activity, and keeps a foreground notification showing registration
 * state. onCreate builds the dialog and fetches the audio manager. The first onStartCommand after
 * creation runs autoConnect and requests a Bluetooth SCO link, and every start refreshes the
 * foreground notification. The public change methods rebuild and post notifications under three
 * fixed IDs from SoftPhoneApplication. onDestroy clears the start flag, closes SCO and drops the
 * activity's static dialog reference.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import dialog.SoftphoneDialog;

public class SoftPhoneService extends Service  {

    /**
     * Package-private and also handed to SoftPhoneApplication and SoftPhoneActivity, so all three
     * share this one instance.
     */
    SoftphoneDialog softphoneDialog = null;
    private Notification notification;
    private ComponentName mRemoteControlResponder;
    private AudioManager mAudioManager;
    /**
     * onStartCommand runs on every startService call, so this flag limits autoConnect and the SCO
     * request to the first start of this service instance.
     */
    private boolean bServiceStarted = false;

    private static final String TAG = SoftPhoneService.class.getSimpleName();




    /**
     * Returning null means clients cannot bind. They reach the dialog through the application and
     * activity references set in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Context appContext = getApplicationContext();
        // The dialog is built before it is published, and it gets a back-reference to this service
        // so it can reach the public change methods.
        softphoneDialog = new SoftphoneDialog(appContext);
        SoftPhoneApplication.getAppContext().setDialog(softphoneDialog);
        SoftPhoneActivity.softphoneDialog = softphoneDialog;
        softphoneDialog.DBG_LOG("Service OnCreate com\n");
        softphoneDialog.setSoftphoneService(this);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

    }

    public void registerMediaButtonReceiver() {
       mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The audio manager is fetched again on each start, although onCreate already stored it.
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE );
        if (!bServiceStarted) {
            bServiceStarted = true;
            // autoConnect receives the audio manager before the SCO request below.
            softphoneDialog.autoConnect(mAudioManager);
            if (mAudioManager != null) {
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
                // startBluetoothSco only begins an asynchronous connection, so the link is not up
                // yet at this point. displayNotification reads this flag to choose the Bluetooth
                // icon.
                softphoneDialog.bBluetoothActive = false;
            }
        }
        displayNotification(true);
       // START_NOT_STICKY means the system does not recreate the service after killing it unless
       // start intents are still pending.
       return Service.START_NOT_STICKY;
    }

    /**
     * Picks one of four icons. Not registered gives the unregistered icon. Registered with
     * bGoodConnection false gives yellow whatever the Bluetooth state. Registered and good gives
     * the Bluetooth icon when bBluetoothActive is set, and the plain registered icon when it is
     * not.
     */
    private void displayNotification(boolean bGoodConnection)
    {
        CharSequence contentTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setContentTitle(contentTitle);
        // Both the connection flag and the PBX socket flag must be set before the server address
        // is shown as registered.
        if (softphoneDialog.bConnected && softphoneDialog.bPbxSocketConnected)
        {
            CharSequence contentText = getResources().getString(R.string.registered_to) + " " + softphoneDialog.strSvrIp;
            mBuilder.setContentText(contentText);
            if (bGoodConnection) {
                if (softphoneDialog.bBluetoothActive) {
                    mBuilder.setSmallIcon(R.drawable.registered_notify_bt);
                } else {
                    mBuilder.setSmallIcon(R.drawable.registered_notify);
                }
            } else {
                mBuilder.setSmallIcon(R.drawable.registered_notify_yellow);
            }
        }
        else
        {
            CharSequence contentText = getResources().getString(R.string.not_registered);
                mBuilder.setSmallIcon(R.drawable.notregistered_notify);
            mBuilder.setContentText(contentText);

        }
        // Creates an intent that will display the main activity when the user clicks the
        // notification.
        Intent notificationIntent = new Intent(this, SoftPhoneActivity.class);

        // Sets the pending intent as the launch intent for the notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mBuilder.setContentIntent(contentIntent);

        notification = mBuilder.build();
        // Calling startForeground again with the same ID replaces the shown notification, and the
        // service stays in the foreground.
        startForeground(SoftPhoneApplication.NOTIFICATION_REG_ID, notification);

    }
    private void displayMissedCallNotification(int iMissedCalls)
    {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence contentTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(contentTitle);
        // A count of zero removes the missed-call notification. A count of 1 gives "1 " plus the
        // singular string, and 3 gives "3 " plus the plural string. Any other nonzero value,
        // negatives included, takes the plural path.
        if (iMissedCalls != 0)
        {
            CharSequence contentText;
            if (iMissedCalls == 1) {
                contentText = iMissedCalls + " " + getResources().getString(R.string.missed_call);
                }
            else {
                contentText = iMissedCalls + " " + getResources().getString(R.string.missed_calls);
                }
            mBuilder.setContentText(contentText);
            mBuilder.setSmallIcon(R.drawable.missed_call);

        // Creates an intent that will display the main activity when the user clicks the
        // notification.
            Intent notificationIntent = new Intent(this, SoftPhoneActivity.class);

        // Sets the pending intent as the launch intent for the notification.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            mBuilder.setContentIntent(contentIntent);

            notification = mBuilder.build();


            // A separate ID keeps this notification from replacing the foreground registration
            // notification.
            mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_MC_ID, notification);
        }
        else
        {
            // remove notification
            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
        }

    }

    private void displayVoiceMailNotification(long lVoiceMails)
    {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence contentTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(contentTitle);
        // Same pattern as the missed-call notification, but with a long count and its own ID. A
        // count of zero cancels it, and any nonzero count posts or replaces it.
        if (lVoiceMails != 0)
        {
            CharSequence contentText;
            if (lVoiceMails == 1) {
                contentText = lVoiceMails + " " + getResources().getString(R.string.voice_mail);
                }
            else {
                contentText = lVoiceMails + " " + getResources().getString(R.string.voice_mails);
                }
            mBuilder.setContentText(contentText);
            mBuilder.setSmallIcon(R.drawable.voice_mails);
            // Creates an intent that will display the main activity when the user clicks the
            // notification.
            Intent notificationIntent = new Intent(this, SoftPhoneActivity.class);

            // Sets the pending intent as the launch intent for the notification.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            mBuilder.setContentIntent(contentIntent);

            notification = mBuilder.build();


            mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_VM_ID, notification);
        }
        else
        {
            // remove notification
            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
        }

    }


    /**
     * Public entry points that forward to the private builders, which rebuild the notification
     * from the current dialog state each time they are called.
     */
    public void changeVoiceMailNotification(long lVoiceMails)
    {
        displayVoiceMailNotification(lVoiceMails);
    }
    public void changeNotification(boolean bGoodConnection)
    {
        displayNotification(bGoodConnection);
    }

    public void changeMissedCallNotification(int iMissedCalls)
    {
        displayMissedCallNotification(iMissedCalls);
    }


    @Override
    public void onDestroy() {
        // The shared dialog is still used here for logging, before the references are cleared.
        softphoneDialog.DBG_LOG("SoftphoneService destroy\n");
        bServiceStarted = false;
        // The Bluetooth SCO link that the first start opened is closed with the service.
        if (mAudioManager != null) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        }
        // A later start's activity then attaches to the dialog of the service that it starts.
        SoftPhoneActivity.softphoneDialog = null;
    }

}
