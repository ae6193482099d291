package dialog;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.IOException;
import java.net.Socket;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SoftphoneDialog implements RTP_actionListener,Commandable,AudioTrack.OnPlaybackPositionUpdateListener
{
	public static boolean bOnHook;

	static int running = 0;
	static Socket socket;
	public static boolean bBluetoothActive = false;
	public static boolean bBluetoothPending = false;

	static Vibrator vibrateManager = null;
	static PowerManager.WakeLock ringWl = null;

	static public AudioManager mAudioManager = null;
	
	/** debug log */
	private static final String TAG = SoftphoneDialog.class.getSimpleName();
    /** turn on or off debug logging **/
    static boolean bLog  = true;

    static boolean bLoudspeaker = false;

    /** common dialog events source */
	private SoftPhoneActivity softphoneDiaActivity = null;

	
	/** handset hook message */
	static int STATUS_MSG_HANDSET_HOOK = 0x30;
	
	int STATUS_MSG_NUMERIC_KEY;

	int STATUS_MSG_FUNCTION_KEY;

	int STATUS_MSG_MOUSE_KEY;

	/** connection thread status indicators */
	public static boolean bConnected = false;

	private boolean bSessionActive;
	/** threads for local api and fanvil events */
	static Thread localApiThread;
	static Thread fanvilEventThread;
	
	/** local api message semaphore */
	private final Semaphore available;
	 
	/** define the step between RTP packets */
	static int iRTPStep;

	/** define the port used to transmit RTP packets */
	static int iSendRTPPort;
	
	public SoftPhoneService softphone1;
	
	private Handler mHandler;
	private TimerTask timerTask3;
	public Session rtpSession;
	
	//easy debug
	static String strSubnetMask;
	static boolean bAutoDial;
	static boolean bRingOnAllDevices;
    static byte payloadType;
    static double dTimeDelay;
    static int iTimeStampIncrement;
	
	/**
	 * Releases call resources in a fixed order: the ring wake lock first, then a 72 command to the
	 * dialog, then the RTP session and worker threads.
	 */
	public void cleanup(){
		
		DBG_LOG("enter CLEANUP\n");
		if (ringWl != null) {

		    // A failed release is only logged, so ringWl is still cleared and cleanup carries on.
		    try {
				ringWl.release();
			} catch (Throwable th) {
                Log.e(TAG, "Release wakelock exception");
			}

		    ringWl = null;
		}

		// 0x48 is 72, which reaches the case that sends the two bytes {72, 2} through sendMsg.
		doCommand(0x48,null);

		/** reset vars */
		running = 0;
		// The flag is cleared before Stop(), so a second cleanup call does not stop the same
		// session again.
		if (bSessionActive) {
			DBG_LOG("RTPSession stop\n");
	    	bSessionActive = false;
	    	rtpSession.Stop();
		}

		// Each enable flag is cleared before its thread is interrupted, so a loop that wakes from
		// the interrupt sees it is disabled.
		bRecThreadEnable = false;
		if (bRecThreadRunning && recThread.isAlive()) recThread.interrupt();
		if (bRecThread2Running && recThread2.isAlive()) recThread2.interrupt();
		bRecvThreadEnable = false;
		if (recvThread != null && recvThread.isAlive()) recvThread.interrupt();
		bConnectThreadEnable = false;
		if (connectThread != null && connectThread.isAlive()) connectThread.interrupt();
		SoftPhoneApplication.getAppContext().hideNotification();	
		DBG_LOG("exit CLEANUP\n");
	}
	
	public void handleStop(){
		DBG_LOG("handleStop\n");
	}
	
	public void handleStart(){
		DBG_LOG("handleStart\n");
	}

	/**
	 * bActivityActive follows the activity's pause and resume.
	 */
	public void handlePause() {
		bActivityActive = false;
		DBG_LOG("handlePause\n");
	}
	
	public void handleRestart(){
		DBG_LOG("handleRestart\n");
	}
	
	public void handleResume(){
		bActivityActive = true;
		DBG_LOG("handleResume\n");
	}

	public void handleDestroy(){
		if (vibrateManager != null) {
			vibrateManager.cancel();
	    }
		DBG_LOG("handleDestroy\n");
	}	

	private static boolean bActivityActive = true;
	// handle public Commandable interface commands
	@Override
	public int doCommand(int iCmd, RegInfo iRegInfo) {
		int res = 0;
		byte subMsg[] = new byte[2];
		boolean bSendTwoHolds = false;
		
		switch(iCmd){
		case 1:
			// Keypad codes 1 to 9 send their own digit, code 10 sends 0, and codes 11 and 12 send
			// 10 and 11.
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)1;
			Log.e(TAG,"TX_DIGIT_1\n");
			break;
			
		case 2:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)2;
			break;
			
		case 3:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)3;
			break;
			
		case 4:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)4;
			break;
			
		case 5:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)5;
			break;
			
		case 6:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)6;
			break;
			
		case 7:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)7;
			break;
			
		case 8:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)8;
			break;
			
		case 9:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)9;
			break;
			
		case 10:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)0;
			break;
			
		case 11:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)10;
			break;
			
		case 12:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)11;
			break;

		case 13:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)0;
			break;
			
		case 14:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)2;
			break;
			
		case 15:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)1;
			break;
			
		case 16:
	    	if (bLog) {
	    		Log.e(TAG,"TX_KEY_SPEAKER\n");
	    	}
			
			// The audio mode is switched before the speaker key message goes out.
			// MODE_IN_COMMUNICATION needs API 11 or later; older devices get MODE_IN_CALL.
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)4;

			if (mAudioManager != null) {
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    	mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					Log.e(TAG,"MODE_IN_COMMUNICATION");
			    } else {
			    	mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					Log.e(TAG,"MODE_IN_CALL");
			    } 
			}
			
			break;
			
		case 17:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)3;
			break;
			
		case 18:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)5;
			break;

		case 19:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)17;
			break;

		case 20:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)18;
			break;

		case 21:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)19;
			break;

		case 22:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)20;
			break;

		case 23:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)21;
			break;

		case 24:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)22;
			break;

		case 25:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)1;
			break;

		// Codes 25 to 32 send the odd function values 1 to 15, and codes 33 to 40 send the even
		// values 2 to 16.
		case 33:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)2;
			break;

		case 26:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)3;
			break;

		case 34:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)4;
			break;

		case 27:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)5;
			break;

		case 35:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)6;
			break;

		case 28:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)7;
			break;

		case 36:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)8;
			break;

		case 29:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)9;
			break;

		case 37:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)10;
			break;

		case 30:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)11;
			break;

		case 38:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)12;
			break;

		case 31:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)13;
			break;

		case 39:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)14;
			break;

		case 32:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)15;
			break;

		case 40:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)16;
			break;

		// subMsg is never filled for 42 and 43, so the message sent is {0, 0}.
		case 42:
		case 43:
			break;

		case 72:
			subMsg[0] = (byte)72;
			subMsg[1] = (byte)2;
			break;

		case 97: // call park on
			DBG_LOG("enter park\n");
			bCallParked = true;
			return res;

		case 98: // call park off
			DBG_LOG("exit park\n");
			bCallParked = false;
			return res;

		case 99:
			return res;

		// Bluetooth SCO is restarted only when it was suspended by turning the loudspeaker on
		// (bBluetoothPending) and a headset is still connected. bBluetoothPending stays true
		// afterwards.
		case 95: // turn off loudspeaker, restore pending bluetooth
			if (mAudioManager != null) {
				bLoudspeaker = false;
				mAudioManager.setSpeakerphoneOn(false);
				SoftPhoneActivity.setLoudspeaker(false);

            	if (bBluetoothPending && SoftPhoneApplication.bBlueScoConnected) {
            		mAudioManager.setBluetoothScoOn(true);
                    
    				// A NullPointerException from startBluetoothSco is logged, and Bluetooth is
    				// still marked active.
    				try {
    					mAudioManager.startBluetoothSco();
    				}
    				catch (NullPointerException stop) {
                        Log.e(TAG, "BT start exception");
                        DBG_LOG("BT start exception\n");
    				}
    	    		bBluetoothActive = true;
    	    		bBluetoothPending = true;
            	}
			}
			break;

		// If Bluetooth is active, it is stopped and marked pending, so that code 95 can bring it
		// back when the loudspeaker goes off.
		case 96: // turn on loudspeaker, suspend active bluetooth
			if (mAudioManager != null) {
				bLoudspeaker = true;
				mAudioManager.setSpeakerphoneOn(true);
				SoftPhoneActivity.setLoudspeaker(true);
		    	if (bBluetoothActive) {
		    		try {
		    			mAudioManager.stopBluetoothSco();
		    		}
		    		catch (NullPointerException stop) {
		    			Log.e(TAG,"BT stop exception");
		    			DBG_LOG("BT stop exception\n");
		    		}
		    		mAudioManager.setBluetoothScoOn(false);
		    		bBluetoothActive = false;
		    		bBluetoothPending = true;
		    	}
			}
			break;

		case 118:
	    	if (bLog) {
	    		Log.e(TAG,"TX_HANDSET_DOWN bHandsfree "+bHandsfree+"\n");
	    	}
			
			subMsg[0] = (byte)STATUS_MSG_HANDSET_HOOK;
			subMsg[1] = (byte)0x00;

			// In handsfree mode the audio mode is left as it is when the handset goes down.
			if (!bHandsfree && mAudioManager != null) {
		    	mAudioManager.setMode(AudioManager.MODE_NORMAL);
		    	if (bLog) {
		    		Log.e(TAG,"onhook setMode MODE_NORMAL\n");
		    	}
			}
			bOnHook = true;			
			break;	
			
		case 116:
	    	if (bLog) {
	    		Log.e(TAG,"TX_HANDSET_UP bHandsfree "+bHandsfree+"\n");
	    	}
			
			subMsg[0] = (byte)STATUS_MSG_HANDSET_HOOK;
			subMsg[1] = (byte)0x01;
			// Both branches set MODE_RINGTONE; only the log text differs.
			if (bHandsfree) {
				if (mAudioManager != null) {
			    	mAudioManager.setMode(AudioManager.MODE_RINGTONE);
			    	if (bLog) {
			    		Log.e(TAG,"offhook hf setMode MODE_RINGTONE\n");
			    	}
				}
			}
			else {
				if (mAudioManager != null) {
			    	mAudioManager.setMode(AudioManager.MODE_RINGTONE);
			    	if (bLog) {
			    		Log.e(TAG,"offhook setMode MODE_RINGTONE\n");
			    	}
				}
			}
			
			// Taking the handset off hook brings the activity to the front when it is not in the
			// foreground. This uses softphoneDiaActivity, so setDialogActivity must have been
			// called first.
			if (!SoftPhoneActivity.bForeground) softphoneDiaActivity.goToFront();
			
			bOnHook = false;
			break;

		case 94:
			bRetryConnection = true;
			return res;
		
		default:
			return -1;			
		}
		
		sendMsg(subMsg);
		
		if (bSendTwoHolds) {
			mHandler.postDelayed(timerTask3, 500);;			
		}
		
    	return res;
	}
	
	/**
	 * Stores the service and starts the local API thread. The fanvil event thread is started only
	 * when the distributor is 10, and never when the local API thread failed to start, because
	 * every failure returns early.
	 */
	public void passSoftphone1 (SoftPhoneService softphone) {
		softphone1 = softphone;

		/** setup the local api client messaging thread */	
		try {
			localApiThread = new Thread(new LocalApiThread());
		} catch (Exception e) {
			e.printStackTrace();
			DBG_LOG("Create localApiThread failed.\n");
			return;
		}

        // bLocalApiThreadRunning is read before start(), so this message is logged whenever the
        // new thread has not yet set it.
        if (!bLocalApiThreadRunning) {
        	DBG_LOG("create localApiThread failed.\n");
        }

        try {
        	localApiThread.start();
        } catch (IllegalThreadStateException  e) {
    		DBG_LOG("localApiThread start failed already running\n");
    		return;
        } catch (Exception e) {
    		e.printStackTrace();
    		DBG_LOG("localApiThread start failed\n");
    		return;
        }
		DBG_LOG("Create localApiThread OK.\n");
		
		if(SoftPhoneApplication.getAppContext().getDistributor() == 10)
		{
			/** setup the fanvil event thread */
			try {
				fanvilEventThread = new Thread(new FanvilEventThread());
			} catch (Exception e) {
				e.printStackTrace();
				DBG_LOG("Create fanvilEventThread failed.\n");
				return;
			}
			
			try {
				fanvilEventThread.start();
			} catch (IllegalThreadStateException  e) {
				DBG_LOG("fanvilEventThread start failed already running\n");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				DBG_LOG("fanvilEventThread start failed\n");
				return;
			}
			DBG_LOG("Create fanvilEventThread OK.\n");
		}
	}

	static int iConnectThreadCount = 0;
    static boolean bHandsfree = false;
    static boolean bRetryConnection = false;
    static boolean bCallParked = false;
	/** define last connect message transmitted to dialog */
	static int iLastConnectMessage = 0;
    /** thread for connection to PBX */
    static Thread connectThread = null;
	static Thread recvThread;
	static boolean bConnectThreadEnable = false;
	static boolean bRecvThreadEnable = false;
    public static boolean bLocalApiThreadRunning = false;
    static boolean bRecThreadEnable = false;
    static boolean bRecThreadRunning = false;
    static boolean bRecThread2Running = false;
    static Thread recThread = null;
    static Thread recThread2 = null;
	// dialog connection flow
	// 0  start connecting to pbx
	// 1  connected to pbx 
	// 2  no LAN connection
	// 3  failed to connect to pbx
	// 4  failed to register to pbx
	// 7  registered to pbx
	public void sendConnectionMessage(int iState) {
    	
    	if (bLog){
    		Time t1 = new Time(Time.getCurrentTimezone());        	
    		t1.setToNow();
    		String strTime = t1.format("%c");
    		DBG_LOG("sendConnectionMessage " + iState  + " " + strTime + "\n");
    		Log.e(TAG,"sendConnectionMessage " + iState  + " " + strTime);
    	}
    	byte []subMsg = {(byte)3,(byte)iState};

		switch (iState) {
		case 0: // start connecting
			if (bLog) {
            	DBG_LOG("starting connection to pbx\n");
			}
			break;
		case 1: // connected to PBX
			if (bLog) {
            	DBG_LOG("connected to pbx\n");
			}
			break;
		case 2: // no lan
			if (bLog) {
            	DBG_LOG("no LAN connection\n");
			}
			break;
		case 3: // fail to connect
			if (bLog) {
            	DBG_LOG("failed to connect to pbx\n");
			}
			break;
		case 4: // fail to register
			if (bLog) {
            	DBG_LOG("failed to register to pbx\n");
			}
			break;
		case 7: // registered to PBX
			if (bLog) {
            	DBG_LOG("registered to pbx\n");
			}
			break;
		default:
			break;
		}
		
		// After a 4, 8 or 9 has been sent, later states are no longer forwarded to the dialog. Any
		// state below 10 still replaces the remembered one, so the next message after it gets
		// through again. For example, 4 then 0 then 1 sends only the 4 and the 1.
		if (iLastConnectMessage != 4 && iLastConnectMessage != 8 && iLastConnectMessage != 9){
			// only transmit if last message was not 4, 8 or 9
			sendApiMsg(subMsg);
		}
		
		// States of 10 and above are forwarded but never remembered, so they cannot change whether
		// later messages are suppressed.
		if (iState < 10){
			// remember last message
			iLastConnectMessage = iState;
		}
        SoftPhoneApplication.getAppContext().startPhoneService();        
	}

	private void closeSocket(){ 
    	try{ 
    		socket.close(); 
    	}catch(IOException e){
    		DBG_LOG("socket close IO failed\n");
    		e.printStackTrace(); 
    	} catch (Exception e) {
    		DBG_LOG("socket close3 failed\n");
    		e.printStackTrace();
 		} 
    } 

	public void setDialogActivity(SoftPhoneActivity dialogActivity){
		softphoneDiaActivity = dialogActivity;
	}


	/** api msgs */
	public int sendApiMsg(byte[] sendBuf){
		
    	if (softphoneDiaActivity != null){
		    try {
		    	available.acquire();
		    } 
			catch (InterruptedException e) {	
				e.printStackTrace();
				return -1;			
			}
	    	softphoneDiaActivity.receiveApiMsg(sendBuf, sendBuf.length);
	    	available.release();
			
	    	return 0;
    	}
		return -1;
	}
	

	
	/**
	 * Resets the call settings, closes any earlier socket and starts a new connect thread. Every
	 * call increments iConnectThreadCount, so a count above 0 on entry means an earlier connect
	 * was already started.
	 */
	public void autoConnect(AudioManager audoManager){
		bConnected = false;
		mAudioManager = audoManager;

		//easy debug for auto dial
		bAutoDial = false;
		strSubnetMask = "255.255.255.0";
		bRingOnAllDevices = false;
		payloadType = 8;
		dTimeDelay = 0.02;
		iTimeStampIncrement = 160;
		// The RTP step equals the timestamp increment, so 160 here. With payload type 18 it would
		// be 160 / 8 = 20. A step of 160 every 0.02 s gives 8000 timestamp units per second.
		iRTPStep = (iTimeStampIncrement);
		if (payloadType == 18) iRTPStep = iRTPStep/8;
		iSendRTPPort = 50000;

		
	    // The old socket is closed and set to null before the new connect thread starts, so that
	    // thread never sees the previous connection.
	    if (socket != null){
	    	try {
	    		socket.close();
	    	}
	    	catch (Exception e) {
	    		DBG_LOG("Failed to close socket\n");
	    	}
	    	socket = null;
	    }
	    initOutBuffer();
	    

	    if (iConnectThreadCount > 0){
	    	DBG_LOG("iConnectThreadCount " + iConnectThreadCount + "\n");
	    }
	    

	    // The count goes up even when creating or starting the thread fails below.
	    iConnectThreadCount ++;
	    try {
	    	connectThread = new Thread(new ConnectThread());
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	DBG_LOG("Create connectThread failed.\n");
	    	return;
	    }

		try {
			connectThread.start();
		} catch (IllegalThreadStateException  e) {
			DBG_LOG("connectThread start failed already running\n");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			DBG_LOG("connectThread start failed\n");
			return;
		}
		DBG_LOG("connectThread "  + connectThread.getId() + "\n");
	}

}
