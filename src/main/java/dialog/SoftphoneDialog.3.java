package dialog;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;


/**
 * Softphone dialog state holder; nearly all state is static, so every instance shares it and each
 * constructor call resets it for the whole process.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable, AudioTrack.OnPlaybackPositionUpdateListener {



	static boolean bEndPlay ;//Playing wav file completed
	static boolean bEndRec;
	public static boolean bOnHook;
	static byte[] flashLCDMsg;
	static boolean bErrCode = false;
	static Thread recvThread = null;
	static Thread localApiConnThread = null;
	static Thread connectThread = null;
	static Thread recThread = null;

	
	static boolean bStartTone; //Start or stop features tone
	static boolean bCanPlay;

	static boolean bMicMute;
	static boolean bPlayCanClose;
	static boolean bRecCanClose;

	static boolean bDTMF;
	static boolean bCanGenDTMF;
	static boolean bDTMFSoundThread;

	static boolean bAutoDial;

    static boolean bUsbPhoneOpen;
    static boolean bUsbTone;	

	static boolean bLoadGif;
	static boolean bShowIPSetDlg;
	static boolean bSendFunKey;

	static boolean bCanChangePayload;
	static boolean bRxOnly;// only playback, no record
	static boolean bRingOnAllDevices;// if set to true, ring on all devices (HANDSET, HANDSFREE, HEADSET)
	static boolean bWirelessSpeaker;
	static boolean bWirelessInBase;

	static int iSaveBufIndex;	
	static int iSendBufIndex;	
	static int iRecycle;
	static int iRecycle2;
	
	static int iRecvBufIndex;	
	static int iPlayBufIndex;	
	static byte[] rBuffer ;

	static int iServerActiveIp;
	static int iFlashIndex;

	static int iMicID;
	static int iSpeakerID;
	
	static Thread rtpSendThread = null;
	static Thread localApiThread = null;

	static int iDefaultVol;
	static boolean bWireless;

	static boolean bIsEncrypt;

	static Socket socket;
	static SocketChannel pbxSocketChannel;

	static ByteArrayOutputStream sockout ;
    static ByteArrayInputStream sockin ;


	static Vibrator vibrateManager = null;

	static PowerManager pm = null;
	static PowerManager.WakeLock wl = null;
	static PowerManager.WakeLock ringWl = null;

	static ConnectivityManager connectivityManager;

	static boolean bMessageN;
	static boolean bMuteN;
	static boolean bRedialN;
	static boolean bParkN;
	static boolean bForwardN;
	static boolean bHoldN;	

	static boolean bMessageBox;

	public static boolean bConnected = false;

	static int iConnectTime;

	//share between app and softphoneLib
	final int TX_DIGIT_1 = 1;
	final int TX_DIGIT_2 = 2;
	final int TX_DIGIT_3 = 3;
	final int TX_DIGIT_4 = 4;
	final int TX_DIGIT_5 = 5;
	final int TX_DIGIT_6 = 6;
	final int TX_DIGIT_7 = 7;
	final int TX_DIGIT_8 = 8;
	final int TX_DIGIT_9 = 9;
	final int TX_DIGIT_0 = 10;
	final int TX_DIGIT_STAR = 11;
	final int TX_DIGIT_HASH = 12;
	final int TX_KEY_LEFT = 13;
	final int TX_KEY_UP = 14;
	final int TX_KEY_RIGHT = 15;
	final int TX_KEY_SPEAKER = 16;
	final int TX_KEY_DOWN = 17;
	final int TX_KEY_ONHOOK = 18;
	final int TX_KEY_MESSAGE = 19;
	final int TX_KEY_MUTE = 20;
	final int TX_KEY_REDIAL = 21;
	final int TX_KEY_PARK = 22;
	final int TX_KEY_FORWARD = 23;
	final int TX_KEY_HOLD = 24;
	final int TX_KEY_L1 = 25;
	final int TX_KEY_L2 = 26;
	final int TX_KEY_L3 = 27;
	final int TX_KEY_L4 = 28;
	final int TX_KEY_L5 = 29;
	final int TX_KEY_L6 = 30;
	final int TX_KEY_P7 = 31;
	final int TX_KEY_P8 = 32;
	final int TX_KEY_P9 = 33;
	final int TX_KEY_P10 = 34;
	final int TX_KEY_P11 = 35;
	final int TX_KEY_P12 = 36;
	final int TX_KEY_P13 = 37;
	final int TX_KEY_P14 = 38;
	final int TX_KEY_CONFER = 39;
	final int TX_KEY_PICKUP = 40;
	final int TX_GET_VERSION = 41;



	/**
	 * Event codes received from the exchange; 0 means no event.
	 */
	int RX_NULL_EVENT = 0;
	int RX_CONNECTING_TO_PABX = 1;
	int RX_FAILED_TO_CONNECT = 2;
	int RX_FAILED_TO_REGISTER = 3;
	int RX_EXTENSION = 4;        
	int RX_ACTIVATE = 5;        
	int RX_RINGING = 6;        
	int RX_CALLING = 7;        
	int RX_BUSY = 8;        
	int RX_CONNECTED = 9;        
	int RX_INTERNAL_DIALLING = 10;    
	int RX_TERMINATED = 11;        
	int RX_INVALID_NUMBER = 12;    
	int RX_ON_HOLD = 13;        
	int RX_EXTERNAL_DIALLING = 14;  
	int RX_PASSED_TO = 15;        
	int RX_TRANSFERRED_FROM = 16;    
	int RX_CLEARED = 17;        
	int RX_UNABLE_TO_TRANSFER = 18;  
	int RX_CONFER = 19;        
	int RX_UNABLE_TO_CONFERENCE = 20;
	int RX_NO_LINES_AVAILABLE = 21;  
	int RX_PARKED = 22;        
	int RX_PARKED_ON_LINE = 23;    
	int RX_DO_NOT_DISTURB = 24;    
	int RX_ON_DND = 25;        
	int RX_DIVERT = 26;        
	int RX_MESSAGE_WAITING = 27;    
	int RX_INTRUDED = 28;        
	int RX_UNABLE_TO_INTRUDE = 29;    
	int RX_BEING_PAGED = 30;        
	int RX_UNABLE_TO_PAGE = 31;    
    
    /** 
     *Constructor
     */
    public SoftphoneDialog(Context context)
    {
		// Codes 32 and up are assigned here rather than at the declarations; their values must
		// still match the numbering in the other program that shares them.
		RX_PAGING = 32;
		RX_PAGE_COMPLETE = 33;
		RX_CALL_BACK = 34;
		RX_LINE = 35;
		RX_CANCEL = 36;
		RX_PROCEEDING = 37;
		RX_NOT_CONNECTED = 38;
		RX_REJECTED = 39;
		RX_RETURNING_FROM_HOLD = 40;
		RX_ACCESSED_DENIED = 41;
		RX_NUMBER_BUSY = 42;
		RX_NUMBER_NOT_IN_USE = 43;
		RX_NO_CALLS_PRESENT = 44;
		RX_RETURNING_FROM = 45;
		RX_RETURNING_FROM_PARK = 46;
		RX_ACCESS_DENIED = 47;
		RX_WAITING = 48;
		RX_PERSONAL_ADDR_BOOK = 49;
		RX_NEW_ENTRY = 50;
		RX_MODIFY_ENTRY = 51;
		RX_DELETE_ENTRY = 52;
		RX_ADDRESS_BOOK_FULL = 53;
		RX_NO_ENTRIES = 54;
		RX_CALL_DIVERSION = 55;
		RX_MAILBOX_SETTINGS = 56;
		RX_DIVERT_ALL = 57;
		RX_DIVERT_ON_BUSY = 58;
		RX_DIVERT_NO_ANSWER = 59;
		RX_DIVERT_OUT_OF_SERVICE = 60;
		RX_NETWORK_EXTN_GROUPS = 61;
		RX_DISABLED = 62;
		RX_ENABLED = 63;
		RX_WELCOME_MESSAGE = 64;
		RX_HOLD_MESSAGE = 65;
		RX_GREETING_AND_CLEAR = 66;
		RX_MESSAGE_LIST = 67;
		RX_PLAY = 68;
		RX_RECORD = 69;
		RX_DELETE = 70;
		RX_VOICE_MAIL = 71;
		RX_EXTENSION_LIST = 72;
		RX_DEFAULT_GROUP_NAME = 73;
		RX_EXTERNAL_NUMBER = 74;
		RX_AUTO_ATTENDANT_MESSAGE = 75;
		RX_RECORDED_LIST = 76;
		RX_MAILBOX_EMPTY = 77;
		RX_SETUP_VOICE_MAIL = 78;
		RX_INTRO_MESSAGE = 79;
		RX_BUSY_MESSAGE = 80;
		RX_RINGING_VOLUME = 81;
		RX_SPEAKER_VOLUME = 82;
		RX_HANDSET_VOLUME = 83;
		RX_LCD_CONTRAST = 84;
		RX_HEADSET_VOLUME = 85;
		RX_CHANGE_LANGUAGE = 86;
		RX_ENGLISH = 87;
		RX_DUTCH = 88;
		RX_SPANISH = 89;
		RX_GERMAN = 90;
		RX_FRENCH = 91;
		RX_FLEMISH = 92;

		RX_DEFINE_FUNCTION_KEYS = 93;
		RX_REDEFINE_KEYS = 94;
		RX_RESET_ALL_KEYS = 95;
		RX_DO_YOU_WISH_TO_SET = 96; // e.g. call diversion or
		// ringing volume
		RX_KEYPAD_TONES = 97;
		RX_PHONE_SETTINGS = 98;
		RX_PHONE_SOFTWARE = 99;
		RX_PARKED_LIST = 100;
		RX_HELD_CALL_LIST = 101;
		RX_RECEIVE_PAGE_CALLS = 102;
		RX_AUTO_ANSWER = 103;
		RX_SHOW_CLI_NUMBER = 104;
		RX_CHANGE_PIN_CODE = 105;
		RX_ENTER_OLD_PIN_CODE = 106;
		RX_ENTER_NEW_PIN_CODE = 107;
		RX_VERIFY_NEW_PIN_CODE = 108;
		RX_INVALID_PIN_CODE = 109;
		RX_PIN_CODE_CHANGED = 110;
		RX_ERROR_CHANGING_PIN = 111;
		RX_ENTER_PIN_CODE = 112;
		RX_CHARACTER_MAP = 113;
		RX_IP_ADDRESS = 114;
		RX_LIST_OF_CALLS = 115;
		RX_MISSED_CALL_LIST = 116;
		RX_DIALLED_NUMBER_LIST = 117;
		RX_RECEIVED_CALL_LIST = 118;
		RX_ALARM_CALL = 119;

		/* Messages *from* headset controller *to* other side */
		STATUS_MSG_HEARTBEAT = 0x10;
		STATUS_MSG_NUMERIC_KEY = 0x20;
		STATUS_MSG_FUNCTION_KEY = 0x21;
		STATUS_MSG_MOUSE_KEY = 0x22;
		STATUS_MSG_FUNCTION_KEY_DP = 0x23;
		APP_SPECIFIC_KEY_PRESSED = 0x25;
		STATUS_MSG_HANDSFREE_HOOK = 0x31;
		STATUS_MSG_HEADSET_HOOK = 0x32;
		STATUS_MSG_HEADSET_CON = 0x33;
		STATUS_MSG_BACK_IN_SERVICE = 0x40;
		STATUS_MSG_REGISTRATION_REQ = 0x42;
		STATUS_MSG_REPORT_SSRC = 0x44;

		/* Messages *to* headset controller *from* other side */
		CMD_MSG_DL_PARAM_I = 0x01;
		CMD_MSG_DL_PARAM_II = 0x02;     
		CMD_MSG_DL_PARAM_III = 0x03;    
		CMD_MSG_DL_PARAM_IV = 0x04;    
		CMD_MSG_DL_PARAM_V = 0x05;     
		CMD_MSG_DL_PARAM_VI = 0x06;    

		CMD_MSG_HEARTBEAT = 0x10;
		CMD_MSG_REDEF_CHAR = 0x11;
		CMD_MSG_UPDATE_LCD = 0x12;
		CMD_MSG_HORIZ_SCROLL = 0x13;
		CMD_MSG_VERT_SCROLL = 0x14;
		CMD_MSG_MODIFY_CONTRAST = 0x16;
		CMD_MSG_FLASH_LCD_CHAR = 0x17;
		CMD_MSG_STOP_FLASH = 0x18;
		CMD_MSG_CLEAR_LCD = 0x19;
		CMD_MSG_SET_BACKLIGHT = 0x1B;
		CMD_MSG_FADE_BACKLIGHT = 0x1A;
		CMD_MSG_HEARTBEAT_II = 0x1C;

		CMD_MSG_DEFINE_LED_CADENCE = 0x20;
		CMD_MSG_UPDATE_LED_CADENCE = 0x21;

		CMD_MSG_START_STOP_RING = 0x31;
		CMD_MSG_CHANGE_RING_VOL = 0x32; 

		CMD_MSG_HANDSFREE_CONTROL = 0x40;
		CMD_MSG_SPEAKER_MUTE = 0x41;
		CMD_MSG_HANDSFREE_VOL_CONTROL = 0x42; 
		CMD_MSG_HANDSET_VOL_CONTROL = 0x43;
		CMD_MSG_HEADSET_VOL_CONTROL = 0x44; 
		CMD_MSG_MIC_MUTE = 0x45;
		CMD_MSG_HANDSET_SPEAKER_MUTE = 0x46; 
		CMD_MSG_HEADSET_SPEAKER_MUTE = 0x48;

		CMD_MSG_HEADSET_STATUS_REQ = 0x50;

		CMD_MSG_START_STOP_TONE = 0x51;
		CMD_MSG_BEEP_KEY = 0x52;

		CMD_MSG_ACTIVATE_VOICE_PATH_SERVER = 0x60;
		CMD_MSG_DTMF_GEN = 0x61;
		CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE = 0x62;
		CMD_MSG_REGISTRATION_RESP = 0x63;
		CMD_MSG_SET_RTP_PORT = 0x64;
		CMD_MSG_SET_RTP_EVENT_PAYLOAD_TYPE = 0x65;

		CMD_MSG_REDEFINE_RING_CADENCE = 0x70;
		CMD_MSG_REDEFINE_TONE_CADENCE = 0x71;

		CMD_MSG_SET_FUNCTION_KEY_LABEL = 0x83;

		CMD_MSG_PRIME_SOFTPHONE_AUTO_ANSWER = 0x87;

		CMD_MSG_APP_MISSED_CALLS_NOTIFY = 0x88;
		CMD_MSG_APP_VOICE_MAILS_NOTIFY = 0x89;

		CMD_MSG_APP_SEND_STATE = 0x8B;

		CMD_MSG_APP_SEND_LED = 0x8C;

		CMD_MSG_GET_PUSH_DATA =0x8E;

		CMD_MSG_RESET = 0xCC; 

		MAX_REPORTED_RETRANS = 15;

		MAX_LOGFILE_LENGTH = 128000;

		bFailHttp = false;
		iAppChange = false;
		iDumpPackets = 0;

		toneGenerator = null;
		mediaPlayer =null;


		softphone1 = null;
		rtpSession = null;
		bSessionActive = false;
		strSessionid = null;
		strCidx =null;
		strChallenge = null;
		bHttpLoggedIn = false;

		client = null;
		cm =null;


		iMaxDigits = 10 ;
		// 1120 shorts = 140 ms * 8 samples/ms; iMaxDigitShorts, iReadbufShorts, iSamplesPerMs and
		// iReadBufDuration must change together.
		iMaxDigitShorts = 1120 ; //140ms for 8000 samples/second

		iReadbufShorts=1120 ; //140 msec for 8000 samples/second
 
		iSamplesPerMs = 8;
		// 125000 ns per sample is 1e9 / 8000, matching iSamplesPerMs = 8.
		iNsPerSample = 125000 ;
		iReadBufDuration = 140;
		iWavHeaderLength = 44 ;

		iDigitWriteIndex=0;
		iDigitReadIndex=0;

		// Must equal the number of entries in dtmfFile and dtmfFileResources (12: ten digits plus
		// two more).
		iNumDigits = 12 ; // number of different DTMF digits to play 
		partMsg = null ;
		iRetransmits = 0;
		iMissedCalls = 0;

		lVoiceMails = 0L;

		// 2880 is three times iBufferSizeG711 (960).
		audioBufferSize = 2880 ;
		NUM_PKT_TIMES = 12;
		iNumOutSoundBufs = 24 ;
		iMinNumOutSoundBufs = 8;
		outSoundInPtr = 0 ;
		outSoundInPtrMinus1 = 0 ;
		outSoundOutPtr = 0 ;
	
		iNumInSoundBufs = 16 ;
		inSoundInPtr = 0;
		inSoundOutPtr = 0;
		rtpRxTime = 0L;
		lastRtpRxTime = 0L;
		rtp_dump = 0;
		rtp_early = 0;
		rtp_early_recover = 0;
		rtp_late = 0;
		rtp_skip = 0;
		rtp_full = 0;
		rtp_dry = 0;
		mic_late = 0;
		etd_reset = 0;
		audioInTime0 = 0L;
		lastAudioInTime = 0L;
		lSeqNum0 = 0L;
		lTimeZero = 0L;
		// -1 is used as a start value before any data position is known, unlike the other
		// positions, which start at 0.
		lDataPos = -1L;
		lHeadPos = 0L;
		iBufferSizeG711 = 960;
		audioRecord = null;
		audioTrack = null;

		// Index order follows the TX codes with 0 placed after 9 (TX_DIGIT_0 = 10), so index i
		// holds the sound for code i + 1.
		dtmfFileResources = new int[] {
				R.raw.s1 ,R.raw.s2 ,R.raw.s3 ,R.raw.s4 ,R.raw.s5 ,R.raw.s6 , R.raw.s7 ,R.raw.s8, R.raw.s9,R.raw.s0, R.raw.s10, R.raw.s11 };

		dtmfFile = new String[] {"sound/1" ,"sound/2", "sound/3", "sound/4", "sound/5", "sound/6", "sound/7", "sound/8",
		                             "sound/9", "sound/0", "sound/10","sound/11"};		

		/* States as used by the switch. */
		stateString = new String[] {"ST_NULL_IDLE", "ST_NULL_BOOKED", "ST_INITIATED_DIALTONE", "ST_INITIATED_DIALLING", "ST_QUEUED", "ST_CONNECTED", "ST_ALERTING_OFFERED", "ST_ALERTING_RINGING", "ST_ALERTING_ENTERING_DISTRIBUTION", "ST_FAIL_BUSY", "ST_FAIL_SPECIAL_INFO", "ST_HOLD", "ST_MENU", "ST_ONHOOK_DIALLING"};

		// Each semaphore has a single permit and is fair, so it acts as a FIFO mutex.
		available = new Semaphore(1, true);
		echosem = new Semaphore(1, true);
		audiosem = new Semaphore(1, true);
		getcmds = new Semaphore(1, true);
		outsoundsem = new Semaphore(1, true);

		mAudioChannelManager = null;  

		bFirst = true;
		// Created up front so the timer task exists before any path stop is scheduled.
		stopPathTimer = new StopPathTimerTask();
    
		// The Handler binds to the Looper of the constructing thread, so this constructor must run
		// on a thread that has one, such as the main thread.
		mHandler = new Handler();

		rtpSessionIp = "";
		// -1 marks that no RTP session port is set yet; the empty IP string goes with it.
		rtpSessionPort = -1;
       	
       	this.context = context;
    	socket = null;
    	pbxSocketChannel = null;
    	sockout = null ;
        sockin = null ;
        // Fixed 1024-byte receive buffer shared by all instances, since rBuffer is static.
        rBuffer = new byte[1024];

    	bConnected = false;
    	iConnectTime = 0;

    	connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        vibrateManager = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE) ;		
        wl = null ;
        ringWl = null ;

        bEndPlay = false; //Play wav file completed
        bEndRec = false;

		// The phone starts on hook; the flags below restore their defaults on every construction.
		bOnHook = true;

		// Five bytes of LCD flash message, cleared to zero until a flash command fills them.
		flashLCDMsg = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00};

		bErrCode = false;		
		recvThread = null ;
		localApiConnThread = null ;
		connectThread = null ;
		recThread = null ;

		bStartTone = false; //Start or stop features tone
		bCanPlay = true;

		bMicMute = false;
		bPlayCanClose = false;
		bRecCanClose = false;

		bDTMF = false;
		bCanGenDTMF = true;
		bDTMFSoundThread = false;

		bAutoDial = false;

		bUsbPhoneOpen = false;
		bUsbTone = true;  

		bLoadGif = true;
		bShowIPSetDlg = false;    
		bSendFunKey = true;


		bCanChangePayload = false;
		bRxOnly  = false; //only playback, no record
		bRingOnAllDevices  = false; //if set to true, ring on all devices (HANDSET, HANDSFREE, HEADSET)

		bWirelessSpeaker = false; 
		bWirelessInBase = false;

		iSaveBufIndex = 0; 
		iSendBufIndex = 0;
		iRecycle = 0;
		iRecycle2 = 0;

		iRecvBufIndex = 0;
		iPlayBufIndex = 0;

		iServerActiveIp = 0;
		// -1 means no LCD character is currently flashing.
		iFlashIndex = -1;

		iMicID = 0;
		iSpeakerID = 0;

		rtpSendThread = null;
		localApiThread = null;

    	// Default volume on a 0-100 scale is assumed from the value 50.
    	iDefaultVol = 50;
    	bWireless = false;

		bIsEncrypt = false;

		//Home screen	  
		bMessageN = true;
		bMuteN = true;
		bRedialN = true;
		bParkN = true;
		bForwardN = true;
		bHoldN = true;	  

		bMessageBox = false;

		// Bounds iDigits; each slot starts at -1, which marks it free, because 0 is a valid digit
		// index.
		WAV_MAX_NUM_PLAY_THREADS = 10 ;
		iDigits = new int[WAV_MAX_NUM_PLAY_THREADS];

		for (int i = 0; i < WAV_MAX_NUM_PLAY_THREADS; i++) {
			iDigits[i] = -1;
		}

		timerTask3 = new TimerTask3();
		timerTask4 = new TimerTask4();

		// One row per DTMF file with iReadbufShorts (1120) samples each, which is 140 ms of audio
		// at 8 samples per ms.
		sDigitBuffers = new short [dtmfFile.length][iReadbufShorts];

	    // Two bytes per 16-bit sample, so 2240 bytes; the buffer is reused for every digit file.
	    final byte  [] bDigitBuffer = new byte[2*iReadbufShorts];
		for ( int iDigitNumber = 0 ; iDigitNumber < dtmfFile.length;iDigitNumber++){
			DBG_LOG("dtmf " + dtmfFile[iDigitNumber] + " exists\n");
			try {

				Resources res =context.getResources(); 
				// Reads the raw resource at the index matching dtmfFile, so dtmfFileResources and
				// dtmfFile must stay the same length and in the same digit order.
				AssetFileDescriptor afd = res.openRawResourceFd(dtmfFileResources[iDigitNumber]);
				FileInputStream fis = afd.createInputStream();
				// Skips the 44-byte WAV header so that the first byte read is PCM data; a file
				// with a longer header would have header bytes read as samples.
				fis.skip(iWavHeaderLength);
				// iRes is only logged; a short file leaves stale bytes from the previous digit (or
				// zeros for the first) in the tail of bDigitBuffer, and those are converted as
				// samples anyway.
				int iRes=fis.read(bDigitBuffer, 0, (2*iReadbufShorts)) ;
				// 16-bit little-endian PCM samples
				for (int i = 0;i<iReadbufShorts ; i++)
					sDigitBuffers[iDigitNumber][i] =(short)( (((short)bDigitBuffer[i*2+1])&0xff) * 256 + (((short)bDigitBuffer[i*2])&0xff));


				DBG_LOG("read " + iRes + " from " + dtmfFile[iDigitNumber]+"\n") ;
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException stops the loop, so that digit and every later one keep all-zero
				// (silent) buffers rather than just the failing one.
				break;
			}				
		}

		
    
}

}
