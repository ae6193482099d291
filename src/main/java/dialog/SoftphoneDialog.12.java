package dialog;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.elronix.softphonelib.AudioChannelManager;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.nio.ByteBuffer;
import java.util.TimerTask;

public class SoftphoneDialog implements RTP_actionListener, Commandable, AudioTrack.OnPlaybackPositionUpdateListener {

    private final static String TAG = SoftphoneDialog.class.getSimpleName();
    static boolean bLog = true;
    static int STATUS_MSG_HANDSET_HOOK = (byte) 0x30;
    static boolean bHandsfree = false;

    public static boolean bOnHook;
    static int iLastConnectMessage = 0;

    static boolean bLocalApiThreadEnable=false;
    static boolean bRecvThreadEnable =false;
    public static boolean bLocalApiThreadRunning =false;
    static boolean bRecvThreadRunning =false;

    static long lCurrentLocalApiThreadId =0;

    private SoftPhoneActivity softphoneDiaActivity = null;
    private Handler mHandler;

    private AudioChannelManager mAudioChannelManager;

    private TimerTask timerTask4;

 private class LocalApiThread implements Runnable {
    public void run() {
        // Starts the loop only when no receive thread holds the slot; otherwise run returns at
        // once.
        if (lCurrentLocalApiThreadId == 0) {
            bLocalApiThreadRunning = true;
            bLocalApiThreadEnable = true;
            while (bLocalApiThreadEnable) {
                // wait until the current receive thread has released its slot
                while (lCurrentLocalApiThreadId != 0) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                doComms conn_c = new doComms();
                Thread t = new Thread(conn_c);
                // The flag is dropped before start so the new doComms spins at its entry wait
                // until its id has been published as the current slot.
                bRecvThreadEnable = false;
                t.start();
                lCurrentLocalApiThreadId = t.getId();
                // Raising the flag only after the id is stored lets the new thread pass its id
                // check on the first try.
                bRecvThreadEnable = true;
            }
            bLocalApiThreadRunning = false;
        }
    }
}

    private class doComms implements Runnable  {

    public void run() {

        long lId = Thread.currentThread().getId();
        DBG_LOG("connThread" + lId + "\n");

        sendConnectionMessage(iLastConnectMessage);
        while (bRecvThreadEnable == false) ;
        // A receive thread ends as soon as another thread's id takes the slot, so only one reads
        // commands at a time.
        while (bRecvThreadEnable == true && (lId == lCurrentLocalApiThreadId)) {

            if (SoftPhoneActivity.commandBuffer != null) {

                /** Receive API command if any **/
                ByteBuffer byteBuffer = SoftPhoneActivity.commandBuffer.readCommand();
                // Capacity, not remaining(), is passed as the length, so the whole backing array
                // of the returned buffer is handed to receiveApiCmd.
                int numBytesRead = byteBuffer.capacity();
                receiveApiCmd(byteBuffer.array(), numBytesRead);
            } else {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only the thread still holding the slot clears the running flag; a thread that was
        // replaced leaves it alone.
        if(lId == lCurrentLocalApiThreadId){
            bRecvThreadRunning = false;
        }
    }
}

    private class TimerTask4 extends TimerTask {

    @Override
    public void run() {
        SoftphoneDialog.this.doCommand(24, null);
    }
}

    private class TimerTask3 extends TimerTask {

    @Override
    public void run() {
        SoftphoneDialog.this.doCommand(24, null);

        // Command 24 is sent once now and again after 800 ms through timerTask4.
        mHandler.postDelayed(timerTask4, 800);
    }
}

    private class FanvilEventThread implements Runnable {
    public void run() {
        // Reused for every hook event: byte 0 is the hook status code, byte 1 is 1 for lifted and
        // 0 for put down.
        byte msg[] = new byte[]{0x30, 0};

        // Without the io service there are no key codes to read, so the thread ends.
        if (ioServiceInit() < 0) {
            Log.e(TAG, "ioServiceInit failed\n");
            return;
        }
        while (true) {
            int iKeyCode = 0;
            // A negative key code ends the thread; codes other than 101 and 65637 are logged and
            // ignored.
            if ((iKeyCode = getKeyCode()) < 0) {
                Log.e(TAG, "getKeyCode failed\n");
                return;
            } else {
                if (bLog)
                    Log.e(TAG, "getKeyCode returned " + iKeyCode + "\n");
                switch (iKeyCode) {
                    // handset lifted
                    case 101:
                        if (bLog)
                            Log.e(TAG, "offhook bHandsfree " + bHandsfree + "\n");
                        if (!bHandsfree) {
                            msg[0] = (byte) STATUS_MSG_HANDSET_HOOK;
                            msg[1] = 1;
                            sendMsg(msg);
                        } else {
                            msg[0] = (byte) STATUS_MSG_HANDSET_HOOK;
                            msg[1] = 1;
                            sendMsg(msg);
                            // Lifting the handset leaves hands-free mode and turns off the
                            // loudspeaker.
                            bHandsfree = false;
                            SoftPhoneActivity.setLoudspeaker(false);
                        }

                        if (mAudioChannelManager != null) {
                            mAudioChannelManager.setAudioChannel(2);
                            if (bLog)
                                Log.e(TAG, "offhook AUDIO_CHANNEL_HANDSET\n");
                        }
                        if (!SoftPhoneActivity.bForeground) {
                            softphoneDiaActivity.goToFront();
                        }
                        bOnHook = false;
                        break;

                    // handset put down
                    case 65637:
                        if (bLog)
                            Log.e(TAG, "onhook bHandsfree " + bHandsfree + "\n");
                        // In hands-free mode the audio channel is left unchanged when the handset
                        // is put down.
                        if (!bHandsfree) {
                            msg[0] = (byte) STATUS_MSG_HANDSET_HOOK;
                            msg[1] = 0;
                            sendMsg(msg);

                            if (mAudioChannelManager != null) {
                                mAudioChannelManager.setAudioChannel(1);
                                if (bLog)
                                    Log.e(TAG, "onhook AUDIO_CHANNEL_SPEAKER\n");
                            }
                        } else {
                            msg[0] = (byte) STATUS_MSG_HANDSET_HOOK;
                            msg[1] = 0;
                            sendMsg(msg);
                        }
                        bOnHook = true;

                        break;
                }

            }
        }
    }


}

}
