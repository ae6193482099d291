package dialog;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.IOException;

//-----------------------------------------------------------------------------------
//
//  CLASS:     SoftphoneDialog
//
//-----------------------------------------------------------------------------------

public class SoftphoneDialog implements RTP_actionListener, Commandable, AudioTrack.OnPlaybackPositionUpdateListener {

	private static final String TAG = SoftphoneDialog.class.getSimpleName();

	public static boolean bBluetoothActive=false;
	public static boolean bBluetoothPending=false;
	public static boolean bPingedAlive=false;

	static Vibrator vibrateManager = null;
	static PowerManager pm=null;
	static PowerManager.WakeLock ringWl=null;
	static int ringWlCount=0;
	static boolean bLog=true;
	static int iRid=0;
	static boolean bLoudspeaker=false;

	public static AudioManager mAudioManager = null;

	boolean bFirst;

	static boolean bCallActive = false;
	static boolean bRemoteCall = false;

	static boolean bRecordSupported = false;
	static boolean bStopSupported = false;
	
	static boolean bRinging = false;


	/*Messages handled/missed/sent*/

	int STATUS_MSG_MOUSE_KEY;


	static double dTimeDelay;
	static int iTimeStampIncrement;
	static int iRTPStep;
    static byte payloadType;

	static boolean bRxOnly;
	static boolean bCanChangePayload;
	static boolean bMuteN;

	static String strRemoteIp;

	static public int iState = 0;
	static public int iOtherState = 0;
	Context context;

	private int bRequestAudioFocus = -1;
	private AFDChangeListener afdChangeListener;

	public void checkSpeaker() {

		// Only distributor 13 switches the mode here: ringtone mode when the loudspeaker is
		// selected, normal mode otherwise.
		if (SoftPhoneApplication.getAppContext().getDistributor()==13)
		{
	   	    if (mAudioManager != null && SoftPhoneActivity.bLoudspeaker) { 	
	   	    	mAudioManager.setMode(AudioManager.MODE_RINGTONE);
	   	    	if (bLog)Log.e(TAG, "checkSpeaker setMode MODE_RINGTONE\n");
	   	   }
	   	   else { 
	   		mAudioManager.setMode(AudioManager.MODE_NORMAL);
	   		if (bLog)Log.e(TAG, "checkSpeaker setMode MODE_NORMAL\n");
	   	} 
		}	 
	}


	void DisplayMsg(byte[] Msg, int nCount)
	{

	}

