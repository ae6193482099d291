package dialog;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;

public class SoftphoneDialog implements RTP_actionListener, Commandable, AudioTrack.OnPlaybackPositionUpdateListener {

    /*
     * Background connection thread: picks the server address, connects to the
     * PBX, retries after failures, and keeps the link alive with ping and pong
     * messages while managing the wake lock.
     */
    private class ConnectThread implements Runnable {

        boolean bDoDelay;
        boolean bRes;
        int iCallState;
        int iLastCallState;
        int iMode;
        int iRoute;
        int j;
        int k;
        int result;

        private TimerTask timerTaskConnect = new TimerTaskConnect();

        // Task for delay in Connect Thread
        class TimerTaskConnect extends TimerTask {
            public void run() {
                bTaskConnect = true;
            }
        }

        private boolean bTaskConnect = false;

        public void run() {
            bConnectThreadEnable = true;
            iLastCallState = -1;

            while (bConnectThreadEnable)
            {
                String strLocalIp1 = SoftPhoneApplication.getAppContext().getIpAddr1();
                String strLocalIp2 = SoftPhoneApplication.getAppContext().getIpAddr2();
                iTcpPort = SoftPhoneApplication.getAppContext().getSigPort();
                strName = SoftPhoneApplication.getAppContext().getRegName();
                strPin = SoftPhoneApplication.getAppContext().getRegPin();
                if (strName.length() != 0 &&
                        !strName.contains(".")) {
                    String idstr = Settings.Secure.getString(
                            SoftPhoneApplication.getAppContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The device identifier is folded into a short hex suffix by summing it as hex
                    // byte pairs. An odd-length identifier first contributes its leading digit
                    // alone. For example "1a2b3" gives 0x1 + 0xa2 + 0xb3 = 342, so "ext" becomes
                    // "ext.A156". Names that already contain a dot are used unchanged. A non-hex
                    // identifier makes Integer.decode throw.
                    int len_of_idstr = idstr.length();
                    int summation_of_id = 0;
                    int loopstrt = 0;

                    if ((len_of_idstr % 2) != 0) {
                        summation_of_id = Integer.decode("0x".concat(idstr.substring(0, 1)));
                        loopstrt = 1;
                    }
                    for (int k = loopstrt; k < len_of_idstr; k += 2)
                        summation_of_id += Integer.decode("0x".concat(idstr.substring(k, k + 2)));
                    idstr = Integer.toHexString(summation_of_id);
                    strName = strName.concat(".A");
                    strName = strName.concat(idstr);
                }

                // if the server IP address is not set start from the first one
                if (strSvrIp == null || strSvrIp.length() == 0) {
                    if (strLocalIp1 != null && strLocalIp1.length() > 0) {
                        strSvrIp = strLocalIp1;
                        iServerActiveIp = 0;
                    } else if (strLocalIp2 != null) {
                        strSvrIp = strLocalIp2;
                        iServerActiveIp = 1;
                    }
                }

                // Connection waits until an activity is attached. Meanwhile a wake lock is held
                // for five back-off passes.
                while (softphoneDiaActivity == null)
                {
                    if (ringWl == null) {
                        ringWl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.FULL_WAKE_LOCK), "amiba");
                        ringWl.acquire();
                        ringWlCount = 5;
                    }

                    taskConnectWait(1000);
                }

                if (bLog2) {
                    Time t = new Time(Time.getCurrentTimezone());
                    t.setToNow();
                    String strTime = t.format("%c");
                    DBG_LOG("A  " + strTime + "\n");
                    Log.e(TAG, "A  " + strTime + "\n");
                }
                bRetryConnection = false;
                bRes = true;
                // With neither address configured there is nothing to connect to, and the pass
                // goes straight to back-off.
                if (strSvrIp == null) {
                    bRes = false;
                } else {
                    try {
                        bRes = this.connectToPABX();
                    } catch (Exception e) {
                        DBG_LOG("caught connectToPABX exception\n");
                    }

                    // A ping seen during a failed attempt means the server is reachable, so the
                    // back-off is skipped and the next pass retries.
                    if (!bRes && bPingedAlive) {
                        bRetryConnection = true;
                        DBG_LOG("Retry Connection from Ping\n");
                    }
                }
                if (bLog2) {
                    Time t = new Time(Time.getCurrentTimezone());
                    t.setToNow();
                    String strTime = t.format("%c");
                    DBG_LOG("B  " + strTime + "\n");
                    Log.e(TAG, "B  " + strTime + "\n");
                }
                if (!bRes) {
                    bDoDelay = true;
                    // Switching from the first address to the second skips the delay, so both
                    // addresses are tried before any back-off. Going back from the second to the
                    // first always waits. With only one address set, the same one is retried after
                    // the delay.
                    if (iServerActiveIp == 0) {
                        if (strLocalIp2 != null && strLocalIp2.length() > 0) {
                            strSvrIp = strLocalIp2;
                            iServerActiveIp = 1;
                            bDoDelay = false;
                        } else if (strLocalIp1 != null) {
                            strSvrIp = strLocalIp1;
                        }
                    } else if (iServerActiveIp == 1) {
                        if (strLocalIp1 != null && strLocalIp1.length() > 0) {
                            strSvrIp = strLocalIp1;
                            iServerActiveIp = 0;
                        } else if (strLocalIp2 != null) {
                            strSvrIp = strLocalIp2;
                        }
                    }
                    if (bDoDelay) {
                        // The low four bits of nanoTime give 0..15, so the back-off lasts 5..20
                        // one-second waits. The spread keeps clients from reconnecting in step.
                        k = (int) ((int) System.nanoTime() & 0x0F);
                        k = k + 5;
                        for (j = 0; j < k; j++) {
                            // The value counts down from k + 10 to 11, one step per second waited.
                            sendConnectionMessage(this.k - j + 10);
                            if (bRetryConnection || bPingedAlive)
                                break;
                            taskConnectWait(1000);
                        }
                    }
                    if (ringWl != null && !bRinging && ringWlCount > 0) {
                        ringWlCount--;
                        if (ringWlCount == 0) {
                            try {
                                ringWl.release();
                            } catch (Throwable th) {
                                Log.e(TAG, "Release wakelock exception");
                            }
                            ringWl = null;
                            DBG_LOG("release ringWl - after doDelay\n");
                            Log.e(TAG, "release ringWl - after doDelay");
                        }
                    }
                    // A ping during back-off restarts the wake lock for another five passes, and
                    // the flag is consumed so it is counted only once.
                    if (bPingedAlive) {
                        if (bLog) {
                            Time t = new Time(Time.getCurrentTimezone());
                            t.setToNow();
                            String strTime = t.format("%c");
                            DBG_LOG("Ping Alive B  " + strTime + "\n");
                            Log.e(TAG, "Ping Alive B  " + strTime + "\n");
                        }
                        bPingedAlive = false;
                        if (ringWl != null) {
                            try {
                                ringWl.release();
                            } catch (Throwable th) {
                                Log.e(TAG, "Release wakelock exception");
                            }
                            ringWl = null;
                        }
                        if (ringWl == null) {
                            ringWl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.FULL_WAKE_LOCK), "amiba");
                            ringWl.acquire();
                        }
                        ringWlCount = 5;
                    }
                } else {
                    // Each outer pass is 60 one-second waits. A ping during the pass sets
                    // iHeartBeatCount to 2. The count is cleared after every pass, so a full
                    // minute without a ping tears the link down.
                    while (!bRetryConnection) {
                        for (int minuteLoop=0;minuteLoop<60;minuteLoop++)
                        {
                            if (bLog2) {
                                Time t = new Time(Time.getCurrentTimezone());
                                t.setToNow();
                                String strTime = t.format("%c");
                                DBG_LOG("C-  " + strTime + "\n");
                                Log.e(TAG, "C-  " + strTime + "\n");
                            }
                            taskConnectWait(1000);
                            if (bLog2) {
                                Time t = new Time(Time.getCurrentTimezone());
                                t.setToNow();
                                String strTime = t.format("%c");
                                DBG_LOG("C+  " + strTime + "\n");
                                Log.e(TAG, "C+  " + strTime + "\n");
                            }
                            if (bRetryConnection)
                            {
                                // Clearing the server address makes the next outer pass start
                                // again from the first address.
                                strSvrIp = null;
                                break;
                            }
                            if (bPingedAlive) {
                                bPingedAlive = false;
                                iHeartBeatCount = 2;
                                // With no active activity, a ping only re-acquires the screen wake
                                // lock and ends the minute early. The heartbeat count stays set,
                                // so the link is kept.
                                if (!bActivityActive) {
                                    if (ringWl != null) {
                                        ringWl.release();
                                        ringWl = null;
                                    }
                                    ringWl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                            PowerManager.FULL_WAKE_LOCK), "amiba");
                                    ringWl.acquire();
                                    break;
                                }
                                if (bLog) {
                                    Time t = new Time(Time.getCurrentTimezone());
                                    t.setToNow();
                                    String strTime = t.format("%c");
                                    DBG_LOG("Ping Alive A  " + strTime + "\n");
                                    Log.e(TAG, "Ping Alive A  " + strTime + "\n");
                                }
                                bPingedAlive = false;
                                if (ringWl != null) {
                                    try {
                                        ringWl.release();
                                    } catch (Throwable th) {
                                        Log.e(TAG, "Release wakelock exception");
                                    }
                                    ringWl = null;
                                }
                                if (ringWl == null) {
                                    ringWl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                            PowerManager.FULL_WAKE_LOCK), "amiba");
                                    ringWl.acquire();
                                }
                                ringWlCount = 10;
                                iLastCallState = -1;
                            }
                            if (bActivityActive) {
                                softphone1.changeNotification(true);
                                if (bLog2) {
                                    Time t = new Time(Time.getCurrentTimezone());
                                    t.setToNow();
                                    String strTime = t.format("%c");
                                    DBG_LOG("Ping  " + strTime + "\n");
                                    Log.e(TAG, "Ping  " + strTime);
                                }
                                // The ping is sent every second while the activity is active and
                                // carries the current retransmit count.
                                byte[] b = {0x10,4,(byte) 0x80,(byte) iRetransmits};
                                iCallState = SoftPhoneApplication.IsCallUp();
                                // Call state goes into the top two bits of the fourth byte, on top
                                // of the retransmit count. For example call state 2 sets bit 7
                                // (0x80).
                                b[3] = (byte) (((int) b[3]) | ((int) (((int) (iCallState << 6)) & 0xC0)));
                                sendMsg(b);
                            } else {
                                if (bLog2) {
                                    Time t = new Time(Time.getCurrentTimezone());
                                    t.setToNow();
                                    String strTime = t.format("%c");
                                    DBG_LOG("Pong  " + strTime + "\n");
                                    Log.e(TAG, "Pong  " + strTime);
                                }
                                // send pong if change in call has happened
                                iCallState = SoftPhoneApplication.IsCallUp();
                                // Without an active activity, a pong goes out only when the call
                                // state has changed. Setting iLastCallState to -1 forces the next
                                // one out.
                                if (iCallState != iLastCallState) {
                                    byte[] b = {0x10,4,(byte) 0x80,0};
                                    b[3] = (byte) (((int) b[3]) | ((int) (((int) (iCallState << 6)) & 0xC0)));
                                    sendMsg(b);
                                    iLastCallState = iCallState;
                                }
                            }

                            // The wake lock is held for a fixed number of loop passes, unless
                            // ringing keeps it. A count of 0 means it is not being timed down.
                            if (ringWl != null && !bRinging && ringWlCount > 0) {
                                ringWlCount--;
                                if (ringWlCount == 0) {
                                    try {
                                        ringWl.release();
                                    } catch (Throwable th) {
                                        Log.e(TAG, "Release wakelock exception");
                                    }
                                    ringWl = null;
                                    DBG_LOG("release ringWl - after Ping/Pong\n");
                                    Log.e(TAG, "release ringWl - after Ping/Pong");
                                }
                            }
                        }
                        if (bLog2) {
                            Time t = new Time(Time.getCurrentTimezone());
                            t.setToNow();
                            String strTime = t.format("%c");
                            DBG_LOG("E  " + strTime + "\n");
                            Log.e(TAG, "E  " + strTime + "\n");
                        }
                        if (bRetryConnection || iHeartBeatCount==0) { // no heartbeat
                            if (bLog) {
                                Time t = new Time(Time.getCurrentTimezone());
                                t.setToNow();
                                String strTime = t.format("%c");
                                DBG_LOG("RetryConnection - heartbeat count " +
                                        iHeartBeatCount + " " + strTime + "\n");
                                Log.e(TAG, "RetryConnection - heartbeat count " +
                                        iHeartBeatCount + " " + strTime);
                            }
                            vibrateManager.cancel();
                            if (bCallActive) {
                                stopRec();
                                bCallActive = false;
                                bRemoteCall = false;
                                bRecordSupported = false;
                                bStopSupported = false;
                                bVoicemailActive = false;
                            }
                            // close socket here
                            try {
                                // Shutting down both directions first makes a blocked read in the
                                // receive thread return, before the channel is closed.
                                socket.shutdownInput();
                                socket.shutdownOutput();
                            } catch (IOException ioe) {
                            }
                            closeSocket();
                            try {
                                pbxSocketChannel.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            bPbxSocketConnected = false;
                            if (recvThread != null && recvThread.isAlive()) {
                                recvThread.interrupt();
                            }
                            // The channel is nulled only after the receive thread reports it has
                            // stopped. Without this wait, connectToPABX could open a new channel
                            // while the old reader still uses the static socket.
                            while (running == 1) {
                                // wait after interrupting receive thread
                                taskConnectWait(1000);
                            }
                            pbxSocketChannel = null;
                            bRetryConnection = true;
                        }
                        // A completed pass with no teardown starts the next minute expecting a
                        // fresh ping.
                        iHeartBeatCount = 0;
                    }
                }
            }
        }

        // Connect to socket and start receive thread
        public boolean connectToPABX() throws Exception {
            boolean bStatus = false;
            if (bLog2) {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                String strTime = t.format("%c");
                DBG_LOG("B--  " + strTime + "\n");
                Log.e(TAG, "B--  " + strTime + "\n");
            }
            // A one-second pause before every attempt. It ends early if a new ping arrives.
            taskConnectWait(1000);
            if (bLog2) {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                String strTime = t.format("%c");
                DBG_LOG("B++  " + strTime + "\n");
                Log.e(TAG, "B++  " + strTime + "\n");
            }
            // In Wi-Fi-only mode with Wi-Fi down, no socket is opened. Message 9 is reported and
            // the caller backs off.
            if (SoftPhoneApplication.getAppContext().getWifiOnly() &&
                    !SoftPhoneApplication.getAppContext().IsWifiUp()) {
                Log.d(TAG, "No Wifi");
                sendConnectionMessage(9);
                return bStatus;
            }

            // An existing channel is reused as connected, and only the receive thread and
            // registration are redone.
            if (pbxSocketChannel == null) {
                if (bLog) {
                    Time t = new Time(Time.getCurrentTimezone());
                    t.setToNow();
                    String strTime = t.format("%c");
                    DBG_LOG("connectToPABX " + strSvrIp + " " + strTime + "\n");
                    Log.e(TAG, "connectToPABX " + strSvrIp + " " + strTime);
                }
                sendConnectionMessage(iServerActiveIp);
                try {
                    pbxSocketChannel = SocketChannel.open();
                } catch (Exception e) {
                    DBG_LOG("Socket failed\n");
                    e.printStackTrace();
                    pbxSocketChannel = null;
                    return bStatus;
                }
                socket = pbxSocketChannel.socket();
                try {
                    socket.setTcpNoDelay(true);
                    // 0xB8 is the DSCP Expedited Forwarding code point, marking signalling for
                    // low-latency delivery.
                    socket.setTrafficClass(0x80|0x20|0x10|0x08);
                } catch (Exception e) {
                    DBG_LOG("Socket setTcpNoDelay failed\n");
                    e.printStackTrace();
                    pbxSocketChannel = null;
                    return bStatus;
                }
                try {
                    InetSocketAddress remoteIp = new InetSocketAddress(strSvrIp, iTcpPort);
                    // Connect times out after 5000 ms. On failure the channel is closed and nulled
                    // so the next attempt opens a new one.
                    socket.connect(remoteIp, 5000);
                    softphone1.changeNotification(true);
                } catch (Exception e) {
                    DBG_LOG("connect Exception " + e.getMessage() + "\n");
                    sendConnectionMessage(3);
                    e.printStackTrace();
                    closeSocket();
                    try {
                        pbxSocketChannel.close();
                    } catch (Exception ce) {
                        DBG_LOG("Socket close3 failed\n");
                        ce.printStackTrace();
                    }
                    pbxSocketChannel = null;
                    return bStatus;
                }
            }
            bPbxSocketConnected = true;
            // The retransmit count reported in pings restarts with each established link.
            iRetransmits = 0; // reset when link established
            try {
                recvThread = new Thread(new RecvThread());
            } catch (Exception e) {
                DBG_LOG("recv Thread failed\n");
                e.printStackTrace();
                return bStatus;
            }
            try {
                recvThread.start();
            } catch (IllegalThreadStateException e) {
                DBG_LOG("recv Thread start failed already running\n");
                return bStatus;
            } catch (Exception e) {
                e.printStackTrace();
                DBG_LOG("Thread start failed\n");
                return bStatus;
            }
            // send registration info after connection
            sendRegInfo();
            bStatus = true;
            return bStatus;
        }

        // Wait for the given delay, returning early when a ping arrives
        void taskConnectWait(long iTime) {
            boolean bPingedEnter;

            if (mHandler != null && timerTaskConnect != null) {
                bTaskConnect = false;
                // The task only sets bTaskConnect, and this thread polls it every millisecond.
                // Resetting it before posting keeps a previous firing from ending this wait.
                mHandler.postDelayed(timerTaskConnect, iTime);
                bPingedEnter = bPingedAlive;
                for (; ; ) {
                    if (bTaskConnect)
                        return;
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        DBG_LOG("caught TaskC Exception\n");
                        return;
                    }
                    if ((!bPingedEnter) && bPingedAlive) {
                        // The pending timer is removed so it cannot fire during a later wait,
                        // after that wait has reset the flag.
                        mHandler.removeCallbacks(timerTaskConnect);
                        if (bLog) {
                            Time t = new Time(Time.getCurrentTimezone());
                            t.setToNow();
                            String strTime = t.format("%c");
                            DBG_LOG("Ping Alive taskConnect  " + strTime + "\n");
                        }
                        return;
                    }
                }
            }
        }
    }

    private static final String TAG = SoftphoneDialog.class.getSimpleName();

    private SoftPhoneActivity softphoneDiaActivity = null;

    public SoftPhoneService softphone1;
    private int iRetransmits;
    public static String strSvrIp;
    static int iServerActiveIp;
    private Handler mHandler;
    static int iTcpPort;
    /**
     * Set to 1 by the receive thread while it runs. The connect thread waits on it before
     * discarding the channel.
     */
    static int running = 0;
    public static boolean bPbxSocketConnected = false;
    public static boolean bPingedAlive = false;
    static SocketChannel pbxSocketChannel;
    static Socket socket;
    static String strName;
    static String strPin;
    static Vibrator vibrateManager = null;
    static PowerManager pm = null;
    static PowerManager.WakeLock ringWl = null;
    /**
     * Remaining loop passes before the wake lock is released.
     */
    static int ringWlCount = 0;
    private static boolean bActivityActive = true;
    static boolean bLog = true;
    static boolean bLog2 = false;
    /**
     * Set to 2 on a ping and cleared after each minute of the heartbeat loop. Zero at a minute's
     * end means no ping arrived.
     */
    static int iHeartBeatCount = 0;

    static boolean bRetryConnection = false;
    static boolean bCallActive = false;
    static boolean bRemoteCall = false;
    static boolean bRecordSupported = false;
    static boolean bStopSupported = false;
    static boolean bRinging = false;
    static boolean bVoicemailActive = false;
    static boolean bConnectThreadEnable = false; //for connect thread
    static Thread recvThread;

}
