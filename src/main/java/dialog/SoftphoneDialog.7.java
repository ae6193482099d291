package dialog;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.util.concurrent.Semaphore;

public class SoftphoneDialog implements RTP_actionListener, Commandable,
        AudioTrack.OnPlaybackPositionUpdateListener 
{
    private static final String TAG = SoftphoneDialog.class.getSimpleName();
    private AFDChangeListener afdChangeListener;
    private int bRequestAudioFocus = -1;

    Context context;

    private SoftPhoneActivity softphoneDiaActivity = null;

    public static boolean bBluetoothActive = false; // is output routed to BT SCO
    public static boolean bBluetoothPending = false;

    static ConnectivityManager connectivityManager = null;
    static NetworkInfo networkInfo = null;
    static boolean bErrCode = false;
    static int iRTPStep;
    public static String strSvrIp = null;
    static int iSendRTPPort;
    static byte payloadType = 0;
    static String strSubnetMask;
    static String strName;
    static String strPin;
    static String strRemoteIp;

    static PowerManager pm = null;
    static PowerManager.WakeLock wl = null;

    static boolean bLog = true;
   static int MAX_REG_SIZE = 52;

    static boolean bAudioTrackPlaying = false;
    public static AudioManager mAudioManager = null; 

    int iDialState = -1;
    static boolean bCallActive = false;
    static boolean bRemoteCall = false;
    static boolean bRecordSupported = false;
    static boolean bStopSupported = false;
    static boolean bVoicemailActive = false;

    public static int iState = 0;
    public static int iOtherState = 0;
    static int iCountRec = 0;
    static boolean bRtpSendThreadEnable = false;
    public static int iRtpRXDPackets = 0;
    static boolean bAudioOutEnable = false;
    static boolean bRecThreadEnable = false;
    static boolean bRecThreadRunning = false;
    static boolean bRecThread2Running = false;
    static boolean bRecThread3Running = false;
    static Thread recThread = null;
    static Thread recThread2 = null;
    static Thread recThread3 = null;

    static boolean echoCancellation = false;
    static int dumpSendPackets = 0; // used to dump TX packets

    private Handler mHandler;
    private StopPathTimerTask stopPathTimer;
    AudioTrack audioTrack;
    AudioRecord audioRecord;

    public Session rtpSession;

    private String rtpSessionIp = null;
    private int rtpSessionPort = 0;
    private boolean bSessionActive = false;
    private final Semaphore audiosem;

    private void terminateCall() 
    {
        bCallActive = false;
        bRemoteCall = false;
        bRecordSupported = false;
        bStopSupported = false;
        bVoicemailActive = false;
        iDialState = 0;

        bRecThreadEnable = false;
        bRtpSendThreadEnable = false;
        int iLoop = 0;
        while (bRecThreadRunning || bRecThread2Running || bRecThread3Running) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(TAG, "sleep exception");
                DBG_LOG("sleep exception\n");
            }
            iLoop++;
        }
        if (bLog) 
        {
            DBG_LOG("after check bRecThreadsRunning2 " + iLoop + "\n");
            Log.e(TAG, "after check bRecThreadsRunning2 " + iLoop);
        }

        if (bSessionActive) 
        {
            bSessionActive = false;
            rtpSession.Stop();
            rtpSession = null;
            Session.RemoveAllSources();
        }

        // audio focus is kept, only logged
        if (mAudioManager != null && bRequestAudioFocus != -1) {
            if (bLog) Log.d(TAG, "NO abandon audio focus e " + bRequestAudioFocus + "/" + iState + "/"
                    + iOtherState + "\n");
        }

        if (audioTrack != null) 
        {
            try {
                audiosem.acquire();
                if (bAudioOutEnable) 
                {
                    bAudioOutEnable = false;
                    bAudioTrackPlaying = false;
                    audiosem.release();
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                } else
                    audiosem.release();
            } catch (InterruptedException e) {
                DBG_LOG("failed to acquire audiosem in stop1\n");
            } catch (IllegalStateException e) {
                DBG_LOG("audioTrack.stop illegal state\n");
                Log.e(TAG, "audioTrack.play illegal state\n");
            }
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {

    }

    @Override
    public void onPeriodicNotification(AudioTrack track) 
    {

    }

 
    

    void SetSpeakerVolume(final byte[] Msg, int nCount) 
    {
    }

    void SetMicVolume(final byte[] Msg, int nCount)
    {
    }

    void DBG_LOG(final byte[] Msg, int nCount, boolean bRecv) 
    {
    }

    void ShowConnectWait() 
    {
    }

    void sendRegInfo() {
        final String delims = "."; // delimiter between ip address and subnet
                                         // mask
        String[] tokens = null;
        int iType = -1;

        // check if network is currently available
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                iType = networkInfo.getType();
                DBG_LOG("networkInfo type " + iType + "\n");
            } else
                DBG_LOG("networkInfo null\n");

            NetworkInfo[] networkInfos = connectivityManager
                    .getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    DBG_LOG("networkInfo " + i + " "
                            + networkInfos[i].getTypeName() + " "
                            + networkInfos[i].getType() + "\n");
                }
            } else
                DBG_LOG("networkInfos null\n");
        } else {
            DBG_LOG("connectivityManager null\n");
        }

        final byte[] reqcmd = new byte[MAX_REG_SIZE];

        if (bErrCode) {
            DBG_LOG("Connect to server error. Please check server ip and port.\n");
            return;
        }

        for (int i = 0; i < reqcmd.length; i++)
            reqcmd[i] = 0;

        reqcmd[0] = 0x42;
        reqcmd[1] = 0x34;

        reqcmd[2] = 0x01;

        int i;

        reqcmd[3] = 0x00;

        // version
        reqcmd[4] = 'U';
        reqcmd[5] = 'N';
        reqcmd[6] = '0';
        String vers = SoftPhoneApplication.getAppContext().getAppVersion();
        reqcmd[7] = (byte) vers.charAt(0); // major
        reqcmd[8] = (byte) vers.charAt(2); // minor
        reqcmd[9] = (byte) vers.charAt(4);
        reqcmd[10] = (byte) vers.charAt(6);
        reqcmd[11] = 0;

        // Application Ip address
        if (strSvrIp == null) {
            reqcmd[12] = 0; // bytes reqcmd[12],reqcmd[13],reqcmd[14],reqcmd[15]
                // forms an int ip
                reqcmd[13] = 0; // ip address
                reqcmd[14] = 0;
                reqcmd[15] = 0;
            } else {
                tokens = strSvrIp.split(delims);
                if (tokens.length != 4) {
                    reqcmd[12] = 0; // bytes reqcmd[12],reqcmd[13],reqcmd[14],reqcmd[15]
                    // forms an int ip
                    reqcmd[13] = 0; // ip address
                    reqcmd[14] = 0;
                    reqcmd[15] = 0;
                } else {
                    for (i = 0; i < tokens.length; i++) {
                        reqcmd[i + 12] = Byte.decode(tokens[i]);
                    }
                }
            }

            tokens = strSubnetMask.split(delims);
            if (tokens.length != 4) {
                reqcmd[16] = (byte)0x80; // reqcmd[16],reqcmd[17],reqcmd[18],reqcmd[19]
                reqcmd[17] = (byte)0x80; // forms an int mask
                reqcmd[18] = (byte)0x80;
                reqcmd[19] = 0;
            } else {
                for (i = 0; i < tokens.length; i++) {
                    reqcmd[i + 16] = Byte.decode(tokens[i]);
                }
            }

            // Display Name
            if (strName != null) {
                byte[] name = strName.getBytes();

                int nLen = name.length > 19 ? 19 : name.length;
                for (i = 0; i < nLen; i++) {
                    reqcmd[i + 20] = name[i];
                }
            }

            // pin number
            if (strPin != null) {
                byte[] name = strPin.getBytes();

                int nLen = name.length > 4 ? 4 : name.length;
                for (i = 0; i < nLen; i++) {
                    reqcmd[i + 40] = name[i];
                }
            }

            reqcmd[44] = 0;
            reqcmd[45] = 0;
            reqcmd[46] = 0;
            reqcmd[47] = 31;
            reqcmd[48] = 0;
            reqcmd[49] = 1;
            reqcmd[50] = 0;
            if (iType != 1) {
                reqcmd[51] = (byte)0x87;
            } else {
                reqcmd[51] = 7;
            }

            sendMsg(reqcmd);
    }

    synchronized int startRec(boolean bRemote) {
        String ipAddr;

        if (bLog) {
            Log.e(TAG, "startRec " + bSessionActive);
            DBG_LOG("startRec " + bSessionActive + "\n");
        }

        //  cancel any pending stoppath event
        mHandler.removeCallbacks(stopPathTimer);
       
        if (bSessionActive) {
            if (bRemote == true)
                ipAddr = strRemoteIp;
            else
                ipAddr = strSvrIp;

            if ((ipAddr.compareTo(rtpSessionIp) != 0)
                    || rtpSessionPort != iSendRTPPort) {
                this.stopRecReal();
                return this.startRecReal(bRemote);
            } else {
                if (bLog) Log.e(TAG, "startRec do not restart rtp but setPayloadType\n");
                DBG_LOG("startRec do not restart rtp but setPayloadType\n");
                Session.setPayloadType(payloadType);
            }

        } else
            return this.startRecReal(bRemote);

        return 0;
    }

    synchronized int startRecReal(boolean bRemote) {
        boolean bNewSession = false;

        if (bLog) {
            Log.e(TAG, "startRecReal " + bRemote);
            DBG_LOG("startRecReal " + bRemote + "\n");
        }

        boolean bNeedBT = (mAudioManager != null)
                && SoftPhoneApplication.bBlueScoConnected;
        if (mAudioManager != null) 
        {
            if (bNeedBT) 
            {
                if (!bBluetoothActive) 
                {
                    mAudioManager.setBluetoothScoOn(true);
                    try {
                        mAudioManager.startBluetoothSco();
                    } catch (NullPointerException e) {
                        Log.e(TAG, "BT start exception");
                        DBG_LOG("BT start exception\n");
                    }
                    bBluetoothActive = true;
                    Log.d(TAG, "setBluetoothScoOn in startRecReal\n");
                }

            } 
           
            bBluetoothPending = true;
        }

        // attempt to align control stream to current use
        if (softphoneDiaActivity != null) 
        {
            if (bBluetoothActive)
                softphoneDiaActivity
                        .setVolControlStream(AudioManager.STREAM_MUSIC);
            else
                softphoneDiaActivity
                        .setVolControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        SoftPhoneApplication.getAppContext().showNotification(
                android.R.drawable.stat_sys_phone_call,
                SoftPhoneActivity.lines[0]);

        if (wl != null) {
            wl.release();
            wl = null;
            DBG_LOG("release Wl - startRecReal\n");
        }
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "voicecall");
        wl.acquire();

        initOutBuffer();

        // intialise inbuffers

        initInBuffer();

            pjmediaInitEtd(140, 12);

        Session.setCName("Patch");
        Session.setEMail("contact@mail.example");

        iCountRec = 0;

        String strText;
        if (!bSessionActive) {

            // same port is used for tx and rx

            if (bRemote) {
                rtpSessionIp = strRemoteIp;
                rtpSession = new Session(strRemoteIp, iSendRTPPort,
                        iSendRTPPort + 1, iSendRTPPort, iSendRTPPort + 1,
                        8000.0, this);
            } else {
                rtpSessionIp = strSvrIp;
                rtpSession = new Session(strSvrIp, iSendRTPPort,
                        iSendRTPPort + 1, iSendRTPPort, iSendRTPPort + 1,
                        8000.0, this);
            }
            rtpSessionPort = iSendRTPPort;

            if (rtpSession != null) 
            {
                bSessionActive = true;
                dumpSendPackets = 0;
                iRtpRXDPackets = 0;
                bNewSession = true;
            }
        }

        long ssrc = Session.GetMySSRC();

        // send the new ssrc
        strText = String.valueOf(ssrc);
        DBG_LOG("ssrc" + strText + "\n");
        byte[] ssrcMsg = new byte[5];
        ssrcMsg[0] = 'D';
        ssrcMsg[1] = (byte) (ssrc >>> 24);
        ssrcMsg[2] = (byte) (ssrc >>> 16);
        ssrcMsg[3] = (byte) (ssrc >>> 8);
        ssrcMsg[4] = (byte) (0xFF & ssrc);

        sendMsg(ssrcMsg);
        
        
        if (bNewSession) 
        {
            Session.setPayloadType(payloadType);
            Session.addRTP_actionListener(this);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                DBG_LOG("StopRec int\n");
            }

            rtpSession.Start();
            
        }

        if (mAudioManager != null && bRequestAudioFocus != 0) 
        {
            int res = mAudioManager.requestAudioFocus(afdChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (res == 1) {
                bRequestAudioFocus = 0;
                if (bLog) Log.d(TAG, "VOICE1 audiofocus granted\n");
            } else {
                Log.e(TAG, "VOICE1 audiofocus not granted in startRecReal 1\n");
            }
        }

        int sampleRateInHz = 8000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (audioRecord == null) 
        {
            if (Build.VERSION.SDK_INT > 20) {
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        sampleRateInHz,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        80000
                );
                if (bLog) Log.e(TAG, "audioRecord VOICE_COMMUNICATION\n");
            } else {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                        sampleRateInHz,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        80000);
                if (bLog) Log.e(TAG, "audioRecord DEFAULT\n");
            }
        }

        if (audioRecord == null) 
        {
            Log.e(TAG, "audioRecord null\n");
            return -1;
        }

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "audioRecord failed to initialise\n");
            // methods will return AudioRecord.ERROR_INVALID_OPERATION
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception ce) {
                DBG_LOG("audioRecord.stop failed\n");
                Log.e(TAG, "audioRecord.stop failed\n");
                ce.printStackTrace();
            }
            audioRecord = null;
        }

        try {
            audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                DBG_LOG("Create recThread failed.\n");
                Log.e(TAG, "audioRecord.startRecording failed.\n");
                return -1;
            }

        if( audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING )
        {
            Log.e(TAG, "audioRecord failed to start\n");
            // methods will return AudioRecord.ERROR_INVALID_OPERATION
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception ce) {
                DBG_LOG("audioRecord.stop failed\n");
                Log.e(TAG, "audioRecord.stop failed\n");
                ce.printStackTrace();
            }
            audioRecord = null;
        }
       
       init_audio_variables();
      
       if (iRTPStep == 160)
       {
            pjmediaEchoCreate( 120, 460); // audio variables must be initialised before this is called
            echoCancellation = true;
       }
       else
       {
            echoCancellation = false;
       }

        Log.e(TAG, "Create recThread");
        DBG_LOG("Create recThread\n");
        try {
            recThread = new Thread(new RecThread());
        } catch (Exception e) {
            e.printStackTrace();
            DBG_LOG("Create recThread failed.\n");
            return -1;
        }

        Log.e(TAG, "Create recThread2");
        DBG_LOG("Create recThread2 \n");
        try {
            recThread2 = new Thread(new RecThread2());
        } catch (Exception e) {
            e.printStackTrace();
            DBG_LOG("Create recThread2 failed.\n");
            return -1;
        }

        Log.e(TAG, "Create recThread3");
        DBG_LOG("Create recThread3 \n");
        try {
            recThread3 = new Thread(new RecThread3());
        } catch (Exception e) {
            e.printStackTrace();
            DBG_LOG("Create recThread3 failed.\n");
            return -1;
        }

        bRecThreadEnable = true;
        try {
            recThread.start();
            recThread.setPriority(Thread.MAX_PRIORITY);
        } catch (IllegalThreadStateException e) {
            DBG_LOG("recThread start failed already running\n");
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            DBG_LOG("recThread start failed\n");
            return -1;
        }

        bRecThreadRunning = true;
        try {
            recThread2.start();
            recThread2.setPriority(Thread.MAX_PRIORITY);
        } catch (IllegalThreadStateException e) {
            DBG_LOG("recThread2 start failed already running\n");
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            DBG_LOG("recThread2 start failed\n");
            return -1;
        }

        bRecThread2Running = true;
        try {
            recThread3.start();
            recThread3.setPriority(Thread.MAX_PRIORITY);
        } catch (IllegalThreadStateException e) {
            DBG_LOG("recThread3 start failed already running\n");
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            DBG_LOG("recThread3 start failed\n");
            return -1;
        }

        bRecThread3Running = true;
        Log.e(TAG, "recThreads Started");

        if (audioTrack == null) 
        {
            if (mAudioManager != null && bRequestAudioFocus != 0) 
            {
                int res = mAudioManager.requestAudioFocus(afdChangeListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (res == 1) {
                    bRequestAudioFocus = 0;
                    if (bLog) Log.d(TAG, "VOICE2 audiofocus granted\n");
                } else {
                    Log.e(TAG, "VOICE2 audiofocus not granted in startRecReal 2\n");
                }
            }

            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, audioFormat,
                    5760, AudioTrack.MODE_STREAM);
            

            if (audioTrack == null) 
            {
                DBG_LOG("audioTrack null\n");
                Log.e(TAG, "audioTrack null");
            } else 
            {
               bAudioOutEnable = true;
            }
        }

        if (bLog && mAudioManager != null) Log.e(TAG, "AudioManager.getMode " + mAudioManager.getMode());

        return 0;
    }

    /**
     * stops the AudioRecord
     */

    synchronized void stopRec() 
    {
        Log.d(TAG, "stoprec gsm state " + SoftPhoneApplication.callState);

        if (SoftPhoneApplication.callState == 1) 
        {
            this.stopRecReal();
            terminateCall();

            if (mAudioManager != null) 
            {
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                if (bLog) Log.e(TAG, "STOPPATH setMode MODE_RINGTONE");
            }

        } else 
        { // wait 500 msecs and later check again
            mHandler.removeCallbacks(stopPathTimer);
            mHandler.postDelayed(stopPathTimer, 500);
        }
    }

    synchronized void stopRecReal() 
    {
        if (mAudioManager != null && SoftPhoneApplication.bBlueScoConnected
                && bBluetoothActive) {

            if (iState == 2 && iOtherState == 11) {
                Log.d(TAG, "NO setBluetoothScoOff in stoprecreal\n");
            } else {
                try {
                    mAudioManager.stopBluetoothSco();
                } catch (NullPointerException e) {
                    Log.e(TAG, "BT stop exception");
                    DBG_LOG("BT stop exception\n");
                }
                mAudioManager.setBluetoothScoOn(false);
                bBluetoothActive = false;
                Log.d(TAG, "setBluetoothScoOff in stoprecreal\n");
            }
        } 

        if (mAudioManager != null) {
            bBluetoothPending = false;
        }

        // alter control stream back to the default
        if (softphoneDiaActivity != null) {
            softphoneDiaActivity
                    .setVolControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }

        SoftPhoneApplication.getAppContext().hideNotification();

        if (wl != null) {
            wl.release();
            wl = null;
            DBG_LOG("release Wl - stopRecReal\n");
        }

        bRecThreadEnable = false;
        bRtpSendThreadEnable = false;
        int iLoop = 0;
        while (bRecThreadRunning || bRecThread2Running || bRecThread3Running) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(TAG, "sleep exception");
            }

            iLoop++;
            Log.e(TAG, "during bRecThreadsRunning (" + iLoop + ") "
                    + bRecThreadRunning + " " + bRecThread2Running + " "
                    + bRecThread3Running);
        }
        if (bLog) 
        {
            DBG_LOG("after check bRecThreadsRunning\n");
            Log.e(TAG, "after check bRecThreadsRunning " + iLoop);
        }

        if (bSessionActive) 
        {
            bSessionActive = false;
            rtpSession.Stop();
            rtpSession = null;
            Session.RemoveAllSources();

        }
        if (audioTrack != null) 
        {
            try {
                audiosem.acquire();
                if (bAudioOutEnable) 
                {
                    bAudioOutEnable = false;
                    bAudioTrackPlaying = false;
                    audiosem.release();
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                } else
                    audiosem.release();
            } catch (InterruptedException e) {
                DBG_LOG("failed to acquire audiosem in stop2\n");
            } catch (IllegalStateException e) {
                DBG_LOG("audioTrack.stop illegal state\n");
                Log.e(TAG, "audioTrack.stop2 illegal state\n");
            }
        }
    }
}