	/**
	 * Msg[2] selects the action: 0 stops ringing, any other value starts it. Either way the ring
	 * wake lock from a previous call is released first, so a repeated start acquires a fresh lock
	 * instead of stacking a second one.
	 */
	void StartStopRing(byte[] Msg) {
		String appName = SoftPhoneApplication.getAppContext().getPackageName();
		SoftPhoneApplication.getAppContext().getDistributor();


		if (ringWl!=null){
			try {
				ringWl.release();
			} catch (Throwable th) {  
				Log.e(TAG,"Release wakelock exception");
			}
			ringWl=null;
			// ringWlCount is 5 after a release and is reset to 0 on each acquire below.
			ringWlCount=5;
			vibrateManager.cancel();
			DBG_LOG("release ringWl - StartStopRing\n");
			Log.e(TAG,"release ringWl - StartStopRing");
		}

		if (bLog) {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			String strTime = t.format("%c");
			DBG_LOG("StartStopRing "+(int)Msg[2]+" "+strTime+"/"+iState+"/"+iOtherState+"\n");	
			Log.e(TAG, "StartStopRing "+(int)Msg[2]+" "+strTime+"/"+iState+"/"+iOtherState+"\n");
		}
		if (Msg[2] == 0) {
			bRinging = false;
			// Focus is kept in states 7 and 11. bRequestAudioFocus of -1 means no focus is held,
			// so abandoning happens at most once per request.
			if ((iState != 7) && (iState != 11) && mAudioManager!=null && bRequestAudioFocus != -1) {
			   
				if (bLog)Log.d(TAG, "abandon audio focus a "+bRequestAudioFocus+"/"+iState+"/"+iOtherState+"\n");	
				mAudioManager.abandonAudioFocus(afdChangeListener);
				bRequestAudioFocus = -1;
	
			   }				
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
	
				// SCO is torn down only when the player was still running and iState is 0.
				// Otherwise the Bluetooth link is left for the call that follows.
				if (mAudioManager!=null && iState==0) {
					   if (SoftPhoneApplication.bBlueScoConnected) 
				   	   {
	
						   if (bBluetoothActive) {
								try {	   	
									   mAudioManager.stopBluetoothSco();
								} catch (java.lang.NullPointerException e) {
									   Log.e(TAG, "BT stop exception");
									   DBG_LOG("BT stop exception\n");
						   	    }
								mAudioManager.setBluetoothScoOn(false);
								bBluetoothActive = false;
								Log.d(TAG, "setBluetoothScoOff after mediaplayer in startStopRing\n");
						   }
				       }
					bBluetoothPending = false;
				}
	
	
			}
		}
		else {
			bRinging = true;

			// Request audio focus for playback
			if (mAudioManager != null) {

				// Focus is requested only when transient focus is not already recorded, so
				// repeated start messages do not stack requests.
				if (bRequestAudioFocus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
					int result = mAudioManager.requestAudioFocus(afdChangeListener,
							// Use the ring stream.
							AudioManager.STREAM_RING,
							// Request transient focus.
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						bRequestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
						if (bLog)Log.d(TAG, "RING1 audiofocus granted\n");
					}
					else {
						// could not get audio focus.
						Log.e(TAG, "RING1 audiofocus not granted in StartStopRing\n");
					}
				}

				int ringerMode = mAudioManager.getRingerMode();
				if (SoftPhoneApplication.getAppContext().getVibrate()){
					// Vibration needs the app setting and either vibrate ringer mode, or normal
					// mode with the system "vibrate when ringing" flag set to 1.
					if ((ringerMode == AudioManager.RINGER_MODE_VIBRATE) || (ringerMode == AudioManager.RINGER_MODE_NORMAL && Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1)) {
						// With repeat index 0 the pattern loops: no delay, vibrate 1000 ms, pause
						// 3000 ms, until cancel() on stop.
						long[] pattern = {0, 1000, 3000}; // OFF/ON/OFF/ON...
						vibrateManager.vibrate(pattern, 0);
					}
				}

				bPingedAlive=false;
		   	    if (ringWl==null) {
		   		    // Wakes the screen for the incoming ring. It is created only when no lock is
		   		    // held, so at most one ring lock exists.
		   		    ringWl=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "amiba");
		   		    ringWl.acquire();
		   		    DBG_LOG("acquire ringWl - StartStopRing\n");
				    Log.e(TAG, "acquire ringWl - StartStopRing");
		   	    }
		   	    ringWlCount=0;
				if (SoftPhoneApplication.bBlueScoConnected) 
				{
					if (!bBluetoothActive) 
					{
						mAudioManager.setBluetoothScoOn(true);
						mAudioManager.startBluetoothSco();
						bBluetoothActive=true;
						Log.d(TAG, "setBluetoothScoOn before mediaplayer in startStopRing\n");
					}	   
				}
				// Pending is set even without a connected headset, and it is cleared again only on
				// the stop paths.
				bBluetoothPending=true;

				Uri uri = null;
				Ringtone r=null;

				String  ringTonePath=SoftPhoneApplication.getAppContext().getRingTone();
				// The bundled ring resource is used when no ringtone path is configured or when
				// RingtoneManager returns no Ringtone for it.
				if (ringTonePath.length()>0) {
					uri = Uri.parse(ringTonePath);
					r = (Ringtone) RingtoneManager.getRingtone(SoftPhoneApplication.getAppContext() ,uri);
				}
				if (r==null) uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s3102);

				// Outside normal ringer mode nothing is played. Silent or vibrate mode only stops
				// any running player, and vibration above is the only signal.
				if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
				else
				{			
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
					}
					mediaPlayer = new MediaPlayer();

					try {				
						mediaPlayer.setDataSource(context, uri);
						if (SoftPhoneApplication.bBlueScoConnected) 
						{
							// With a SCO headset connected the ring plays on the voice-call
							// stream, because SCO audio is routed on that stream.
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							Log.e(TAG, "set STREAM_VOICE_CALL in startStopRing\n");
						}
						else  			  
						{
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
							Log.e(TAG, "set STREAM_RING in startStopRing\n");
						}
						mediaPlayer.prepare();
						// Looping continues until a stop message or stopTone(). Setup errors are
						// only printed, so the ring can be silent while the reply still reports it
						// as started.
						mediaPlayer.setLooping(true);
						mediaPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
			}
		}
		// The reply to the ring message is {5, 0} after a start and {5, 1} after a stop.
		byte [] subMsg= new byte[2];
		subMsg[0]=5;
		if (Msg[2]!=0){
		    subMsg[1]=0;	
		}else subMsg[1]=1;
			

		sendApiMsg(subMsg);
	}

	/**
	 * Checks if there's an active call
	 * @return {boolean}
	 */
	public static boolean isCallActive() {
		return bCallActive;
	}

	/**
	 * Keycode 0 sends on-hook (5) and 1 sends off-hook (4). Other keycodes send nothing.
	 */
	public void handleKeyup(int keycode) {
		byte [] msg= new byte[2];

		switch (keycode) {
		case 0: {
			msg[0]=(byte)STATUS_MSG_MOUSE_KEY;
			msg[1]=(byte)5;
			sendMsg(msg);
			DBG_LOG("ON HOOK\n");	
					
			break;
		}
		case 1: {
			msg[0]=(byte)STATUS_MSG_MOUSE_KEY;
			msg[1]=(byte)4;
			sendMsg(msg);
			DBG_LOG("OFF HOOK\n");	
			
			break;
		}	

		default: {
		}
		}
	}

	/**
	 * Msg[2] is 1 to start and 0 to stop. Any other value returns -1 without changing the audio
	 * mode. For message types 8, 9 and 11, Msg[3] selects the codec and Msg[4] the frame length.
	 */
	int startStopChat(byte[] Msg) {
		bCanChangePayload=false;
	   	bRxOnly=false;

		Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();
		String strTime = t.format("%c");
		DBG_LOG(strTime + " StartStopChat " + (int)Msg[2] + "\n");


		switch (Msg[2]) {
		case 0: {
			
			stopRec();

			bCallActive = false;
			bRemoteCall = false;
			bRecordSupported = false;
			bStopSupported = false;

			if (bLog)Log.e(TAG, "STOP CHAT");

			int iDist = SoftPhoneApplication.getAppContext().getDistributor();
			if (iDist != 13 && iDist != 10 ) {
				if (mAudioManager != null) {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					if (bLog)Log.e(TAG, "STOP CHAT setMode MODE_NORMAL");
					}
				}
			DBG_CHECK_LOG();

			break;

		}
		case 1: { 
			if (bLog)Log.d(TAG, "START CHAT");

			byte[] subMsg = new byte[2];
			subMsg[0] = 5;
			subMsg[1] = (byte) 3;	
			sendApiMsg(subMsg);

			bCanChangePayload=true;
	   		bMuteN=false;
			// For these message types the codec is fixed by the message, so payload changes are
			// disabled again.
			if (Msg[1]==8||Msg[1]==9||Msg[1]==11) {
				bCanChangePayload=false;
				switch (Msg[3]) {
				case 0:
					// Payload types are the static RTP numbers: 8 is PCMA, 0 is PCMU, 18 is G.729.
					// Unknown codec values fall back to G.729.
					payloadType = 8;
					DBG_LOG("Codec: G711_ALAW\n");	
					if (bLog)Log.e(TAG, "Codec: G711_ALAW\n");
					break;
				case 1:
					payloadType = 0;
					DBG_LOG("Codec: G711_ULAW\n");	
					if (bLog)Log.e(TAG, "Codec: G711_ULAW\n");
					break;
				case 2:
					payloadType = 18;
					DBG_LOG("Codec: G729_8K\n");	
					break;
				default:
					payloadType = 18;
					DBG_LOG("Codec: G729_8K\n");	
					break;
				}

				switch (Msg[4]) {
				case 0:
					// Each delay is slightly under the frame length, for example 19.5 ms for a 20
					// ms frame. Msg[4] value 2 is not listed and gets the 40 ms default.
					dTimeDelay = 0.009; // 9msec
					iTimeStampIncrement = 80 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
					iRTPStep=80;
					break;
				case 1:
					dTimeDelay = 0.0195;// 20 ms
					iTimeStampIncrement = 160 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
					iRTPStep=160;
					if (payloadType == 18) { 
						// At 8 kbit/s a 20 ms G.729 frame is 20 bytes, while the timestamp still
						// advances 160 samples.
						iRTPStep= 20;
						DBG_LOG("RTP step: "+Integer.toString(iRTPStep)+"\n");
					}
					break;
				case 3:
					dTimeDelay = 0.0395; // 40ms
					iTimeStampIncrement = 320 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
					iRTPStep=320;
					break;
				default:
					dTimeDelay = 0.0395; // 40 ms
					iTimeStampIncrement = 320 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
					iRTPStep=320;
					break;
				}

				// Receive-only is read from Msg[8], and only for type 9.
				if (Msg[1]==9) bRxOnly=(Msg[8]!=0);

				initOutBuffer();
			}

			   if (mAudioManager != null) {
				   int iDist = SoftPhoneApplication.getAppContext().getDistributor();
				   // Distributor 13 leaves the mode to checkSpeaker(). Distributor 10 uses
				   // communication mode, and all others use the speaker setting plus in-call mode.
				   if (iDist == 13) {
					   if (bFirst) {
					   }
					} else if (iDist == 10) {
					   mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					   if (bLog)Log.e(TAG, "setMode MODE_IN_COMMUNICATION");
					}
	
					else { 
						if (bLoudspeaker) mAudioManager.setSpeakerphoneOn(true);
						else mAudioManager.setSpeakerphoneOn(false);
						if (SoftPhoneActivity.bSamsungS4)
						{
							mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							if (bLog)Log.e(TAG, "S4 setMode MODE_IN_COMMUNICATION");
						}else{						
							mAudioManager.setMode(AudioManager.MODE_IN_CALL);
							if (bLog)Log.e(TAG, "setMode MODE_IN_CALL");
						}
					} 
			   }

			// The call counts as active only if recording started. On failure -1 is returned with
			// the audio mode already switched.
			if (startRec(false) < 0)
				return -1;
			else {
				bCallActive = true;
				bRemoteCall = false;
				bRecordSupported = false;
				bStopSupported = false;
			}

			break;
		}	

		default:
			return -1;
		}

       if (Msg[2]==1)
    	    DBG_LOG("VOICE SOLO true\n");
        else	
    	    DBG_LOG("VOICE SOLO false\n");
		return 0;
	}

	
	int startPeer2PeerChat(byte[] Msg) {
		bRxOnly=false;
		bCanChangePayload=false;
	   	bMuteN=false;
	   	// Only type 11 starts anything. Other types still return 0 without starting a call.
	   	if (Msg[1]==11) {
	   		DBG_LOG("in startPeer2PeerChat after 11\n");
	        // Each byte is masked with 0xff so octets above 127 print unsigned. For example
	        // (byte)0xC0 becomes 192 and not -64.
	        strRemoteIp=Integer.toString((Msg[2]&0xff))+"."+Integer.toString((Msg[3]&0xff))+"."+Integer.toString((Msg[4]&0xff))+"."+Integer.toString((Msg[5]&0xff));
	        DBG_LOG(strRemoteIp);			
	   		// Codec and frame mapping match startStopChat but read Msg[6] and Msg[7].
	   		switch (Msg[6]) {
	   		   case 0:
	   	   		payloadType = 8;
	   	   	    DBG_LOG("Codec: G711_ALAW\n");	
	   	   	    if (bLog)Log.e(TAG, "Codec PP: G711_ALAW\n");
	   		   break;
	   		   case 1:
	   	   		payloadType = 0;
	   	   	    DBG_LOG("Codec: G711_ULAW\n");	
	   	   	    if (bLog)Log.e(TAG, "Codec PP: G711_ULAW\n");
	   		   break;
	   		   case 2:
	   	   		payloadType = 18;
	   	   	    DBG_LOG("Codec: G729_8K\n");	
	   		   break;
	   		   default:    
	   	   		payloadType = 18;
	   	   	    DBG_LOG("Codec: G729_8K\n");	
	   		   break;
	   		}   

	   		switch (Msg[7]) {
	   		   case 0:
	   	   		dTimeDelay = 0.009; // 9msec
	   	   		iTimeStampIncrement = 80 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
	   	   		iRTPStep=80;
	   		   break;
	   		   case 1:
	   	   		dTimeDelay = 0.0195;// 20 ms
	   	   		iTimeStampIncrement = 160 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
	   	   		iRTPStep=160;
	 			if (payloadType == 18) { 
					iRTPStep= 20;
		   	   		DBG_LOG("RTP step: "+Integer.toString(iRTPStep)+"\n");
	 			}
	   		   break; 
	   		   case 3:
	   	   		dTimeDelay = 0.0395; // 40ms
	   	   		iTimeStampIncrement = 320 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
	   	   		iRTPStep=320;
	   		   break;
	   		   default:    
	   	   		dTimeDelay = 0.0395; // 40 ms
	   	   		iTimeStampIncrement = 320 ; //8000 Hz -> 80=10ms, 160=20ms, 320 =40ms
	   	   		iRTPStep=320;
	   		   break;
	   		}
			initOutBuffer();
			
			if (startRec(true) < 0)
				return -1;
			else {
				bCallActive = true;
				bRemoteCall = true;
				bRecordSupported = false;
				bStopSupported = false;
			}

			
	   	}
		DBG_LOG("VOICE SOLO P-P true\n");	  		
		return 0;
	}

	
	/**
	 * One player is shared by ring and tone playback, so starting either stops the other.
	 */
	MediaPlayer mediaPlayer;

	void stopTone() {
		if (mediaPlayer != null) {
	 		mediaPlayer.stop();
	 		mediaPlayer.release();
	 		mediaPlayer = null;
		}
	}

	/**
	 * Any current player is stopped first, even for an unknown tone id, which then returns with
	 * nothing playing.
	 */
	void StartStopTone(byte[] Msg) {
		String appName = SoftPhoneApplication.getAppContext().getPackageName();
		DBG_LOG("StartStopTone "+(int)Msg[2]+"\n");
		if (bLog)Log.d(TAG,"StartStopTone "+(int)Msg[2]+"\n");

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (Msg[2] == 0) {
			// Focus and Bluetooth are kept in states 2, 3, 5 and 11.
			if ((iState != 5)
			&& (iState != 2)
			&& (iState != 3)
			&& (iState != 11)
			&& mAudioManager != null){
				if (bRequestAudioFocus != -1) {
					if (bLog)Log.d(TAG, "abandon audio focus c "+bRequestAudioFocus+"/"+iState+"/"+iOtherState+"\n");
					mAudioManager.abandonAudioFocus(afdChangeListener);
					bRequestAudioFocus = -1;
				} 

		   	    // SCO is stopped here only when no SCO headset is reported connected.
		   	    if (!SoftPhoneApplication.bBlueScoConnected)
		   	    {
		   	    	if (bBluetoothActive) {
				   		 try { 	   
				   			 mAudioManager.stopBluetoothSco();
				   	     } catch (java.lang.NullPointerException e) {
				   		 Log.e(TAG, "BT stop exception");
					     DBG_LOG("BT stop exception\n");
		   	     	}
		   	     	mAudioManager.setBluetoothScoOn(false);
		   	     	bBluetoothActive=false;
		   	     	Log.d(TAG,"setBluetoothScoOff in StartStopTone\n");
		   	        }
		   	     }
		   	     bBluetoothPending=false;			 
		   	}
		}
		else {
			Uri uri = null;
			// Several tone ids share one sound, for example 1, 11, 12 and 17 all play s5101. iRid
			// records the resource chosen.
			switch (Msg[2]) {
			
			case 1:
			case 11:
			case 12:
			case 17:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5101);
				iRid=R.raw.s5101;
				break;
			case 2:
			case 13:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5102);
				iRid=R.raw.s5102;
				break;
			case 3:
			case 14:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5103);
				iRid=R.raw.s5103;
				break;
			case 4:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5104);
				iRid=R.raw.s5104;
				break;
			case 5:
			case 9:
			case 10:
			case 15:
			case 16:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5105);
				iRid=R.raw.s5105;
				break;
			case 6:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5106);
				iRid=R.raw.s5106;
				break;
			case 7:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5107);
				iRid=R.raw.s5107;
				break;
			case 8:
				uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s5108);
				iRid=R.raw.s5108;
				break;
			default:
				DBG_LOG("got unknown tone "+(int)Msg[2]+"\n");
				return;
			}

			if (mAudioManager != null){
				if (bRequestAudioFocus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
					int result = mAudioManager.requestAudioFocus(afdChangeListener,
							// Use the ring stream.
							AudioManager.STREAM_RING,
							// Request transient focus.
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						bRequestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
						if (bLog)Log.d(TAG, "RING2 audiofocus tone granted\n");
					} else {
						// could not get audio focus.
						Log.e(TAG, "RING2 audiofocus tone not granted\n");
					}

					// SCO is started only when focus was newly requested. If focus is already
					// held, the existing routing is kept.
					if (SoftPhoneApplication.bBlueScoConnected) 
					{
						if (!bBluetoothActive)
						{
							mAudioManager.setBluetoothScoOn(true);
							mAudioManager.startBluetoothSco();
							bBluetoothActive=true;
							Log.d(TAG, "setBluetoothScoOn before mediaplayer in StartStopTone\n");
						}	
					}
					bBluetoothPending=true;
				}
			}

			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(context, uri);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.prepare();
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
