package dialog;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.webkit.CookieManager;
import com.elronix.softphonelib.AudioChannelManager;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTPPacket;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * All call, socket and audio state here is static, so every instance of this dialog shares one set
 * of flags, counters and threads.
 */
public class SoftphoneDialog implements RTP_actionListener,Commandable, AudioTrack.OnPlaybackPositionUpdateListener  {

    private static final String TAG = SoftphoneDialog.class.getSimpleName();
    /**
     * RecvThread sets this to 1 while it runs and back to 0 on exit. The connect loop waits for 0
     * after interrupting the receiver, and cleanup sets it to 0 so the receive loop ends after its
     * current read.
     */
    static int running = 0;
    /**
     * Set by connectToPABX once the channel is connected and cleared when the link is torn down.
     * sendMsg writes only while this is true, so messages sent while it is false are dropped
     * without notice.
     */
    public static boolean bPbxSocketConnected = false;
    public static boolean bBluetoothActive = false;
    /**
     * Marks that ringing, a tone or a voice path wants Bluetooth SCO routing, even when SCO is not
     * up at the moment. Case 95 of doCommand uses it to bring SCO back when the loudspeaker is
     * switched off.
     */
    public static boolean bBluetoothPending = false;
    /**
     * Public so other classes can raise it. A change from false to true ends taskConnectWait
     * early, and ConnectThread then clears it and re-acquires the ring wake lock.
     */
    public static boolean bPingedAlive = false;
    static Vibrator vibrateManager = null;
    static PowerManager pm = null;
    static PowerManager.WakeLock wl = null;
    /**
     * Full wake lock that also turns the screen on. It is held while ringing and after pings, and
     * ConnectThread releases it once ringWlCount counts down to zero while nothing is ringing.
     */
    static PowerManager.WakeLock ringWl = null;
    /**
     * Number of one-second connect-loop passes left before ringWl is released; 0 stops the
     * countdown, and StartStopRing sets 0 while ringing so the lock is kept.
     */
    static int ringWlCount = 0;

    /**
     * Cleared by handlePause and set by handleResume. In the connected loop it selects between a
     * ping every second (true) and a pong only when the call state changes (false).
     */
    private static boolean bActivityActive = true;
    static boolean bLog = true;
    static boolean bLog2 = false;
    /**
     * Holds the last value returned by pjmediaEchoPlayback in RecThread3.
     */
    static int iLatency = 0;
    /**
     * Raw resource id of the tone most recently chosen by StartStopTone.
     */
    static int iRid = 0;
    /**
     * Loudspeaker choice kept across calls: set by doCommand cases 95 and 96 and applied by
     * startStopChat when it sets speakerphone on or off.
     */
    static boolean bLoudspeaker = false;

    // call states
    public static final int ST_NULL_IDLE = 0;
    /**
     * These values index stateString in stateName, so the names in the constructor's array must
     * stay in the same order as these numbers.
     */
    public static final int ST_NULL_BOOKED = 1;
    public static final int ST_INITIATED_DIALTONE = 2;
    public static final int ST_INITIATED_DIALLING = 3;
    public static final int ST_QUEUED = 4;
    public static final int ST_CONNECTED = 5;
    public static final int ST_ALERTING_OFFERED = 6;
    public static final int ST_ALERTING_RINGING = 7;
    public static final int ST_ALERTING_ENTERING_DISTRIBUTION = 8;
    public static final int ST_FAIL_BUSY = 9;
    public static final int ST_FAIL_SPECIAL_INFO = 10;
    public static final int ST_HOLD = 11;
    public static final int ST_MENU = 12;
    public static final int ST_ONHOOK_DIALLING = 13;

    // audio level limits
    public static final int lhyster = 10;
    /**
     * transmitPacket lowers sampleDivider only after more than three frames in a row whose peaks
     * lie beyond lhyster/sampleDivider but inside uhyster/sampleDivider on both sides.
     */
    public static final int uhyster = 1000;
    /**
     * A captured peak beyond plus or minus maxDiv raises sampleDivider by one and halves the
     * tracked extremes, so loud input is scaled down on later samples.
     */
    public static final int maxDiv = 14000;
    /**
     * handleRTPEvent boosts decoded samples by one eighth only while their magnitude is below
     * this, so the result stays in range: 26000 plus 3250 is 29250, under the 32767 short limit.
     */
    public static final short maxLvl = 26000;
    /**
     * transmitPacket clamps every scaled capture sample to plus or minus this value before
     * encoding.
     */
    public static final int maxSamp = 24000;

    /**
     * doCommand accepts this and TX_HANDSET_DOWN without filling subMsg, so it sends the
     * zero-filled two-byte message.
     */
    static final int TX_HANDSET_UP = 42;
    static final int TX_HANDSET_DOWN = 43;


    /**
     * Message type of the handset hook report: doCommand cases 116 and 118 and FanvilEventThread
     * send it with 1 for lifted and 0 for put down.
     */
    static int STATUS_MSG_HANDSET_HOOK = 48;



    /**
     * processMsg forwards a function key label message only when its key byte lies from
     * FUNCTION_KEY_LABEL_BASE up to, but not including, base plus count, that is 18 to 33.
     */
    static int FUNCTION_KEY_LABEL_COUNT = 16;
    static int FUNCTION_KEY_LABEL_BASE = 18;

    /**
     * Size of the registration request built by sendRegInfo; the length byte 0x34 written there is
     * the same 52.
     */
    static int MAX_REG_SIZE = 52;
    static int MAX_TKN_SIZE = 512;

    static int MAX_TX_SIZE = 80;


    static int MAX_ID_SIZE = 64;

    /**
     * Set or cleared by processMsg from byte 7 of the parameter message of type 6. Heartbeat
     * messages 16 and 28 are answered only while it is true.
     */
    static boolean bEchoHeartbeat = true;
    /**
     * Counts heartbeats answered by processMsg. The connect loop sets it to 0 after each minute
     * and treats a 0 at the end of the next minute as a dead link.
     */
    static int iHeartBeatCount = 0;
    /**
     * Number of connect threads started by autoConnect; a value above zero before a new start is
     * only logged.
     */
    static int iConnectThreadCount = 0;


    static boolean bHandsfree = false;

    static boolean bDropPacket = false;
    static boolean bAddPacket = false;

    static boolean bEnable2880 = false;

    static boolean bAudioTrackPlaying = false;
    /**
     * Set by reconnect, by doCommand case 94 and when RecvThread exits. The connect loop then
     * closes the socket and starts a new connection attempt.
     */
    static boolean bRetryConnection = false;

    /**
     * Log file handle created lazily by DBG_LOG; DBG_CHECK_LOG opens and rotates the writer on it.
     */
    private static File lfp = null;
    static BufferedWriter recvlogfile = null;
    static RandomAccessFile rndlogfile = null;

    public static AudioManager mAudioManager = null;

    /**
     * True after the PBX accepts the registration (message 99 with status 0) and false after a
     * rejection or a new autoConnect.
     */
    public static boolean bConnected = false;
    /**
     * True while a voice path is up; set when startRec succeeds and cleared by stop chat,
     * terminateCall and the connect loop's teardown.
     */
    static boolean bCallActive = false;
    /**
     * While set by doCommand case 97, transmitPacket encodes frames but does not send them; case
     * 98 clears it.
     */
    static boolean bCallParked = false;
    static boolean bRemoteCall = false;
    static boolean bRecordSupported = false;
    static boolean bBusyActive = false;
    static boolean bStopSupported = false;
    static boolean bRinging = false;
    static boolean bVoicemailActive = false;
    /**
     * Application and state of the current PBX app, taken from message -117; iOtherApp and
     * iOtherState keep the previous or second app, with -1 meaning none.
     */
    public static int iApp = -1;
    public static int iState = 0;
    public static int iOtherApp = -1;
    public static int iOtherState = 0;
    /**
     * Last connection status below 10 passed to sendConnectionMessage; after 4, 8 or 9 the next
     * message is not passed to the activity, and doComms repeats it on start.
     */
    static int iLastConnectMessage = 0;
    static Thread connectThread = null;
    static double alpha = 0.01;
    static int iCountPackets = 0;
    static int iCountPackets2 = 0;
    static int iSilencePackets = 0;


    static int iCountRec = 0;


    static boolean bPlayThreadEnable = false;
    static volatile boolean bConnectThreadEnable = false;


    /**
     * Keeps LocalApiThread's loop creating doComms threads; cleanup clears it to stop that loop.
     */
    static volatile boolean bLocalApiThreadEnable= false;
    /**
     * Handover flag for doComms threads, not for RecvThread: a new doComms waits until it is true
     * and runs only while it stays true and its id owns the slot.
     */
    static volatile boolean bRecvThreadEnable = false;
    static boolean bRtpSendThreadEnable = false;
    public static boolean bLocalApiThreadRunning = false;

    static boolean bRecvThreadRunning = false;
    /**
     * Id of the doComms thread that currently owns the command slot. 0 means free, and
     * LocalApiThread starts a new doComms only then.
     */
    static volatile long lCurrentLocalApiThreadId = 0;


    /**
     * minSample, maxSample, sampleDivider and dividerCount form the transmit gain state of
     * transmitPacket; init_audio_variables resets them at each voice path start.
     */
    static short minSample = 0;
    static short maxSample = 0;
    static int sampleDivider = 1;
    static int dividerCount = 0;


    /**
     * Count of accepted RTP packets; its first two values seed the playout ring without checks,
     * and RecThread3 plays nothing while it is 0.
     */
    public static int iRtpRXDPackets = 0;
    public static int iRtpTXDPackets = 0;
    /**
     * Counts out-of-range RTP packets in a row; any packet that stays in range resets it to 0.
     */
    static int iRangeCount = 0;
    /**
     * True only while audioTrack exists and may be used. Teardown clears it under audiosem, and
     * the audio threads recheck it after acquiring audiosem.
     */
    static boolean bAudioOutEnable = false;

    /**
     * Loop condition of the three audio threads. Clearing it makes them finish their current pass
     * and clear their own running flags, which stopRecReal and terminateCall wait for.
     */
    static volatile boolean bRecThreadEnable = false;
    static boolean bRecThreadRunning = false;
    static boolean bRecThread2Running = false;
    static boolean bRecThread3Running = false;
    static Thread recThread = null;
    static Thread recThread2 = null;
    static Thread recThread3 = null;



    /**
     * RTP timestamp of the next outgoing frame; RecThread2 adds iTimeStampIncrement after each
     * frame, and DTMF events reuse the current value.
     */
    static long lTimeStamp = 0;
    static long lTimeCallStart = 0;

    /**
     * True when the native echo canceller exists; transmitPacket feeds it captured frames and
     * RecThread3 feeds it played frames, both under echosem.
     */
    static boolean echoCancellation = false;

    /**
     * Number of upcoming voice frames that transmitPacket encodes but does not send; each DTMF
     * digit adds 5.
     */
    static int dumpSendPackets = 0;
    /**
     * Set once the AudioTrack holds more than 2880 minus iRTPStep samples; before that RecThread3
     * keeps writing to build up its start-up buffer.
     */
    static boolean bFirstBufferFilled = false;

    /**
     * DBG_LOG indexes this table with each four-bit half of a byte to render messages as text.
     */
    static final byte[] HEX_CHAR_TABLE;

    // worker threads
    static Thread dtmfSoundThread;
    static Thread fanvilEventThread;
    static Thread localApiConnThread;
    static Thread localApiThread;
    static Thread recvThread;
    static Thread rtpSendThread;
    static Thread scriptThread;
    static Thread[] wavPlay;

    // phone and audio state flags
    static boolean bAutoDial;
    static boolean bCanChangePayload;
    static boolean bCanGenDTMF;
    static boolean bCanPlay;
    static byte bChangePayloadType;
    static boolean bDTMF;
    static boolean bDTMFSoundThread;
    static boolean bEndPlay;
    static boolean bEndRec;
    static boolean bErrCode;
    static boolean bForwardN;
    static boolean bHoldN;
    static boolean bIsEncrypt;
    static boolean bLoadGif;
    static boolean bMenudown;
    static boolean bMessageBox;
    static boolean bMessageN;
    static boolean bMicMute;
    static boolean bMute;
    /**
     * When true, transmitPacket sends neither audio nor DTMF. Mic mute message 69, API command 12
     * and the constructor set it; a started chat clears it.
     */
    static boolean bMuteN;
    public static boolean bOnHook;
    static boolean bParkN;
    static boolean bPlayCanClose;
    static boolean bRecCanClose;
    static boolean bRedialN;
    static boolean bRingOnAllDevices;
    /**
     * Cleared at each chat start; startStopChat sets it from byte 8 of a nine-byte voice path
     * message.
     */
    static boolean bRxOnly;
    static boolean bSendFunKey;
    static boolean bShowIPSetDlg;
    static boolean bStartTone;
    static boolean bUsbPhoneOpen;
    static boolean bUsbTone;
    static boolean bWireless;
    static boolean bWirelessInBase;
    static boolean bWirelessSpeaker;

    static ConnectivityManager connectivityManager;
    /**
     * Packet interval in seconds chosen together with the frame size; set by autoConnect and the
     * chat start methods.
     */
    static double dTimeDelay;
    static int iConnectTime;
    static int iCountDownTime;
    static int iDefaultVol;
    static int iMicID;
    static int iSpeakerID;
    /**
     * Samples per RTP frame, also the expected payload length in handleRTPEvent; packets of
     * another length are logged and dropped.
     */
    static int iRTPStep;
    static int m_ChangeRTPStep;
    static int iSendBufIndex;
    /**
     * RTP port from PBX message 100, 50000 by default; the RTP session uses it for both sending
     * and receiving and the next port for RTCP.
     */
    static int iSendRTPPort;
    /**
     * Amount added to lTimeStamp per sent frame, in 8000 Hz units: 80 is 10 ms, 160 is 20 ms, 320
     * is 40 ms.
     */
    static int iTimeStampIncrement;
    /**
     * RTP payload type for the call: 8, 0 or 18, chosen from the codec byte of the voice path
     * message.
     */
    static byte payloadType;

    /**
     * Listener passed to every audio focus request and abandon; its callback only logs the change.
     */
    private AudioFocusChangeListener  audioFocusChangeListener = new AudioFocusChangeListener();
    /**
     * It starts at -1 before any audio focus request is made.
     */
    private int iRequestAudioFocus = -1;

    /**
     * Activity that receives API messages; sendApiMsg returns -1 while this is null, and
     * ConnectThread waits for it before connecting.
     */
    private SoftPhoneActivity softphoneDiaActivity = null;

    int iDialState = -1;

    private int TX_REG_COMMAND = 0;

	//share between app and softphoneLib
	final int TX_DIGIT_1 = 1;
	/**
	 * Command codes for doCommand. Digit codes 1 to 12 minus one are also the DTMF slot numbers
	 * stored in iDigits, so TX_DIGIT_0 (10) becomes slot 9, which transmitPacket sends as event 0.
	 */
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
    /**
     * doCommand sends this as the message {72, 2}; cleanup issues it before stopping the threads.
     */
    public static final int TX_EXIT_MSG = 72;






// status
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
	 * Codes from 32 up are assigned in the constructor, not here.
	 */
	int RX_PAGING;
	int RX_PAGE_COMPLETE;
	int RX_CALL_BACK;
	int RX_LINE;
	int RX_CANCEL;
	int RX_PROCEEDING;
	int RX_NOT_CONNECTED;
	int RX_REJECTED;
	int RX_RETURNING_FROM_HOLD;
	int RX_ACCESSED_DENIED;
	int RX_NUMBER_BUSY;
	int RX_NUMBER_NOT_IN_USE;
	int RX_NO_CALLS_PRESENT;
	int RX_RETURNING_FROM;
	int RX_RETURNING_FROM_PARK;
	int RX_ACCESS_DENIED;
	int RX_WAITING;

// Feature menu
    int RX_PERSONAL_ADDR_BOOK;
    int RX_NEW_ENTRY;
    int RX_MODIFY_ENTRY;
	int RX_DELETE_ENTRY;

	int RX_ADDRESS_BOOK_FULL;
	int RX_NO_ENTRIES;
	int RX_CALL_DIVERSION;
	int RX_MAILBOX_SETTINGS;
	int RX_DIVERT_ALL;
	int RX_DIVERT_ON_BUSY;
	int RX_DIVERT_NO_ANSWER;
	int RX_DIVERT_OUT_OF_SERVICE;
	int RX_NETWORK_EXTN_GROUPS;
	int RX_DISABLED;
	int RX_ENABLED;
	int RX_WELCOME_MESSAGE;
	int RX_HOLD_MESSAGE;
	int RX_GREETING_AND_CLEAR;
	int RX_MESSAGE_LIST;
	int RX_PLAY;
	int RX_RECORD;
	int RX_DELETE;
	int RX_VOICE_MAIL;
	int RX_EXTENSION_LIST;
	int RX_DEFAULT_GROUP_NAME;
	int RX_EXTERNAL_NUMBER;
	int RX_AUTO_ATTENDANT_MESSAGE;
	int RX_RECORDED_LIST;
	int RX_MAILBOX_EMPTY;
	int RX_SETUP_VOICE_MAIL;
	int RX_INTRO_MESSAGE;
	int RX_BUSY_MESSAGE;

// Setup menu
	int RX_RINGING_VOLUME;
	int RX_SPEAKER_VOLUME;
	int RX_HANDSET_VOLUME;
	int RX_LCD_CONTRAST;
	int RX_HEADSET_VOLUME;
	int RX_CHANGE_LANGUAGE;
	int RX_ENGLISH;
	int RX_DUTCH;
	int RX_SPANISH;
	int RX_GERMAN;
	int RX_FRENCH;
	int RX_FLEMISH;
	int RX_DEFINE_FUNCTION_KEYS;
	int RX_REDEFINE_KEYS;
	int RX_RESET_ALL_KEYS;
	int RX_DO_YOU_WISH_TO_SET;
	int RX_KEYPAD_TONES;
	int RX_PHONE_SETTINGS;
	int RX_PHONE_SOFTWARE;
	int RX_PARKED_LIST;
	int RX_HELD_CALL_LIST;
	int RX_RECEIVE_PAGE_CALLS;
	int RX_AUTO_ANSWER;
	int RX_SHOW_CLI_NUMBER;

// Password menu
	int RX_CHANGE_PIN_CODE;
	int RX_ENTER_OLD_PIN_CODE;
	int RX_ENTER_NEW_PIN_CODE;
	int RX_VERIFY_NEW_PIN_CODE;
	int RX_INVALID_PIN_CODE;
	int RX_PIN_CODE_CHANGED;
	int RX_ERROR_CHANGING_PIN;
	int RX_ENTER_PIN_CODE;

// Other
	int RX_CHARACTER_MAP;
    int RX_IP_ADDRESS;

	int RX_LIST_OF_CALLS;
	int RX_MISSED_CALL_LIST;
	int RX_DIALLED_NUMBER_LIST;
	int RX_RECEIVED_CALL_LIST;
	int RX_ALARM_CALL;
    int STATUS_MSG_HEARTBEAT;
	int STATUS_MSG_NUMERIC_KEY;
	int STATUS_MSG_FUNCTION_KEY;
	int STATUS_MSG_MOUSE_KEY;
	int STATUS_MSG_FUNCTION_KEY_DP;
	int APP_SPECIFIC_KEY_PRESSED;
	int STATUS_MSG_HANDSFREE_HOOK;
	int STATUS_MSG_HEADSET_HOOK;
	int STATUS_MSG_HEADSET_CON;
    int STATUS_MSG_BACK_IN_SERVICE;
    int STATUS_MSG_REGISTRATION_REQ;
    int STATUS_MSG_REPORT_SSRC;



	// Command message types
	final int CMD_MSG_DL_PARAM_I;
	/**
	 * These are final and assigned once in the constructor. processMsg switches on literal numbers
	 * that match these codes, where codes from 0x80 up show as negative bytes, for example 0x83 as
	 * -125.
	 */
	final int CMD_MSG_DL_PARAM_II;
	final int CMD_MSG_DL_PARAM_III;
	final int CMD_MSG_DL_PARAM_IV;
	final int CMD_MSG_DL_PARAM_V;
	final int CMD_MSG_DL_PARAM_VI;
	final int CMD_MSG_HEARTBEAT;
	final int CMD_MSG_REDEF_CHAR;
	final int CMD_MSG_UPDATE_LCD;
	final int CMD_MSG_HORIZ_SCROLL;
	final int CMD_MSG_VERT_SCROLL;
	final int CMD_MSG_MODIFY_CONTRAST;
	final int CMD_MSG_FLASH_LCD_CHAR;
	final int CMD_MSG_STOP_FLASH;
	final int CMD_MSG_CLEAR_LCD;
	final int CMD_MSG_SET_BACKLIGHT;
	final int CMD_MSG_FADE_BACKLIGHT;
	final int CMD_MSG_HEARTBEAT_II;
	final int CMD_MSG_DEFINE_LED_CADENCE;
	final int CMD_MSG_UPDATE_LED_CADENCE;
	final int CMD_MSG_START_STOP_RING;
	final int CMD_MSG_CHANGE_RING_VOL;
	final int CMD_MSG_HANDSFREE_CONTROL;
	final int CMD_MSG_SPEAKER_MUTE;
	final int CMD_MSG_HANDSFREE_VOL_CONTROL;
	final int CMD_MSG_HANDSET_VOL_CONTROL;
	final int CMD_MSG_HEADSET_VOL_CONTROL;
	final int CMD_MSG_MIC_MUTE;
	final int CMD_MSG_HANDSET_SPEAKER_MUTE;
	final int CMD_MSG_HEADSET_SPEAKER_MUTE;
	final int CMD_MSG_HEADSET_STATUS_REQ;
	final int CMD_MSG_START_STOP_TONE;
	final int CMD_MSG_BEEP_KEY;
	final int CMD_MSG_ACTIVATE_VOICE_PATH_SERVER;
	final int CMD_MSG_DTMF_GEN;
	final int CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE;
    final int CMD_MSG_REGISTRATION_RESP;
    final int CMD_MSG_SET_RTP_PORT;
    final int CMD_MSG_SET_RTP_EVENT_PAYLOAD_TYPE;  
    final int CMD_MSG_REDEFINE_RING_CADENCE;
    final int CMD_MSG_REDEFINE_TONE_CADENCE;
    final int CMD_MSG_SET_FUNCTION_KEY_LABEL;
    final int CMD_MSG_PRIME_SOFTPHONE_AUTO_ANSWER;

    
	final int CMD_MSG_APP_MISSED_CALLS_NOTIFY;
	final int CMD_MSG_APP_VOICE_MAILS_NOTIFY;
	final int CMD_MSG_APP_SEND_STATE;
	final int CMD_MSG_APP_SEND_LED;

	final int CMD_MSG_GET_PUSH_DATA;
	final int CMD_MSG_RESET;

    final int MAX_REPORTED_RETRANS;

    final int MAX_LOGFILE_LENGTH;
    boolean bFailHttp;
    public int iDumpPackets;


    public SoftPhoneService softphoneService;
    public Session rtpSession;
    private boolean bSessionActive;


    /**
     * Slot count of the iDigits ring of pending DTMF digits; write and read indexes wrap from 9
     * back to 0.
     */
    final int iMaxDigits;
    final int iMaxDigitShorts;
    /**
     * One capture buffer and one DTMF sample buffer hold 1120 samples, which at 8 samples per
     * millisecond is 140 ms.
     */
    final int iReadbufShorts;
    final int iSamplesPerMs;
    final int iNsPerSample;
    final int iReadBufDuration;
    final int iWavHeaderLength;

    /**
     * Write index of the iDigits ring, advanced by receiveApiCmd; iDigitReadIndex is advanced by
     * transmitPacket. A slot of -1 is free.
     */
    private int iDigitWriteIndex;
    private int iDigitReadIndex;
    final int iNumDigits;
    /**
     * Bytes of a PBX message split across socket reads; processMsg puts them in front of the next
     * read and then sets this back to null.
     */
    byte[] partMsg;
    /**
     * Sent in the low bits of each ping; reset to 0 when a link is established.
     */
    private int iRetransmits;
    private int iMissedCalls;
    private long lVoiceMails;

    /**
     * 2880 samples is also the AudioTrack buffer size (5760 bytes of 16-bit audio) that RecThread3
     * compares its queue depth against.
     */
    final int audioBufferSize;
    final int NUM_PKT_TIMES;

    /**
     * Number of slots in the playout ring; with 24 slots a sequence gap of up to 23 still fits.
     */
    int iNumOutSoundBufs;
    /**
     * RecThread3 holds back writes while fewer than this many packets wait, and handleRTPEvent
     * resyncs after more than this many are stranded.
     */
    int iMinNumOutSoundBufs;
    /**
     * Next playout slot for an in-order packet; handleRTPEvent advances it and RecThread3 reads at
     * outSoundOutPtr.
     */
    int outSoundInPtr;
    /**
     * Slot of the latest in-order packet; handleRTPEvent compares incoming sequence numbers with
     * outSoundSeqNum at this index.
     */
    int outSoundInPtrMinus1;
    int outSoundOutPtr;
    /**
     * Number of capture buffers in the ring shared by RecThread (writer) and RecThread2 (reader).
     */
    int iNumInSoundBufs;
    /**
     * Capture ring pointers are volatile because RecThread and RecThread2 read each other's
     * pointer without a lock.
     */
    volatile int inSoundInPtr;
    volatile int inSoundOutPtr;
    /**
     * Arrival time in milliseconds of the packet being handled; also stored as its slot's
     * timestamp, so a zero timestamp marks an empty slot.
     */
    long rtpRxTime;
    long lastRtpRxTime;
    /**
     * outSoundInPtrMinus1 is stored separately, so it has to be updated whenever
     * outSoundInPtr changes.
     */
    short [][] outSoundBufs;

    /**
     * Sequence number of the packet in each playout slot, as received without wrap extension.
     */
    long[] outSoundSeqNum;
    /**
     * Non-zero means the slot holds a packet not yet played; RecThread3 zeroes it after writing
     * the slot and a ring reset zeroes them all.
     */
    long[] outSoundTimeStamp;


    /**
     * Capture buffers of 1120 samples each; inSoundBufTime and inSoundBufEtd hold each buffer's
     * capture time and expected send time in milliseconds.
     */
    short [][] inSoundBufs;
    long [] inSoundBufTime;
    long [] inSoundBufEtd;
    long audioInTime;
    /**
     * Scratch frame that RecThread2 copies iRTPStep samples into before passing it to
     * transmitPacket.
     */
    short[] inSoundBuf;
    /**
     * Diagnostic counters for dropped, early, late, skipped, full and dry playout events and late
     * capture.
     */
    public int rtp_dump;
    public int rtp_early;
    public int rtp_early_recover;

    /**
     * Passed to audio focus requests; the callback only logs the focus change.
     */
    class AudioFocusChangeListener implements  AudioManager.OnAudioFocusChangeListener{
        @Override
        public void onAudioFocusChange(int focusChange) {
            if(bLog)Log.e(TAG, "focus change "+focusChange+"\n");
        }
    }

    /**
     * Which configured address strSvrIp came from, 0 for the first and 1 for the second;
     * connectToPABX also sends it as connection status.
     */
    static int iServerActiveIp;
    static byte [] rBuffer;
    static int iRecvBufIndex;
    static int iSaveBufIndex;
    static int iPlayBufIndex;
    static int iRecycle;
    static int iRecycle2;

// logon parameters
static boolean bNoINI;
public static String strSvrIp;
/**
 * Remote address text built by startPeer2PeerChat; startRec uses it instead of strSvrIp for peer
 * calls.
 */
static String strRemoteIp;
/**
 * Registration name; ConnectThread reloads it for each attempt and may append a device-derived
 * suffix.
 */
static String strName;
static String strSubnetMask;
static String strPin;

// Transmit buffers
static byte[] ConMsg;
static byte[] ParkMsg;
static byte[] HoldMsg;
static byte[] MessageMsg;
static byte[] PickupMsg;
static byte[] ForwardMsg;
static byte [] MuteMsg;
static byte [] RedialMsg;
static byte [] L1Msg;
static byte [] L2Msg;
static byte [] L3Msg;
static byte [] L4Msg;
static byte [] L5Msg;
static byte [] L6Msg;
static byte [] E11Msg;
static byte [] E12Msg;
static byte [] E13Msg;
static byte [] E14Msg;
static byte [] E15Msg;
static byte [] E16Msg;
static byte [] Speed1Msg;
static byte [] Speed2Msg;
static byte [] flashLCDMsg;
static List<int[]> DTMFBuf;
static List<int[]> DTMFSoundBuf;
static byte [] DTMF0;
static byte [] DTMF1;
static byte [] DTMF2;
static byte [] DTMF3;
static byte [] DTMF4;
static byte [] DTMF5;
static byte [] DTMF6;
static byte [] DTMF7;
static byte [] DTMF8;
static byte [] DTMF9;
static byte [] DTMF10;
static byte [] DTMF11;

static Socket socket;
static ByteArrayOutputStream sockout;
static ByteArrayInputStream sockin;
/**
 * Channel to the PBX, written by sendMsg and read by RecvThread; set to null after a failed
 * connect or a teardown so connectToPABX opens a new one.
 */
static SocketChannel pbxSocketChannel;

/**
 * Set by message -117 when the reported app differs from the previous one.
 */
boolean bAppChanged;

static char cFlashtc;
static int iFlashIndex;
/**
 * Signalling port, reloaded before each connection attempt.
 */
static int iTcpPort;
static int iPlayTimeOut;
static NetworkInfo networkInfo;


/**
 * strSessionid, strCidx and strChallenge are filled by HttpHelper.request from quoted values in a
 * response.
 */
private String strSessionid;
private String strCidx;
private String strChallenge;
private boolean bHttpLoggedIn;

private HttpClient client;
private CookieManager cm;

    ToneGenerator toneGenerator;
	MediaPlayer mediaPlayer;


	final int iBufferSizeG711;
	
	/**
	 * Created in the constructor and bound to that thread's Looper; the stop-path timer, hold key
	 * tasks and connect waits are posted to it.
	 */
	private Handler mHandler;

	public int rtp_late;
	public int rtp_skip;
	public int rtp_full;
	public int rtp_dry;
	public int mic_late;
	public int etd_reset;
	
	/**
	 * Fair binary semaphores. available serialises sendApiMsg, echosem guards the echo canceller,
	 * audiosem guards audioTrack against teardown, and outsoundsem guards the playout ring between
	 * handleRTPEvent and RecThread3.
	 */
	private final Semaphore 
							available, 
							echosem,
							audiosem,
							outsoundsem,
							getcmds;
	
	  /**
	   * FanvilEventThread switches the audio channel only while this is not null.
	   */
	  private AudioChannelManager mAudioChannelManager;
	
	/**
	 * audioInTime0 is the clock time of the first capture, and capture times are kept relative to
	 * it; lastAudioInTime is the previous capture time, used to spot gaps.
	 */
	long audioInTime0,lastAudioInTime;
	long lSeqNum0;
	long lTimeZero;
	/**
	 * Total samples written to audioTrack, or -1 before the first write of a path; lHeadPos is the
	 * number written but not yet played.
	 */
	long lDataPos;
	long lHeadPos;
	
	/**
	 * Tested by startStopChat for the DIST_AKUVOX distributor.
	 */
	boolean bFirst;

	AudioTrack audioTrack;
	AudioRecord audioRecord;

	/**
	 * Port and address of the running RTP session; startRec compares them with the wanted ones to
	 * decide whether the session must be rebuilt.
	 */
	private int rtpSessionPort;
	private String rtpSessionIp;

	/**
	 * One task object, reposted by stopRec and cancelled by startRec.
	 */
	private StopPathTimerTask stopPathTimer;
	private TimerTask holdKeyTask;
	private TimerTask holdKeyRepeatTask;

	/**
	 * Decoded DTMF sample buffers, one per entry of dtmfFileResources, filled in the constructor.
	 */
	short[][] sDigitBuffers;
	
	/**
	 * Ring of pending DTMF slot numbers, read by transmitPacket; -1 marks a free slot.
	 */
	private int[] iDigits;
	private String[] dtmfFile;
	private int[] dtmfFileResources;
	
	Context context;

	/**
	 * Names printed by stateName, indexed by the ST_ state values.
	 */
	private String[] stateString;

	static {
		// The native methods below come from this library, so it must load before any of them is
		// called.
		System.loadLibrary("echo-jni");
		HEX_CHAR_TABLE = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	}

	/**
	 * Posted by stopRec 500 ms ahead; it runs on the Handler's thread unless startRec removes it
	 * first.
	 */
	private class StopPathTimerTask extends TimerTask {

		@Override
		public void run() {

			// stopRecReal stops the audio threads and the session before terminateCall clears the
			// call flags, and only then is the mode put back to normal.
			stopRecReal();
			terminateCall();
			if(mAudioManager != null)
			{
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				if (bLog)
					Log.e(TAG, "STOPPATH setMode MODE_NORMAL");
			}
		}
	}

    /**
     * Assigns the protocol codes and buffer sizes, gets system services and loads one 140 ms
     * sample buffer per DTMF digit from the raw resources.
     */
    public SoftphoneDialog(Context context)
    {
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
		bAppChanged = false;
		iDumpPackets = 0;

		toneGenerator = null;
		mediaPlayer =null;


		softphoneService = null;
		rtpSession = null;
		bSessionActive = false;
		strSessionid = null;
		strCidx =null;
		strChallenge = null;
		bHttpLoggedIn = false;

		client = null;
		cm =null;


		iMaxDigits = 10 ;
		// 1120 samples at 8000 samples per second is 140 ms.
		iMaxDigitShorts = 1120 ; //140ms for 8000 samples/second

		iReadbufShorts=1120 ; //140 msec for 8000 samples/second
 
		// 8 samples per millisecond, and 125000 ns per sample, which is 1e9 divided by 8000.
		iSamplesPerMs = 8;
		iNsPerSample = 125000 ;
		iReadBufDuration = 140;
		iWavHeaderLength = 44 ;

		iDigitWriteIndex=0;
		iDigitReadIndex=0;

		iNumDigits = 12 ; // number of different DTMF digits to play 
		partMsg = null ;
		iRetransmits = 0;
		iMissedCalls = 0;

		lVoiceMails = 0L;

		// Same 2880 samples as the AudioTrack buffer built in startRecReal.
		audioBufferSize = 2880 ;
		NUM_PKT_TIMES = 12;
		// Playout ring of 24 slots; capture ring of 16, assigned below.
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
		// -1 tells RecThread3 that nothing has yet been written to the AudioTrack on this path.
		lDataPos = -1L;
		lHeadPos = 0L;
		iBufferSizeG711 = 960;
		audioRecord = null;
		audioTrack = null;

		// Entry i belongs to DTMF slot i: slots 0 to 8 are digits 1 to 9, slot 9 is digit 0, and
		// slots 10 and 11 follow. dtmfFile holds the matching names, used only in logs.
		dtmfFileResources = new int[] {
				R.raw.s1 ,R.raw.s2 ,R.raw.s3 ,R.raw.s4 ,R.raw.s5 ,R.raw.s6 , R.raw.s7 ,R.raw.s8, R.raw.s9,R.raw.s0, R.raw.s10, R.raw.s11 };

		dtmfFile = new String[] {"sound/1" ,"sound/2", "sound/3", "sound/4", "sound/5", "sound/6", "sound/7", "sound/8",
		                             "sound/9", "sound/0", "sound/10","sound/11"};		

		/* States as used by the switch. */
		stateString = new String[] {"ST_NULL_IDLE", "ST_NULL_BOOKED", "ST_INITIATED_DIALTONE", "ST_INITIATED_DIALLING", "ST_QUEUED", "ST_CONNECTED", "ST_ALERTING_OFFERED", "ST_ALERTING_RINGING", "ST_ALERTING_ENTERING_DISTRIBUTION", "ST_FAIL_BUSY", "ST_FAIL_SPECIAL_INFO", "ST_HOLD", "ST_MENU", "ST_ONHOOK_DIALLING"};

		// Each semaphore starts with one permit and fair ordering, so it works as a first-come
		// lock.
		available = new Semaphore(1, true);
		echosem = new Semaphore(1, true);
		audiosem = new Semaphore(1, true);
		getcmds = new Semaphore(1, true);
		outsoundsem = new Semaphore(1, true);

		mAudioChannelManager = null;  

		bFirst = true;
		// The same task object is posted for each delayed stop path, so removeCallbacks on it
		// cancels any pending copy.
		stopPathTimer = new StopPathTimerTask();
    
		// new Handler() needs a Looper on the constructing thread; posted tasks run on that
		// thread.
		mHandler = new Handler();

		rtpSessionIp = "";
		rtpSessionPort = -1;
       	
       	this.context = context;
    	socket = null;
    	pbxSocketChannel = null;
    	sockout = null ;
        sockin = null ;
        rBuffer = new byte[1024];

    	bConnected = false;
    	iConnectTime = 0;

    	// Services fetched once here; sendRegInfo refreshes the connectivity manager before each
    	// registration.
    	connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        vibrateManager = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE) ;		
        wl = null ;
        ringWl = null ;

        bEndPlay = false; //Play wav file completed
        bEndRec = false;

		// The phone starts on hook; the handset commands and FanvilEventThread update this.
		bOnHook = true;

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
		iFlashIndex = -1;

		iMicID = 0;
		iSpeakerID = 0;

		rtpSendThread = null;
		localApiThread = null;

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

		// Each slot starts at -1, which marks it free, because 0 is a valid digit index.
		iDigits = new int[iMaxDigits];

		for (int i = 0; i < iMaxDigits; i++) {
			iDigits[i] = -1;
		}

		// Both hold-key tasks are created once and reposted; HoldKeyTask queues HoldKeyRepeatTask
		// 800 ms after its own press.
		holdKeyTask = new HoldKeyTask();
		holdKeyRepeatTask = new HoldKeyRepeatTask();

		// One row of 1120 samples per entry of dtmfFile.
		sDigitBuffers = new short [dtmfFile.length][iReadbufShorts];

	    // Byte buffer for one digit's samples: 2 bytes per 16-bit sample, 2240 bytes.
	    final byte  [] bDigitBuffer = new byte[2*iReadbufShorts];
		for ( int iDigitNumber = 0 ; iDigitNumber < dtmfFile.length;iDigitNumber++){
			DBG_LOG("dtmf " + dtmfFile[iDigitNumber] + " exists\n");
			try {

				// Files are opened from raw resources by id; the names in dtmfFile appear only in
				// the logs.
				AssetFileDescriptor afd = context.getResources().openRawResourceFd(dtmfFileResources[iDigitNumber]);
				FileInputStream fis = afd.createInputStream();
				// The first 44 bytes are the WAV header, so sample data starts after them.
				fis.skip(iWavHeaderLength);
				// A single read; iRes is only logged. Each sample is built low byte first, so
				// bytes 0x34 then 0x12 give 0x12 times 256 plus 0x34, which is 4660.
				int iRes=fis.read(bDigitBuffer, 0, (2*iReadbufShorts)) ;
				// 16-bit little-endian PCM samples
				for (int i = 0;i<iReadbufShorts ; i++)
					sDigitBuffers[iDigitNumber][i] =(short)( (((short)bDigitBuffer[i*2+1])&0xff) * 256 + (((short)bDigitBuffer[i*2])&0xff));


				DBG_LOG("read " + iRes + " from " + dtmfFile[iDigitNumber]+"\n") ;
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException stops loading, and the remaining digit buffers keep their zero
				// contents.
				break;
			}				
		}

		
    
}

	/**
	 * Releases the ring wake lock, sends the exit message while the socket is still up, stops the
	 * RTP session and then signals and interrupts the worker threads.
	 */
	public void cleanup(){
		
		DBG_LOG("enter CLEANUP\n");
		if (ringWl != null) {

		    try {
				ringWl.release();
			} catch (Throwable th) {
                Log.e(TAG, "Release wakelock exception");
			}

		    ringWl = null;
		}

		// Sent first so the PBX gets {72, 2} before the receive and connect threads are
		// interrupted.
		doCommand(TX_EXIT_MSG,null);

		/** reset vars */
		running = 0;
		// Guarded by bSessionActive, so a second cleanup does not stop the session again.
		if (bSessionActive) {
			DBG_LOG("RTPSession stop\n");
	    	bSessionActive = false;
	    	rtpSession.Stop();
		}

		bRecThreadEnable = false;
		// Only RecThread and RecThread2 are interrupted here; all three audio loops also stop once
		// bRecThreadEnable is false.
		if (bRecThreadRunning && recThread.isAlive()) recThread.interrupt();
		if (bRecThread2Running && recThread2.isAlive()) recThread2.interrupt();
		bLocalApiThreadEnable = false;
		bRecvThreadEnable = false;
		if (recvThread != null && recvThread.isAlive()) recvThread.interrupt();
		bConnectThreadEnable = false;
		if (connectThread != null && connectThread.isAlive()) connectThread.interrupt();
		// The call notification is removed last.
		SoftPhoneApplication.getAppContext().hideNotification();	
		DBG_LOG("exit CLEANUP\n");
	}
	
	public void handleStop(){
		DBG_LOG("handleStop\n");
	}
	
	public void handleStart(){
		DBG_LOG("handleStart\n");
	}

	public void handlePause() {
		// Read by the connect loop to choose between pinging and sending pongs.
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
			// Stops any ring vibration still running.
			vibrateManager.cancel();
	    }
		DBG_LOG("handleDestroy\n");
	}	

	// handle public Commandable interface commands
	@Override
	public int doCommand(int iCmd, RegInfo regInfo) {
		// Each case fills the message type and key code of a two-byte key message; cases that only
		// change local state return 0 without sending, and unknown codes return -1.
		byte subMsg[] = new byte[2];
		// When true, a hold press is followed 500 ms later by HoldKeyTask, which presses hold
		// again and queues one more press.
		boolean bSendTwoHolds = false;
		
		switch(iCmd){
		case TX_DIGIT_1:
			// Numeric keys send the digit itself, with star as 10 and hash as 11.
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)1;
			Log.e(TAG,"TX_DIGIT_1\n");
			break;
			
		case TX_DIGIT_2:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)2;
			break;
			
		case TX_DIGIT_3:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)3;
			break;
			
		case TX_DIGIT_4:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)4;
			break;
			
		case TX_DIGIT_5:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)5;
			break;
			
		case TX_DIGIT_6:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)6;
			break;
			
		case TX_DIGIT_7:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)7;
			break;
			
		case TX_DIGIT_8:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)8;
			break;
			
		case TX_DIGIT_9:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)9;
			break;
			
		case TX_DIGIT_0:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)0;
			break;
			
		case TX_DIGIT_STAR:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)10;
			break;
			
		case TX_DIGIT_HASH:
			subMsg[0] = (byte)STATUS_MSG_NUMERIC_KEY;
			subMsg[1] = (byte)11;
			break;

		// Navigation keys use the mouse-key message: left 0, right 1, up 2, down 3, speaker 4 and
		// on hook 5.
		case TX_KEY_LEFT:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)0;
			break;
			
		case TX_KEY_UP:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)2;
			break;
			
		case TX_KEY_RIGHT:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)1;
			break;
			
		case TX_KEY_SPEAKER:
	    	if (bLog) {
	    		Log.e(TAG,"TX_KEY_SPEAKER\n");
	    	}
			
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)4;

			// The speaker key also switches the audio mode, using communication mode on Honeycomb
			// and later and in-call mode before it.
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
			
		case TX_KEY_DOWN:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)3;
			break;
			
		case TX_KEY_ONHOOK:
			subMsg[0] = (byte)STATUS_MSG_MOUSE_KEY;
			subMsg[1] = (byte)5;
			break;

		case TX_KEY_MESSAGE:
			// The message, mute, redial, park, forward and hold keys are function keys 17 to 22.
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)17;
			break;

		case TX_KEY_MUTE:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)18;
			break;

		case TX_KEY_REDIAL:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)19;
			break;

		case TX_KEY_PARK:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)20;
			break;

		case TX_KEY_FORWARD:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)21;
			break;

		case TX_KEY_HOLD:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)22;
			break;

		case TX_KEY_L1:
			// Line keys L1 to L6 and programmable keys P9 to P14 take turns: L1 is 1, P9 is 2, L2
			// is 3 and so on up to P14 as 12, then P7 13, conference 14, P8 15 and code 40 as 16.
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)1;
			break;

		case TX_KEY_P9:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)2;
			break;

		case TX_KEY_L2:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)3;
			break;

		case TX_KEY_P10:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)4;
			break;

		case TX_KEY_L3:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)5;
			break;

		case TX_KEY_P11:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)6;
			break;

		case TX_KEY_L4:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)7;
			break;

		case TX_KEY_P12:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)8;
			break;

		case TX_KEY_L5:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)9;
			break;

		case TX_KEY_P13:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)10;
			break;

		case TX_KEY_L6:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)11;
			break;

		case TX_KEY_P14:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)12;
			break;

		case TX_KEY_P7:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)13;
			break;

		case TX_KEY_CONFER:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)14;
			break;

		case TX_KEY_P8:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)15;
			break;

		case 40:
			subMsg[0] = (byte)STATUS_MSG_FUNCTION_KEY;
			subMsg[1] = (byte)16;
			break;

		// No code is assigned, so the zero-filled message is sent.
		case TX_HANDSET_UP:
		case TX_HANDSET_DOWN:
			break;

		case TX_EXIT_MSG:
			// Sends {72, 2}.
			subMsg[0] = (byte)72;
			subMsg[1] = (byte)2;
			break;

		// Park on and off change only the local flag read by transmitPacket and send nothing.
		case 97: // call park on
			DBG_LOG("enter park\n");
			bCallParked = true;
			return 0;

		case 98: // call park off
			DBG_LOG("exit park\n");
			bCallParked = false;
			return 0;

		case 99:
			return 0;

		// Loudspeaker off: if SCO was set aside by case 96 and a headset is still connected, SCO
		// is started again.
		case 95: // turn off loudspeaker, restore pending bluetooth
			if (mAudioManager != null) {
				bLoudspeaker = false;
				mAudioManager.setSpeakerphoneOn(false);
				SoftPhoneActivity.setLoudspeaker(false);

            	if (bBluetoothPending && SoftPhoneApplication.bBlueScoConnected) {
            		mAudioManager.setBluetoothScoOn(true);
                    
    				try {
    					mAudioManager.startBluetoothSco();
    				}
    				catch (NullPointerException e) {
                        Log.e(TAG, "BT start exception");
                        DBG_LOG("BT start exception\n");
    				}
    	    		bBluetoothActive = true;
    	    		// Pending stays set so a later loudspeaker toggle can repeat the restore.
    	    		bBluetoothPending = true;
            	}
			}
			break;

		// Loudspeaker on: an active SCO link is stopped and marked pending so case 95 can bring it
		// back.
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

		// Handset down sends hook state 0 and, unless hands-free is on, puts the audio mode back
		// to normal.
		case 118:
	    	if (bLog) {
	    		Log.e(TAG,"TX_HANDSET_DOWN bHandsfree "+bHandsfree+"\n");
	    	}
			
			subMsg[0] = (byte)STATUS_MSG_HANDSET_HOOK;
			subMsg[1] = (byte)0x00;

			if (!bHandsfree && mAudioManager != null) {
		    	mAudioManager.setMode(AudioManager.MODE_NORMAL);
		    	if (bLog) {
		    		Log.e(TAG,"onhook setMode MODE_NORMAL\n");
		    	}
			}
			bOnHook = true;			
			break;	
			
		// Handset up sends hook state 1 and sets ringtone mode in both branches; it also brings
		// the activity to the front, so setDialogActivity must have run first.
		case 116:
	    	if (bLog) {
	    		Log.e(TAG,"TX_HANDSET_UP bHandsfree "+bHandsfree+"\n");
	    	}
			
			subMsg[0] = (byte)STATUS_MSG_HANDSET_HOOK;
			subMsg[1] = (byte)0x01;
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
			
			if (!SoftPhoneActivity.bForeground) softphoneDiaActivity.goToFront();
			
			bOnHook = false;
			break;

		// Requests a reconnect through the connect loop without sending anything.
		case 94:
			bRetryConnection = true;
			return 0;
		
		default:
			return -1;			
		}
		
		// sendMsg drops the message when no PBX link is up.
		sendMsg(subMsg);
		
		if (bSendTwoHolds) {
			mHandler.postDelayed(holdKeyTask, 500);			
		}
		
    	return 0;
	}
	
	/**
	 * Stores the service and starts the local API thread. The fanvil event thread is started only
	 * for DIST_FANVIL.
	 */
	public void setSoftphoneService (SoftPhoneService softphone) {
		// Starts LocalApiThread, which feeds API commands to receiveApiCmd, and for DIST_FANVIL
		// also the hardware key thread. Each start failure returns early, so a failed local API
		// start also skips the key thread.
		softphoneService = softphone;

		/** setup the local api client messaging thread */	
		try {
			localApiThread = new Thread(new LocalApiThread());
		} catch (Exception e) {
			e.printStackTrace();
			DBG_LOG("Create localApiThread failed.\n");
			return;
		}

        // Checked before start(), so this only reflects a LocalApiThread that is already running.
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
		
		if(SoftPhoneApplication.getAppContext().getDistributor() == SoftPhoneApplication.DIST_FANVIL)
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

	// dialog connection flow
	// 0  start connecting to pbx
	// 1  connected to pbx 
	// 2  no LAN connection
	// 3  failed to connect to pbx
	// 4  failed to register to pbx
	// 7  registered to pbx
	public void sendConnectionMessage(int iConnState) {
    	
    	// Sends {3, state} to the activity and remembers states below 10. Values from 10 up are
    	// the ConnectThread countdown, which is passed on but not remembered.
    	if (bLog){
    		Time t1 = new Time(Time.getCurrentTimezone());        	
    		t1.setToNow();
    		String strTime = t1.format("%c");
    		DBG_LOG("sendConnectionMessage " + iConnState  + " " + strTime + "\n");
    		Log.e(TAG,"sendConnectionMessage " + iConnState  + " " + strTime);
    	}
    	byte []subMsg = {(byte)3,(byte)iConnState};

		switch (iConnState) {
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
		
		// The check runs before iLastConnectMessage is updated, so only the message right after a
		// 4, 8 or 9 is held back: a sequence 4, 0, 1 forwards 4 and 1 but not 0.
		if (iLastConnectMessage != 4 && iLastConnectMessage != 8 && iLastConnectMessage != 9){
			// only transmit if last message was not 4, 8 or 9
			sendApiMsg(subMsg);
		}
		
		if (iConnState < 10){
			// remember last message
			iLastConnectMessage = iConnState;
		}
        // Asks the application to (re)start the phone service on every status change.
        SoftPhoneApplication.getAppContext().startPhoneService();        
	}

	private void closeSocket(){ 
    	try{ 
    		// An unconnected or null socket falls into the general Exception handler, which only
    		// logs.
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
		
    	// Calls are serialised by the available semaphore, so the activity never gets two messages
    	// at once; without an activity nothing is sent and -1 is returned.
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
	 * Resets the call settings, closes any earlier socket and starts a new connect thread.
	 */
	public void autoConnect(AudioManager audioManager){
		// Resets the codec to payload type 8 with 20 ms frames, closes any earlier socket, clears
		// the playout ring and starts a new ConnectThread.
		bConnected = false;
		mAudioManager = audioManager;

		//easy debug for auto dial
		bAutoDial = false;
		strSubnetMask = "255.255.255.0";
		bRingOnAllDevices = false;
		payloadType = 8;
		dTimeDelay = 0.02;
		// 160 timestamp units is 20 ms at 8000 Hz; iRTPStep matches it unless payloadType is 18,
		// where 160 divided by 8 gives 20.
		iTimeStampIncrement = 160;
		iRTPStep = (iTimeStampIncrement);
		if (payloadType == 18) iRTPStep = iRTPStep/8;
		iSendRTPPort = 50000;

		
	    // The old socket is closed and set to null so connectToPABX builds a fresh one.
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
	    

	    // Counted before the thread is created, so a failed creation still raises the count.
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

	void receiveApiCmd(byte[] Cmd, int iCount)
	{
		// Parses a buffer of API commands, each starting with a type byte; the loop consumes each
		// command by its own length and stops when fewer than two bytes remain.
		if (iCount >= 2) {
			if (bLog){
				Time t = new Time(Time.getCurrentTimezone());
			        t.setToNow();
			        String strTime = t.format("%c");
				DBG_LOG("receiveApiCmd " + (int)Cmd[0] + " " + (int)Cmd[1] + " " + strTime + "\n");
				Log.e( TAG, "receiveApiCmd " + (int)Cmd[0] + " " + (int)Cmd[1] + " " + strTime );
			}
			int iIndex = 0;
			while (iCount > 1) {
				switch (Cmd[iIndex]) {
				// Type 0 is a two-byte command with no effect.
				case 0:
					iCount-=2;  iIndex+=2;
					break;
				// Type 4 carries a length byte, then error, app id high and app id low. For {4, 3,
				// 5, 1, 2}: the length 3 fits, error 5 lies in 4 to 10, the app id is 258 and {4,
				// 4, 5, 1, 2, 1} is returned to the activity.
				case 4:
				{
					int iLength = Cmd[iIndex+1];
					iCount-=2;
					if (iLength > iCount || iLength < 3) {
						return;
					}
					iIndex+=2;
					byte bError = Cmd[iIndex];
					int iAppId = (Cmd[iIndex+1] & 0xff)*256 + (Cmd[iIndex+2] & 0xff);
					DBG_LOG("iAppId " + iAppId + "\n");
					if (bError > 3 && bError < 11) {
						DBG_LOG("SEND FAIL\n");
						byte[] bError1 = new byte[6];
						bError1[0] = 4;
						bError1[1] = 4;
						bError1[2] = bError;
						bError1[3] = Cmd[iIndex+1];
						bError1[4] = Cmd[iIndex+2];
						bError1[5] = 1;
						sendApiMsg(bError1);
					}
					iCount-=iLength; iIndex+=iLength;
					break;
				}
				// voice subcommand so handle it.
				case 5:
					if (bVoicemailActive){
						doCommand(Cmd[iIndex+1],null);
					}else{
						int iCmdVoiceMail = Cmd[iIndex+1];
						if (iCmdVoiceMail > 0 && iCmdVoiceMail < 13 && bSessionActive) {
							// A digit is queued only if the write slot is free, so with all ten
							// slots pending further digits are dropped.
							if (iDigits[iDigitWriteIndex] == -1) {
								iDigits[iDigitWriteIndex] = iCmdVoiceMail-1;
								iDigitWriteIndex++;
								if (iDigitWriteIndex == iMaxDigits) {
									iDigitWriteIndex = 0;
								}
							}
						}
					}

					iCount-=2; iIndex+=2;
					break;
				// Type 6 has a 16-bit length after the type byte and is skipped whole, length plus
				// the three header bytes.
				case 6:
				{
					int iLength = Cmd[iIndex+1]*256 + (Cmd[iIndex+2] & 0xFF);
					if (iLength < 0) {
						return;
					}
					iCount-=iLength + 3; iIndex+=iLength + 3;
					break;
				}
				// Action 1 dials into voicemail by stopping any tone and sending on hook, speaker,
				// star, 9 and 9 in that order; action 2 hangs up and leaves voicemail mode.
				case 8:
				{
					int iAction = Cmd[iIndex+1];
					if (iAction == 1) {
						stopTone();
						doCommand(TX_KEY_ONHOOK,null);
						doCommand(TX_KEY_SPEAKER,null);
						doCommand(TX_DIGIT_STAR,null);
						doCommand(TX_DIGIT_9,null);
						doCommand(TX_DIGIT_9,null);
						bVoicemailActive = true;
					} else if (iAction == 2) {
						doCommand(TX_KEY_ONHOOK,null);
						bVoicemailActive = false;
					}
					iCount-=2; iIndex+=2;
					break;
				}
				// Type 9 is skipped by its length plus the two header bytes.
				case 9:
				{
					int iLength = Cmd[iIndex+1];
					if (iLength < 0) {
						return;
					}
					byte bId = Cmd[iIndex+2];
					iCount-=2 + iLength; iIndex+=2 + iLength;
					break;
				}
				case 10:
					iCount-=2; iIndex+=2;
					break;
				// Type 12 is three bytes: sub 0 sets mute, sub 1 switches the speakerphone, and
				// sub 2 sends doCommand 15 (the right key) when the LCD showed a Record or Stop
				// option.
				case 12:
					switch (Cmd[iIndex+1]) {
						case 0:
							if (Cmd[iIndex+2] == 1) {
								bMuteN = true;
							} else {
								bMuteN = false;
							}
							break;
						case 1:
							if (mAudioManager != null) {
								if (Cmd[iIndex+2] == 1) {
									mAudioManager.setSpeakerphoneOn(true);
									DBG_LOG("setSpeakerphoneOn\n"); 
									if (bLog){
										Log.d(TAG,"SPEAKER ON receiveApiMsg\n");
									}
								} else {
									DBG_LOG("setSpeakerphoneOff\n"); 
									mAudioManager.setSpeakerphoneOn(false);
									if (bLog){
										Log.d(TAG,"SPEAKER OFF receiveApiMsg\n");
									}
								}							
							}
							break;
						case 2:
							if (bRecordSupported) {
								doCommand(15,null);
							} else {
								if (bStopSupported) {
									doCommand(15,null);
								}
							}
							break;
						default:
							break;
					}
					iCount -= 3; iIndex += 3;
					break;
				// Type 97 runs cleanup, which stops the threads including the one feeding these
				// commands.
				case 97:
					cleanup();
					iCount-=2;  iIndex+=2;
					break;
				// Key up is handled only when it is the last command in the buffer.
				case 98:
					if (iCount == 2) {
						handleKeyup(Cmd[iIndex+1]);
					}
					iCount-=2;
					iIndex+=2;
					break;
				// Type 99 sends the key to the PBX and also queues codes 1 to 12 as in-band DTMF
				// while a session runs.
				case 99:
					if (iCount >= 2) {
						int iDigit = Cmd[iIndex+1];
						doCommand(iDigit,null);
						if (iDigit > 0 && iDigit < 13 && bSessionActive) {
							if (iDigits[iDigitWriteIndex] == -1) {
							iDigits[iDigitWriteIndex] = iDigit-1;
							iDigitWriteIndex++;
							if (iDigitWriteIndex == iMaxDigits) {
								iDigitWriteIndex = 0;
							}
							}
						}
					}
					iCount-=2; iIndex+=2;
					break;
				// An unknown type byte is skipped alone so parsing can pick up at the next byte.
				default:
					iCount-=1; iIndex+=1;
					break;
				}
			}
		}
	}

	/**
	 * Reports status 0 and lets the connect loop rebuild the link on its next one-second check.
	 */
	public void reconnect()
	{
		Log.d("Dialog", "reconnect");
		sendConnectionMessage(0);
		bRetryConnection = true;
	}

	int receiveMsg(byte[] Msg,int len)
	{
		return processMsg(Msg,len);
	}

	// Utility routines
	void sendMsg(byte[] Msg)
	{
		// The channel is used in blocking mode, so write returns after the whole message has gone
		// out; write errors are only logged.
		ByteBuffer byteBuffer = null;
		if (bPbxSocketConnected){
				byteBuffer = ByteBuffer.wrap (Msg);
				
				if (pbxSocketChannel != null) {
                      try {
                          pbxSocketChannel.write(byteBuffer);
                      } catch (Exception e) {
  						Log.d(TAG, "sockout write failed");
                        Log.e(TAG, "caught Exception socket write " + e.toString());
                        e.printStackTrace();
                      	}
				}
		}
	}

	// ================================ PBX Protocol Handling routines ================================

	/**
	*  int  processMsg(byte[] Msg, int iCount)
	* 
	*  take a raw socket message from the PBX, which can be viewed as a stream of bytes, and
	*  map the byte buffer to the PBX messages.
	*  Each message is of the form
	*  
	*	<Message Type> <Length including header (L)> <byte 2> <byte 3> .......<byte L-1>
	*	<Message Type> is a single byte.
	*	<Length> is a single byte and is the total length of message INCLUDING the header.
	*				For example a length of 2 indicates that there are no other bytes other than the
	*				<Message Type> and the <Length> field.
	*  An incomplete message at the end of the buffer is kept in partMsg for the next call.
	*/
	int processMsg(byte[] Msg, int iCount)
	{
		// msgBuffer is either the new read alone or a fresh array with the buffered partial
		// message in front of it.
		byte[] msgBuffer = null;
		int byteCount;
		int msgLength;
		
		int msgCur = 0; // next char to look at for a message
		// see if any of the current message is bufferred in partMsg
		if (partMsg != null) {
			// yes bufferred up message
			msgBuffer = new byte[partMsg.length + iCount];
			int i=0;
			// For example, a read ending in {99, 3} becomes partMsg, and the next read's first
			// byte completes that three-byte message.
			for(i=0;i<partMsg.length;i++) msgBuffer[i] = partMsg[i];

			for(int j=0;j<iCount;j++) msgBuffer[i+j] = Msg[j];

			byteCount = partMsg.length + iCount;
			partMsg = null;
		} else {
			// no leftover data, so start over
			msgBuffer = Msg;
			byteCount = iCount;
		}

		// now loop through the buffer and interpret each message in it
		while (msgCur< byteCount )
		{
			// The type is a signed byte, so codes from 0x80 up appear as negative numbers, for
			// example 0x88 as -120.
			int msgType = (int) (msgBuffer[msgCur]);

			// check to see if anything left in buffer
			if (msgCur+1 == byteCount)
			{
				// snip off unused char and put it in partMsg buffer
				partMsg = new byte[1];
				// A lone type byte cannot show its length yet, so it waits for the next read.
				partMsg[0] = msgBuffer[msgCur];
				break;
			}
			// The length byte is read as unsigned, from 0 to 255, and includes the two header
			// bytes.
			msgLength = msgBuffer[msgCur+1] & 0xFF;
			// a length shorter than the header cannot be framed, so drop the rest of the buffer
			if (msgLength < 2)
			{
				// With a length below 2 the message cannot be framed, and the rest of the read is
				// discarded without saving a partial message.
				break;
			}
			// encrypted messages are padded to a multiple of 16 bytes
			int msgPadding = bIsEncrypt && msgLength%16 != 0 ? 16-msgLength%16 : 0;
			// check to see if current buffer does not have the full message (and its padding)
			if (msgCur+msgLength+msgPadding > byteCount)
			{
				// snip off unused char and put it in partMsg buffer
				int numBytesLeft = byteCount - msgCur;
				// For example, an encrypted message of length 20 takes 32 bytes with padding; if
				// only 25 remain, all 25 are kept for the next read.
				partMsg = new byte[numBytesLeft];
				for(int i=0;i< numBytesLeft;i++) partMsg[i] = msgBuffer[msgCur+i]; 
				break;
			}
			// now process the current message
			switch (msgType)
			{
			// Type 0x83 (function key label) is passed to the activity as a copy only for label
			// keys 18 to 33.
			case -125:
			{
				//	update button label
				if((msgBuffer[msgCur+2] < FUNCTION_KEY_LABEL_BASE) || (msgBuffer[msgCur+2] >= FUNCTION_KEY_LABEL_BASE + FUNCTION_KEY_LABEL_COUNT)){
					break;
				}
				byte b[] = new byte[msgLength];
				
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
					// 0x92 (typographic right quote) becomes a plain apostrophe
					if (b[offset] == -110){
						b[offset] = 0x27; // apostrophe
					}
				}

				// The activity gets the whole message, header included.
				sendApiMsg(b);
				break;
			}
			// Type 0x87 is accepted and ignored.
			case -121:
				break;
			// Type 0x88: byte 2 is the missed call count, 0 to 255, and softphoneService must be
			// set before it arrives.
			case -120:
				// we got missed call msg so handle it.
				iMissedCalls = msgBuffer[msgCur+2] & 0xFF;
				softphoneService.changeMissedCallNotification(iMissedCalls);
				break;
			// Type 0x89: bytes 2 to 5 form a little-endian count with the top byte held to 7 bits.
			// Bytes {0x10, 0x01, 0, 0} give 16 plus 256, that is 272; the zero checks skip bytes
			// that would add nothing.
			case -119:
				// we got voice mail status msg so handle it.
				lVoiceMails = (long) msgBuffer[msgCur+2] & 0xFF;
				if ( msgBuffer[msgCur+3]  != 0)
				{
					lVoiceMails += (long) msgBuffer[msgCur+3] << 8 & 0xFF00 ;
				}
				if ( msgBuffer[msgCur+4]  != 0)
				{
					lVoiceMails += (long) msgBuffer[msgCur+4] << 16 & 0xFF0000 ;
				}
				if ( msgBuffer[msgCur+5]  != 0)
				{
					lVoiceMails += (long) msgBuffer[msgCur+5] << 24 & 0x7F000000 ;
				}
				softphoneService.changeVoiceMailNotification(lVoiceMails);
				break;
			// Type 0x8B reports app and state: byte 2 is the app and byte 4 its state, and a
			// 10-byte message adds a second app in byte 6 with its state in byte 8.
			case -117:
				bAppChanged = false;
					// we got app state info so handle it
				if (iApp != msgBuffer[msgCur+2])
				{
					// previous app has changed, so handle it
					iOtherApp = iApp;
					iOtherState = iState;
					iApp = msgBuffer[msgCur+2];

					// set flag to indicate app change
	 				bAppChanged = true;
				}

				// When the new app is the same as the remembered other app, the other slot is
				// cleared to -1 and idle.
				if ( iApp == iOtherApp )
				{
					iOtherApp = -1;
					iOtherState = 0;
				}
				// get the states
				iState = (int) msgBuffer[msgCur+4];

				if (bLog) {

					DBG_LOG( "current app " + iApp + 
							" state " + stateName(iState) + "\n");
					Log.e( TAG, "current app " + iApp + " state " + stateName(iState));
				}
				
				if (msgLength == (7+3))
				{
					// we have an app2 so used it.
					iOtherApp = msgBuffer[msgCur+6];
					iOtherState = msgBuffer[msgCur+8];
					if (bLog) {
						DBG_LOG( "other app " + iOtherApp + 
								" state " + stateName(iOtherState) + "\n");
						Log.e( TAG, "other app " + iOtherApp + 
								" state " + stateName(iOtherState));
					}
				}

				// Once both apps are idle, SCO is stopped and pending routing dropped, ready for
				// the next call.
				if (iState == ST_NULL_IDLE && iOtherState == ST_NULL_IDLE)
				{
					//reset for next call
					if ( mAudioManager != null && SoftPhoneApplication.bBlueScoConnected && bBluetoothActive ){
						mAudioManager.stopBluetoothSco();
						mAudioManager.setBluetoothScoOn(false);
						bBluetoothActive = false;
						Log.d( TAG, "setBluetoothScoOff in CMD_MSG_APP_SEND_STATE\n");
					}
					bBluetoothPending = false;
				}
				break;
			// Type 0xCC (reset) is only logged.
			case -52:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 1:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 2:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 3:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 4:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 5:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Parameter message VI: byte 7 equal to 1 turns heartbeat echo on and any other value
			// turns it off, so the message must be at least 8 bytes long.
			case 6:
				if ( msgBuffer[msgCur+7] == 1)
				{
					bEchoHeartbeat = true;
					DBG_LOG("Echo heartbeat true.\n");
				}
			else
			{
				bEchoHeartbeat = false;
				DBG_LOG("Echo heartbeat false.\n");
			}
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Heartbeat: while echo is on, {16, 4, 0, byte 3} is sent back and the heartbeat count
			// rises, which keeps the connect loop from declaring the link dead.
			case 16:
				if ( bEchoHeartbeat ) {
					byte b[] = {16,4,0,msgBuffer[msgCur+3]};
					sendMsg(b);
					iHeartBeatCount++;
				}
				break;
			case 17:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// LCD row update: a value 2 at offset 4 is replaced by 0x3e before the copy is
			// forwarded. The loop changes only offset 4.
			case 18:
			{
					// we got an LCD row update msg so set the variables needed.
					int offset = 4;
					try {
						for (offset = 4; offset < msgLength; offset++) {
							if (offset == 4 && msgBuffer[msgCur+offset] == 2) {
								msgBuffer[msgCur+offset] = 0x3e;
							}						
						}
						byte b[] = new byte[msgLength];
						for (offset = 0; offset < msgLength; offset++){
							b[offset] = msgBuffer[msgCur+offset];
						}
						sendApiMsg(b);
						// Full 24-byte rows hold 20 text characters from offset 4, with the row
						// number in byte 2.
						if (msgLength == 24) {
							String temp;
							// Row 2 starting with "Busy" marks the line busy; any other row 2 text
							// clears that.
							if (b[2] == 2) {
								temp = new String(b,4,20,"US-ASCII");
								if (temp != null) {
									if (temp.startsWith("Busy")) {
										if (!bBusyActive) {
											bBusyActive = true;
											DBG_LOG("BUSY\n");
										}
									} else {
										if (bBusyActive) {
											bBusyActive = false;
											DBG_LOG("NOT BUSY\n");
										}
										if (temp.startsWith("Returning From Hold")) {
										}
									}
								}
								
							}
							// Row 4 decides whether API command 12/2 can press record or stop; a
							// row ending in neither clears both flags.
							if (b[2] == 4) {
								temp = new String(b,4,20,"US-ASCII");
								if (temp != null) {
									if (temp.endsWith("Record")) {
										bRecordSupported = true;
									} else if (temp.endsWith("Stop")) {
										bStopSupported = true;
									} else {
										bRecordSupported = false;
										bStopSupported = false;
									}
								}
								
							}
						}
					} catch (UnsupportedEncodingException e) {
						DBG_LOG("UnsupportedEncodingException\n");
						e.printStackTrace();
					}				
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			}
			case 19:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 20:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 22:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 23:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Stop flash clears the flashing index.
			case 24:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				iFlashIndex = -1;
				break;
			case 25:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 26:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 27:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Heartbeat II is echoed with its bytes 2 and 3 while echo is on; it does not raise
			// the heartbeat count.
			case 28:
				if (bEchoHeartbeat) {
					byte b[] = {28,4,
                                msgBuffer[msgCur+2],
								msgBuffer[msgCur+3]};
					sendMsg(b);

				}
				break;
			case 32:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// LED cadence update is passed to the activity unchanged.
			case 33:
			{
				byte b[] = new byte[msgLength];
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}
				sendApiMsg(b);
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			}
			// Start/stop ring: byte 2 zero stops ringing and any other value starts it.
			case 49:
			{
				//	parse for ring string, ring volume and ring level
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				
				byte b[] = new byte[msgLength];
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}
				StartStopRing(b);
				
				break;
			}
			// Ring volume change: SetSpeakerVolume gets a copy of just this message so its byte 0
			// and byte 2 line up.
			case 50:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				SetSpeakerVolume(java.util.Arrays.copyOfRange(msgBuffer, msgCur, msgCur + msgLength), msgLength);
				break;
			// Hands-free control: off (byte 2 equal to 0) drops SCO and pending routing.
			case 64:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				// we got hand free control msg so handle it.
				if (bLog){
					Log.e( TAG, "CMD_MSG_HANDSFREE_CONTROL " + (int) msgBuffer[msgCur+2] );
				}		
				if ( msgBuffer[msgCur+2] == 0 )
				{
					if (mAudioManager != null && SoftPhoneApplication.bBlueScoConnected && bBluetoothActive == true){
						mAudioManager.stopBluetoothSco();
						mAudioManager.setBluetoothScoOn(false);
						bBluetoothActive = false;
						Log.e( TAG, "setBluetoothScoOff in CMD_MSG_HANDSFREE_CONTROL");
					}		
					bBluetoothPending = false;
				}
				break;
			case 65:
				if (bLog){
					Log.e( TAG, "CMD_MSG_HANDSFREE_MUTE\n");
				}	
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Hands-free volume uses the same volume handler, which picks the voice call stream
			// for this type.
			case 66:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				SetSpeakerVolume(java.util.Arrays.copyOfRange(msgBuffer, msgCur, msgCur + msgLength), msgLength);
				break;
			case 67:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 68:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Mic mute: byte 2 of 0 unmutes and any other value mutes transmit.
			case 69:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				if (msgBuffer[msgCur+2] == 0) {
					bMuteN = false;
				} else {
					bMuteN = true;
				}
				SetMicVolume(msgBuffer,msgLength);
				break;
			case 70:
				// we got speaker mute msg so handle it.
				if (bLog){
					Log.e( TAG, "CMD_MSG_HANDSFREE_SPEAKER_MUTE\n");
				}		
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 72:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Status request: only when the length byte is 2 is {51, 1} sent back.
			case 80:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
                if ( msgBuffer[msgCur+1] == 2)
                {
                    byte b[] = {51,1};
                    sendMsg(b);
                    
                    DBG_LOG(b,2,false);
                }	
				break;
			// Start/stop tone: byte 2 selects the tone, with 0 meaning stop.
			case 81:
			{
				//	extract the ring string and ring level, start the tone		
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				
				byte b[] = new byte[msgLength];
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}
				StartStopTone(b);
				
				break;
			}
			case 82:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			// Voice path to the server: startStopChat starts or stops audio from byte 2 and reads
			// the codec and frame size from bytes 3 and 4.
			case 96:
			{
				//	start regular chat threads
				DBG_LOG(msgBuffer, msgCur, msgLength, true);

				byte b[] = new byte[msgLength];
				if (bLog){
					Log.e( TAG, "CMD_MSG_ACTIVATE_VOICE_PATH_SERVER\n");
				}
				
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}

				if (startStopChat(b) < 0){
					DBG_LOG("startStopChat failed\n");
				}

				break;
			}
			// DTMF generation: 0 disables and 1 enables; other values leave the flag as it is.
			case 97:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				if (msgBuffer[msgCur+2] == (byte) 0){
					bCanGenDTMF = false;
				}
	
				if (msgBuffer[msgCur+2] == (byte) 1){
					bCanGenDTMF = true;
				}
				
				break;
			// Voice path to a peer: the 11-byte form carries the peer address, codec and frame
			// size.
			case 98:
			{
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				DBG_LOG("startPeer2PeerChat called\n");
				byte b[] = new byte[msgLength];
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}
				if (startPeer2PeerChat(b) < 0){
					DBG_LOG("startPeer2PeerChat failed\n");
				}
				break;
			}
			// Registration response: 0 accepts (answers {64, 4, 2, 9} and reports status 7), 1 or
			// 2 rejects (status 4) and 3 reports status 8.
			case 99:
				// connection status from the PBX
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				if (msgBuffer[msgCur+2] == 0) {
					byte b[] = {64,4,2,9};
					sendMsg(b);
					DBG_LOG(b,4,false);
					InitNormalPic();
					bConnected = true;
					sendConnectionMessage(7);
				} else if (msgBuffer[msgCur+2] == 1 || msgBuffer[msgCur+2] == 2) {
					sendConnectionMessage(4);
					bConnected = false;
				} else if (msgBuffer[msgCur+2] == 3) {
					sendConnectionMessage(8);
					bConnected = false;
				}
				break;
			// RTP port, 32-bit big-endian in bytes 2 to 5: {0, 0, 0xC3, 0x50} gives 195 times 256
			// plus 80, which is 50000.
			case 100:
				// RTP send port as a big-endian 32 bit value
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				iSendRTPPort = msgBuffer[msgCur+2] & 0xff;
				iSendRTPPort *= 256;
				iSendRTPPort += msgBuffer[msgCur+3] & 0xff;
				iSendRTPPort *= 256;
				iSendRTPPort += msgBuffer[msgCur+4] & 0xff;
				iSendRTPPort *= 256;
				iSendRTPPort += msgBuffer[msgCur+5] & 0xff;
				DBG_LOG("RTP Port: " + iSendRTPPort + "\n");
				break;
			case 101:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 112:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			case 113:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
				break;
			default:
				DBG_LOG(msgBuffer, msgCur, msgLength, true);
			}
			
			// advance buffer pointer past the message and its padding, and process next message
			msgCur += msgLength + msgPadding;
		}
		// The only return value is 0, so RecvThread never stops because of message content.
		return 0;
	}

	/**
	 * Falls back to the number itself for values outside the ST_ range.
	 */
	private String stateName(int iStateValue)
	{
		if (stateString != null && iStateValue >= 0 && iStateValue < stateString.length) {
			return stateString[iStateValue];
		}
		return Integer.toString(iStateValue);
	}

	/**
	 * Only for DIST_AKUVOX: ringtone mode with the loudspeaker on, normal mode otherwise.
	 */
	public void checkSpeaker() {

		// Only this distributor switches the mode here: ringtone mode when the loudspeaker is
		// selected, normal mode otherwise.
		if (SoftPhoneApplication.getAppContext().getDistributor()==SoftPhoneApplication.DIST_AKUVOX)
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
	 * Starts or stops ringing from byte 2 and then reports {5, 0} for a start or {5, 1} for a stop
	 * to the activity.
	 */
	void StartStopRing(byte[] Msg) {
		String appName = SoftPhoneApplication.getAppContext().getPackageName();
		SoftPhoneApplication.getAppContext().getDistributor();


		// Any ring wake lock and vibration from before are ended first; ringWlCount 5 lets the
		// connect loop drop a lock taken later after five seconds.
		if (ringWl!=null){
			try {
				ringWl.release();
			} catch (Throwable th) {  
				Log.e(TAG,"Release wakelock exception");
			}
			ringWl=null;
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
		// Stop: ringing ends, focus is abandoned unless still ringing or on hold, and the player
		// is released.
		if (Msg[2] == 0) {
			bRinging = false;
			// Focus is kept while ringing and on hold. iRequestAudioFocus of -1 means no focus is
			// held, so abandoning happens at most once per request.
			if ((iState != ST_ALERTING_RINGING) && (iState != ST_HOLD) && mAudioManager!=null && iRequestAudioFocus != -1) {
			   
				if (bLog)Log.d(TAG, "abandon audio focus a "+iRequestAudioFocus+"/"+iState+"/"+iOtherState+"\n");	
				mAudioManager.abandonAudioFocus(audioFocusChangeListener);
				iRequestAudioFocus = -1;
	
			   }				
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
				// SCO is torn down only when idle, whether or not a player ran (vibrate and silent
				// modes play none). Otherwise the link is left for the call that follows.
				if (mAudioManager!=null && iState==ST_NULL_IDLE) {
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
		else {
			// Start: transient ring focus is requested once, vibration and the wake lock are set
			// up, SCO is started when a headset is connected, and the tone plays only in normal
			// ringer mode.
			bRinging = true;

			// Request audio focus for playback
			if (mAudioManager != null) {

				// Focus already held for ring or tone is not requested again.
				if (iRequestAudioFocus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
					int result = mAudioManager.requestAudioFocus(audioFocusChangeListener,
							// Use the ring stream.
							AudioManager.STREAM_RING,
							// Request transient focus.
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						iRequestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
						if (bLog)Log.d(TAG, "RING1 audiofocus granted\n");
					}
					else {
						// could not get audio focus.
						Log.e(TAG, "RING1 audiofocus not granted in StartStopRing\n");
					}
				}

				int ringerMode = mAudioManager.getRingerMode();
				if (SoftPhoneApplication.getAppContext().getVibrate()){
					// Vibrates only when the app allows it and the phone is in vibrate mode, or in
					// normal mode with vibrate-when-ringing on.
					if ((ringerMode == AudioManager.RINGER_MODE_VIBRATE) || (ringerMode == AudioManager.RINGER_MODE_NORMAL && Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1)) {
						// No delay, one second on, three seconds off; repeat index 0 loops the
						// whole pattern until cancel.
						long[] pattern = {0, 1000, 3000}; // OFF/ON/OFF/ON...
						vibrateManager.vibrate(pattern, 0);
					}
				}

				bPingedAlive=false;
		   	    // The lock also wakes the screen; it is taken only if none is held.
		   	    if (ringWl==null) {
		   		    ringWl=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "amiba");
		   		    ringWl.acquire();
		   		    DBG_LOG("acquire ringWl - StartStopRing\n");
				    Log.e(TAG, "acquire ringWl - StartStopRing");
		   	    }
		   	    // A count of 0 stops the connect loop from counting this lock down, so it is held
		   	    // until ringing stops.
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
				bBluetoothPending=true;

				Uri uri = null;
				Ringtone r=null;

				// A configured ringtone is used when RingtoneManager can resolve it; otherwise the
				// bundled resource is played.
				String  ringTonePath=SoftPhoneApplication.getAppContext().getRingTone();
				if (ringTonePath.length()>0) {
					uri = Uri.parse(ringTonePath);
					r = RingtoneManager.getRingtone(SoftPhoneApplication.getAppContext() ,uri);
				}
				if (r==null) uri = Uri.parse("android.resource://"+appName+"/" + R.raw.s3102);

				// In silent or vibrate mode no player runs, and any earlier one is released.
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
						// With a Bluetooth headset the ring plays on the voice call stream so it
						// reaches the headset; otherwise it uses the ring stream.
						if (SoftPhoneApplication.bBlueScoConnected) 
						{
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							Log.e(TAG, "set STREAM_VOICE_CALL in startStopRing\n");
						}
						else  			  
						{
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
							Log.e(TAG, "set STREAM_RING in startStopRing\n");
						}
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
		// Start reports 0 and stop reports 1.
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
	 * Key up 0 sends the on hook key and 1 the speaker key as mouse-key messages; other codes do
	 * nothing.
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
	 * Byte 1 is the message length and byte 2 the action: 0 stops the voice path, 1 starts it, and
	 * any other value returns -1.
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
			
			// stopRec stops at once during a GSM call and otherwise 500 ms later.
			stopRec();

			bCallActive = false;
			bRemoteCall = false;
			bRecordSupported = false;
			bStopSupported = false;

			if (bLog)Log.e(TAG, "STOP CHAT");

			// DIST_AKUVOX and DIST_FANVIL keep their audio mode when the chat stops.
			int iDist = SoftPhoneApplication.getAppContext().getDistributor();
			if (iDist != SoftPhoneApplication.DIST_AKUVOX && iDist != SoftPhoneApplication.DIST_FANVIL ) {
				if (mAudioManager != null) {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					if (bLog)Log.e(TAG, "STOP CHAT setMode MODE_NORMAL");
					}
				}
			// A good point to rotate the log, between calls.
			DBG_CHECK_LOG();

			break;

		}
		// Start: reports {5, 3} to the activity, unmutes and, for message lengths 8, 9 and 11,
		// takes the codec from byte 3 and the frame size from byte 4.
		case 1: { 
			if (bLog)Log.d(TAG, "START CHAT");

			byte[] subMsg = new byte[2];
			subMsg[0] = 5;
			subMsg[1] = (byte) 3;	
			sendApiMsg(subMsg);

			bCanChangePayload=true;
	   		bMuteN=false;
			if (Msg[1]==8||Msg[1]==9||Msg[1]==11) {
				bCanChangePayload=false;
				// Codec 0 is A-law (8), 1 is mu-law (0), and 2 or any other value uses type 18.
				switch (Msg[3]) {
				case 0:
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

				// Frame 0 is 10 ms (80 samples), 1 is 20 ms (160, or 20 for type 18), and 3 or any
				// other value is 40 ms (320).
				switch (Msg[4]) {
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

				// Only the 9-byte form carries the receive-only flag, in byte 8.
				if (Msg[1]==9) bRxOnly=(Msg[8]!=0);

				initOutBuffer();
			}

			   // DIST_FANVIL uses communication mode; other distributors, except DIST_AKUVOX, set
			   // the speakerphone from bLoudspeaker and in-call mode, or communication mode when
			   // bSamsungS4 is set.
			   if (mAudioManager != null) {
				   int iDist = SoftPhoneApplication.getAppContext().getDistributor();
				   // DIST_AKUVOX leaves the mode to checkSpeaker(). DIST_FANVIL uses communication
				   // mode, and all others use the speaker setting plus in-call mode.
				   if (iDist == SoftPhoneApplication.DIST_AKUVOX) {
					   if (bFirst) {
					   }
					} else if (iDist == SoftPhoneApplication.DIST_FANVIL) {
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

			// The call counts as active only after the audio path is up.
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

	
	/**
	 * Only the 11-byte form starts a peer call: bytes 2 to 5 are the peer address, byte 6 the
	 * codec and byte 7 the frame size. Other lengths return 0 without starting anything.
	 */
	int startPeer2PeerChat(byte[] Msg) {
		bRxOnly=false;
		bCanChangePayload=false;
	   	bMuteN=false;
	   	if (Msg[1]==11) {
	   		DBG_LOG("in startPeer2PeerChat after 11\n");
	        // Each octet is masked to 0 to 255, so a byte of -1 prints as 255.
	        strRemoteIp=Integer.toString((Msg[2]&0xff))+"."+Integer.toString((Msg[3]&0xff))+"."+Integer.toString((Msg[4]&0xff))+"."+Integer.toString((Msg[5]&0xff));
	        DBG_LOG(strRemoteIp);			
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
			
			// Passing true makes startRec target strRemoteIp instead of the server address.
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
	 * Ends a ring or tone player without touching focus or Bluetooth.
	 */
	void stopTone() {
		if (mediaPlayer != null) {
	 		mediaPlayer.stop();
	 		mediaPlayer.release();
	 		mediaPlayer = null;
		}
	}

	/**
	 * Byte 2 chooses the tone: 0 stops, 1 to 17 select one of eight looping sounds, and any other
	 * value is logged and ignored.
	 */
	void StartStopTone(byte[] Msg) {
		String appName = SoftPhoneApplication.getAppContext().getPackageName();
		DBG_LOG("StartStopTone "+(int)Msg[2]+"\n");
		if (bLog)Log.d(TAG,"StartStopTone "+(int)Msg[2]+"\n");

		// Any player is released first, so a new tone replaces the old one.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Stop: focus and SCO are released only outside dialling, connected and hold states, where
		// the call path still needs them.
		if (Msg[2] == 0) {
			// Focus and Bluetooth are kept while a call is set up, connected or on hold.
			if ((iState != ST_CONNECTED)
			&& (iState != ST_INITIATED_DIALTONE)
			&& (iState != ST_INITIATED_DIALLING)
			&& (iState != ST_HOLD)
			&& mAudioManager != null){
				if (iRequestAudioFocus != -1) {
					if (bLog)Log.d(TAG, "abandon audio focus c "+iRequestAudioFocus+"/"+iState+"/"+iOtherState+"\n");
					mAudioManager.abandonAudioFocus(audioFocusChangeListener);
					iRequestAudioFocus = -1;
				} 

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
		   	     	bBluetoothActive=false;
		   	     	Log.d(TAG,"setBluetoothScoOff in StartStopTone\n");
		   	        }
		   	     }
		   	     bBluetoothPending=false;			 
		   	}
		}
		else {
			Uri uri = null;
			// Several codes share a sound; for example 1, 11, 12 and 17 play the same resource.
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
				// SCO is started here only together with a new focus request, not when ring or
				// tone focus is already held.
				if (iRequestAudioFocus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
					int result = mAudioManager.requestAudioFocus(audioFocusChangeListener,
							// Use the ring stream.
							AudioManager.STREAM_RING,
							// Request transient focus.
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						iRequestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
						if (bLog)Log.d(TAG, "RING2 audiofocus tone granted\n");
					} else {
						// could not get audio focus.
						Log.e(TAG, "RING2 audiofocus tone not granted\n");
					}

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

			// Tones loop on the ring stream until stopped.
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

    /**
     * Clears the call flags, waits for the three audio threads to finish, then stops the RTP
     * session and the AudioTrack; audio focus is kept.
     */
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
        // Polls every 100 ms with no time limit, so it returns only after every audio loop has
        // seen bRecThreadEnable go false.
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

        // The session is stopped only once, and its sources are removed so a new session starts
        // clean.
        if (bSessionActive) 
        {
            bSessionActive = false;
            rtpSession.Stop();
            rtpSession = null;
            Session.RemoveAllSources();
        }

        // audio focus is kept, only logged
        if (mAudioManager != null && iRequestAudioFocus != -1) {
            // Focus is left as it is so a following call does not need to ask again.
            if (bLog) Log.d(TAG, "NO abandon audio focus e " + iRequestAudioFocus + "/" + iState + "/"
                    + iOtherState + "\n");
        }

        // audiosem makes sure RecThread3 is not using the track while it is stopped.
        if (audioTrack != null) 
        {
            try {
                audiosem.acquire();
                if (bAudioOutEnable) 
                {
                    bAudioOutEnable = false;
                    bAudioTrackPlaying = false;
                    // The permit is given back before stop() so that a waiting RecThread3 sees the
                    // cleared flag and leaves the track alone.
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

    /**
     * Playback position callbacks are not used.
     */
    @Override
    public void onMarkerReached(AudioTrack track) {

    }

    @Override
    public void onPeriodicNotification(AudioTrack track) 
    {

    }

 
    

    /**
     * Message 0x32 sets the ring stream and other types the voice call stream; the level in byte 2
     * is limited to the stream maximum, so 9 on a 7-step stream gives 7.
     */
    void SetSpeakerVolume(final byte[] Msg, int nCount) 
    {
        // 0x32 sets the ring volume, 0x42 the hands-free (voice call) volume
        int iStream = (Msg[0] == CMD_MSG_CHANGE_RING_VOL) ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
        if (mAudioManager != null)
            mAudioManager.setStreamVolume(iStream, Math.min(Msg[2], mAudioManager.getStreamMaxVolume(iStream)), 0);
    }

    /**
     * Mic volume messages have no effect.
     */
    void SetMicVolume(final byte[] Msg, int nCount)
    {
    }

    /**
     * Logs the first nCount bytes of Msg.
     */
    void DBG_LOG(final byte[] Msg, int nCount, boolean bRecv) 
    {
        DBG_LOG(Msg, 0, nCount, bRecv);
    }

    /** Logs the nCount bytes of Msg from nStart on, e.g. one message of a read that holds several. */
    void DBG_LOG(final byte[] Msg, int nStart, int nCount, boolean bRecv)
    {
        // Three output bytes per input byte: two table characters and a space.
        byte[] hex = new byte[nCount * 3];
        for (int i = 0; i < nCount; i++) {
            // The high four bits pick the first character and the low four bits the second.
            hex[i * 3] = HEX_CHAR_TABLE[(Msg[nStart + i] >> 4) & 0x0f];
            hex[i * 3 + 1] = HEX_CHAR_TABLE[Msg[nStart + i] & 0x0f];
            hex[i * 3 + 2] = ' ';
        }
        DBG_LOG((bRecv ? "RX " : "TX ") + new String(hex) + "\n");
    }

    void ShowConnectWait() 
    {
    }

    /**
     * Builds and sends the 52-byte registration request: version, server address, subnet mask,
     * name, PIN and a final byte that depends on the network type.
     */
    void sendRegInfo() {
        final String delims = "\\."; // delimiter between the octets of an ip address
        String[] tokens = null;
        int iType = -1;

        // check if network is currently available
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network type is logged and kept for the last byte of the request.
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

        // No request is sent while the error flag is set.
        if (bErrCode) {
            DBG_LOG("Connect to server error. Please check server ip and port.\n");
            return;
        }

        for (int i = 0; i < reqcmd.length; i++)
            reqcmd[i] = 0;

        // Header: registration request type and total length 0x34, which is 52.
        reqcmd[0] = (byte) STATUS_MSG_REGISTRATION_REQ;
        reqcmd[1] = 0x34;

        reqcmd[2] = 0x01;

        int i;

        reqcmd[3] = 0x00;

        // version
        reqcmd[4] = 'U';
        reqcmd[5] = 'N';
        reqcmd[6] = '0';
        // The version string must have at least seven characters; the characters at positions 0,
        // 2, 4 and 6 go into bytes 7 to 10.
        String vers = SoftPhoneApplication.getAppContext().getAppVersion();
        reqcmd[7] = (byte) vers.charAt(0); // major
        reqcmd[8] = (byte) vers.charAt(2); // minor
        reqcmd[9] = (byte) vers.charAt(4);
        reqcmd[10] = (byte) vers.charAt(6);
        reqcmd[11] = 0;

        // Application Ip address
        if (strSvrIp == null) {
            // Bytes 12 to 15 hold the server address, one octet each, or zeros when it is missing
            // or does not have four parts; each part must parse as an integer.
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
                        reqcmd[i + 12] = (byte) Integer.parseInt(tokens[i]);
                    }
                }
            }

            // Bytes 16 to 19 hold the subnet mask, which autoConnect sets.
            tokens = strSubnetMask.split(delims);
            if (tokens.length != 4) {
                reqcmd[16] = (byte)0x80; // reqcmd[16],reqcmd[17],reqcmd[18],reqcmd[19]
                reqcmd[17] = (byte)0x80; // forms an int mask
                reqcmd[18] = (byte)0x80;
                reqcmd[19] = 0;
            } else {
                for (i = 0; i < tokens.length; i++) {
                    reqcmd[i + 16] = (byte) Integer.parseInt(tokens[i]);
                }
            }

            // Display Name
            if (strName != null) {
                // At most 19 name bytes at 20 to 38, so byte 39 stays 0.
                byte[] name = strName.getBytes();

                int nLen = name.length > 19 ? 19 : name.length;
                for (i = 0; i < nLen; i++) {
                    reqcmd[i + 20] = name[i];
                }
            }

            // pin number
            if (strPin != null) {
                // At most 4 PIN bytes at 40 to 43.
                byte[] pin = strPin.getBytes();

                int nLen = pin.length > 4 ? 4 : pin.length;
                for (i = 0; i < nLen; i++) {
                    reqcmd[i + 40] = pin[i];
                }
            }

            reqcmd[44] = 0;
            reqcmd[45] = 0;
            reqcmd[46] = 0;
            reqcmd[47] = 31;
            reqcmd[48] = 0;
            reqcmd[49] = 1;
            reqcmd[50] = 0;
            // The last byte differs between Wi-Fi and any other network, including none.
            if (iType != ConnectivityManager.TYPE_WIFI) {
                reqcmd[51] = (byte)0x87;
            } else {
                reqcmd[51] = 7;
            }

            // Sent only if the link is up, like every sendMsg.
            sendMsg(reqcmd);
    }

    /**
     * First removes any pending stop-path task, so a call restarted within 500 ms is not torn
     * down. A running session with the same address and port is kept and only its payload type
     * updated; any other change rebuilds it.
     */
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

    /**
     * Sets up routing, notification and wake lock, resets the buffers, creates the RTP session if
     * needed, reports the SSRC, opens the recorder and track and starts the three audio threads.
     * Returns -1 when any step fails.
     */
    synchronized int startRecReal(boolean bRemote) {
        boolean bNewSession = false;

        if (bLog) {
            Log.e(TAG, "startRecReal " + bRemote);
            DBG_LOG("startRecReal " + bRemote + "\n");
        }

        // SCO is started only when a Bluetooth headset is connected and SCO is not already up;
        // routing is marked pending either way.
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
            // Volume keys follow the music stream over Bluetooth and the voice call stream
            // otherwise.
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

        // A screen-dim wake lock is held for the length of the voice path; an old one is released
        // first.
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

            // The 140 ms frame length matches one 1120-sample capture buffer.
            pjmediaInitEtd(140, 12);

        Session.setCName("Patch");
        Session.setEMail("contact@mail.example");

        // Reset for each voice path.
        iCountRec = 0;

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

        // SSRC report: type 0x44 then four big-endian bytes, so 0x01020304 goes out as 1, 2, 3, 4.
        long ssrc = Session.GetMySSRC();

        // send the new ssrc
        DBG_LOG("ssrc" + ssrc + "\n");
        byte[] ssrcMsg = new byte[5];
        ssrcMsg[0] = (byte) STATUS_MSG_REPORT_SSRC;
        ssrcMsg[1] = (byte) (ssrc >>> 24);
        ssrcMsg[2] = (byte) (ssrc >>> 16);
        ssrcMsg[3] = (byte) (ssrc >>> 8);
        ssrcMsg[4] = (byte) (0xFF & ssrc);

        sendMsg(ssrcMsg);
        
        
        // A new session gets the payload type and this listener, then waits 200 ms before
        // starting.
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

        // iRequestAudioFocus is -1 when no focus is held, 0 when voice call focus is held and
        // AUDIOFOCUS_GAIN_TRANSIENT when ring or tone focus is held.
        if (mAudioManager != null && iRequestAudioFocus != 0) 
        {
            int res = mAudioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                iRequestAudioFocus = 0;
                if (bLog) Log.d(TAG, "VOICE1 audiofocus granted\n");
            } else {
                Log.e(TAG, "VOICE1 audiofocus not granted in startRecReal 1\n");
            }
        }

        int sampleRateInHz = 8000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // An existing recorder is reused. The buffer of 80000 bytes holds 40000 samples, five
        // seconds at 8000 Hz.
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

        // A recorder that failed to initialise is released and set to null, so the startRecording
        // call below fails and -1 is returned.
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

        // The recorder must really be recording before the threads start; otherwise it is released
        // and -1 returned.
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
            return -1;
        }
       
       // init_audio_variables also sets iRTPStep to 160, so the check below holds after it.
       init_audio_variables();
      
       if (iRTPStep == 160)
       {
            // Tail length 120 ms and latency 460 ms; the audio variables must be reset first.
            pjmediaEchoCreate( 120, 460); // audio variables must be initialised before this is called
            echoCancellation = true;
       }
       else
       {
            echoCancellation = false;
       }

        Log.e(TAG, "Create recThread");
        DBG_LOG("Create recThread\n");
        // All three threads are created before any is started, so a creation failure returns
        // before the enable flag is set.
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

        // The enable flag is set before the starts so the loops do not end at once.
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

        // Each running flag is set only after its thread starts; stopRecReal and terminateCall
        // wait for these to clear.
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

        // 5760 bytes is 2880 16-bit samples, the buffer depth that RecThread3's limits are based
        // on.
        if (audioTrack == null) 
        {
            if (mAudioManager != null && iRequestAudioFocus != 0) 
            {
                int res = mAudioManager.requestAudioFocus(audioFocusChangeListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    iRequestAudioFocus = 0;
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
               // Output is enabled only once a track exists.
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
        // During a GSM call the path stops at once and ringtone mode is set; otherwise the stop
        // waits 500 ms so a quick restart by startRec can cancel it.
        Log.d(TAG, "stoprec gsm state " + SoftPhoneApplication.callState);

        if (SoftPhoneApplication.callState == SoftPhoneApplication.OFF_HOOK) 
        {
            this.stopRecReal();
            terminateCall();

            if (mAudioManager != null) 
            {
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                if (bLog) Log.e(TAG, "STOPPATH setMode MODE_RINGTONE");
            }

        } else 
        { // stop the path after 500 msecs
            // Removing first keeps a single pending stop, 500 ms after the latest request.
            mHandler.removeCallbacks(stopPathTimer);
            mHandler.postDelayed(stopPathTimer, 500);
        }
    }

    /**
     * Drops SCO and routing, resets the volume stream, notification and wake lock, then stops the
     * audio threads, the RTP session and the AudioTrack in that order.
     */
    synchronized void stopRecReal() 
    {
        if (mAudioManager != null && SoftPhoneApplication.bBlueScoConnected
                && bBluetoothActive) {

            // While dialling out with a call on hold, SCO is kept for the held call.
            if (iState == ST_INITIATED_DIALTONE && iOtherState == ST_HOLD) {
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

        // Clearing the flags ends the thread loops; the wait below returns once all three have
        // cleared their running flags.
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

        // Set false before Stop so other code sees the session as gone.
        if (bSessionActive) 
        {
            bSessionActive = false;
            rtpSession.Stop();
            rtpSession = null;
            Session.RemoveAllSources();

        }
        // Same guarded teardown as in terminateCall.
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

	// Rotates the log into softphone2.log once it grows too large, otherwise opens it for appending
	private void DBG_CHECK_LOG() {
		// Above 128000 bytes, which is MAX_LOGFILE_LENGTH, the log is copied to softphone2.log and
		// restarted empty; otherwise the writer is opened for appending if needed.
		if (lfp != null) {
			long length = lfp.length();
			try {
				if (length > 128000) {
					File lfp2 = new File(Environment.getExternalStorageDirectory(), "softphone2.log");
					if (lfp2 != null) {
						FileChannel input = new FileInputStream(lfp).getChannel();
						FileChannel output = new FileOutputStream(lfp2, false).getChannel();
						// Copies the whole current log in one channel transfer.
						output.transferFrom(input, 0, input.size());
						input.close();
						output.close();
					}
					// Opening without append truncates the main log after the copy.
					recvlogfile = new BufferedWriter(new FileWriter(lfp, false));
				} else if (recvlogfile == null) {
					recvlogfile = new BufferedWriter(new FileWriter(lfp, true));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes one string to the log on external storage, opening it on first use; each write is
	 * flushed so lines survive a crash.
	 */
	public void DBG_LOG(String strLog) {
		if (lfp == null) {
			lfp = new File(Environment.getExternalStorageDirectory(), "softphone.log");
		}
		if (lfp != null) {
			if (recvlogfile == null) {
				DBG_CHECK_LOG();
			}
			// The random-access log is written only if it has been opened.
			if (rndlogfile != null) {
				try {
					rndlogfile.writeChars(strLog);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (recvlogfile != null) {
				try {
					recvlogfile.write(strLog);
					recvlogfile.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Always returns "NULL".
	 */
	String GetCMDName(byte bType, boolean bRecv) {
		return "NULL";
	}

	void SetLCDBkColor(boolean bLight) {}

	void FlashLCD(boolean bFirst) {}

	void InitNormalPic() {}
	
	/**
	 * The playout ring is allocated once, 24 slots of 1120 samples, and each call marks every slot
	 * empty and resets the pointers.
	 */
	void initOutBuffer() {		
		if (outSoundBufs==null) {
			outSoundBufs = new short[iNumOutSoundBufs][];
			outSoundTimeStamp = new long[iNumOutSoundBufs];
			outSoundSeqNum = new long[iNumOutSoundBufs];
			for(int i=0;i<iNumOutSoundBufs;i++)
				outSoundBufs[i] = new short[1120];
		}
		for(int i=0;i<iNumOutSoundBufs;i++) {
			outSoundTimeStamp[i] = 0;
			outSoundSeqNum[i] = 0;
		}
		outSoundInPtr=0; outSoundInPtrMinus1=0; outSoundOutPtr=0;
	}
	
	/**
	 * Capture buffers are allocated once, 16 of 1120 samples plus a 960-sample scratch frame; each
	 * call clears their times.
	 */
	void initInBuffer() {		
		if (inSoundBuf==null) {
			inSoundBuf = new short[960];
			inSoundBufs = new short[iNumInSoundBufs][];
			inSoundBufEtd = new long[iNumInSoundBufs];
			inSoundBufTime = new long[iNumInSoundBufs];
			for(int i=0;i<iNumInSoundBufs;i++)
				inSoundBufs[i] = new short[1120]; 
		}
		for(int i=0;i<iNumInSoundBufs;i++) {
			inSoundBufEtd[i] = 0;
			inSoundBufTime[i] = 0;
		}
	}
	/**
	 * Resets gain, counters, pointers and clocks for a new voice path; lTimeCallStart records the
	 * start in nanoseconds.
	 */
	void init_audio_variables() {
		minSample=0; maxSample=0; sampleDivider=1; dividerCount = 0;
		iRTPStep=0x00A0;
		iRtpRXDPackets=0; iRtpTXDPackets=0; iRangeCount=0; 
		outSoundInPtr=0; outSoundInPtrMinus1=0; outSoundOutPtr=0;
		inSoundInPtr=0; inSoundOutPtr=0;
		rtpRxTime=0; lastRtpRxTime=0;
		rtp_dump=0; rtp_early=0; rtp_early_recover=0; rtp_late=0; rtp_skip=0; rtp_full=0; rtp_dry=0; mic_late=0; etd_reset=0; 
		audioInTime=0; audioInTime0=0; lastAudioInTime=0; lSeqNum0=0; lTimeZero=0; lDataPos=-1; lHeadPos=0;
		lTimeStamp = 0; lTimeCallStart = System.nanoTime();
		echoCancellation=false;
		dumpSendPackets=0;
	    bFirstBufferFilled = false;
	}

	/**
	 * Places each RTP packet in the playout ring by sequence number under outsoundsem. In-order
	 * packets advance the write pointer, early ones land ahead, late ones are dropped and a run of
	 * three out-of-range packets resets the ring.
	 */
	@Override
	public void handleRTPEvent(RTPPacket pkt) {

		boolean bEarly = false;
			
		// Payloads must match the frame size; other lengths are logged and dropped.
		if (pkt.data.length != iRTPStep) {
	    	DBG_LOG("bad len " + pkt.data.length +"\n");
		} else if (bAudioOutEnable == false) {
			if (SoftPhoneApplication.bRtpLog2) { 
				DBG_LOG("AudioDisabled (handleRTPEvent)\n");
				Log.e(TAG,"AudioDisabled (handleRTPEvent)");
			}
		} else  {

			long lDiff;
			long thisSeqNum = pkt.SequenceNumber;
			int currIdx = outSoundInPtr;
			// Arrival time in milliseconds, used as the slot's non-zero filled marker.
			rtpRxTime = System.nanoTime() / 1000000;
			
			// Every return after this point releases outsoundsem first.
			try { outsoundsem.acquire(); } 
	    	catch (InterruptedException e) { DBG_LOG("RTPin Semaphore Failure\n"); rtp_dump++;  return; }

			// The first two packets are stored in order without checks, which gives the sequence a
			// starting point.
			if (iRtpRXDPackets < 2) {
				if (SoftPhoneApplication.bRtpLog) {
					Time t = new Time(Time.getCurrentTimezone());
					t.setToNow(); 
					String strTime = t.format("%c");
					Log.e(TAG,"RTPin seq "+ thisSeqNum + " " + strTime + "(" + outSoundInPtr + " " + outSoundOutPtr + ") odiff " + oDiff()); 
					DBG_LOG("RTPin seq "+ thisSeqNum + " " + strTime + "(" + outSoundInPtr + " " + outSoundOutPtr + ") odiff " + oDiff() + "\n"); 
				}
				lastRtpRxTime = rtpRxTime;
				iRtpRXDPackets++;

				switch (payloadType) {
		    	// Payload type 0 is decoded as mu-law here; other types go to the native decoder
		    	// only for 160-sample frames.
		    	case 0: G711.u_decode(pkt.data, iRTPStep, outSoundBufs[outSoundInPtr], iRTPStep * 2); break;
					
		    	default: if (iRTPStep == 160) pjmediaDecode(pkt.data, iRTPStep, outSoundBufs[outSoundInPtr]);					
					break;
		    	} 

				outSoundTimeStamp[outSoundInPtr] = rtpRxTime;
				outSoundSeqNum[outSoundInPtr] = thisSeqNum;
				
				outSoundInPtrMinus1 = outSoundInPtr;
				outSoundInPtr++; 
				if (outSoundInPtr>=iNumOutSoundBufs) outSoundInPtr=0;

				outsoundsem.release();
				return;
			}

			// +ve lDiff is a forward (current) seq num (may be missing some packets)
			if (SoftPhoneApplication.bRtpLog2) { 
				Log.e(TAG,"RTPin seq "+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + " time " + (rtpRxTime - lastRtpRxTime) + " (" + outSoundInPtr + " " + outSoundOutPtr + ")");
				DBG_LOG("RTPin seq "+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + " time " + (rtpRxTime - lastRtpRxTime) + " (" + outSoundInPtr + " " + outSoundOutPtr + ")" + "\n"); 
			}
			lastRtpRxTime = rtpRxTime;
			iRtpRXDPackets++;

			// A number far behind the buffered one has wrapped past 65535, so it counts from 65536
			long thisSeqNumExt = (outSoundSeqNum[outSoundInPtrMinus1] > (thisSeqNum+30000)) ? thisSeqNum + 65536 : thisSeqNum;
			
			// For example, with 65535 buffered and 0 arriving, 0 is extended to 65536, one past
			// 65535, so it is in order. With 65530 buffered and 3 arriving, the extended 65539
			// gives a gap of 9.
			if (thisSeqNumExt != outSoundSeqNum[outSoundInPtrMinus1] + 1) {

				lDiff = thisSeqNumExt - outSoundSeqNum[outSoundInPtrMinus1];

				// A jump of 24 or more cannot fit the ring.
				if (lDiff > iNumOutSoundBufs - 1) {
					// The first two out-of-range packets in a row are dropped as stray. Only the
					// third one in a row resets the ring, because iRangeCount is cleared below by
					// any packet that stays in range.
					if (++iRangeCount <= 2) {
						if (SoftPhoneApplication.bRtpLog) {
							Log.e(TAG,"RTP skipdump ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ")");
							DBG_LOG("RTP skipdump (" + thisSeqNum + '/' + outSoundSeqNum[outSoundInPtrMinus1] + ")" + "\n"); 
						}
						rtp_dump++;
						outsoundsem.release();
						return;
					}
					if (SoftPhoneApplication.bRtpLog) {
						Log.e(TAG,"RTP skip ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ")");
						DBG_LOG("RTP skip ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ")" + "\n"); 
					}
					rtp_skip++;
					// The two earlier drops in this run were counted as dumps; they are taken back
					// and counted as one skip.
					rtp_dump -= 2;
					// The reset makes the ring empty by moving the read pointer to the write
					// pointer and clearing every slot.
					outSoundOutPtr=outSoundInPtr; for(int i=0;i<iNumOutSoundBufs;i++) outSoundTimeStamp[i] = 0;
				}
				else if (lDiff < 1) {
					// A packet up to 23 behind, for example 5 behind, is late and dropped; one
					// further back counts toward a reset like a far-ahead packet.
					if (lDiff > -(iNumOutSoundBufs)) {
						if (SoftPhoneApplication.bRtpLog) {
							Log.e(TAG,"RTP late (" + thisSeqNum + '/' + outSoundSeqNum[outSoundInPtrMinus1] + ")");
							DBG_LOG("RTP late (" + thisSeqNum + '/' + outSoundSeqNum[outSoundInPtrMinus1] + ")" + "\n"); 
						}
						rtp_late++;
						rtp_dump++;
						outsoundsem.release();
						return;
					}
					if (++iRangeCount <= 2) {
						if (SoftPhoneApplication.bRtpLog) {
							Log.e(TAG,"RTP skipdump ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ")");
							DBG_LOG("RTP skipdump ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ")" + "\n"); 
						}
						rtp_dump++;
						outsoundsem.release();
						return;
					}
					if (SoftPhoneApplication.bRtpLog) {
						Log.e(TAG,"RTP skip ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ")");
						DBG_LOG("RTP skip ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ")" + "\n"); 
					}
					rtp_skip++;
					rtp_dump -= 2;
					outSoundOutPtr=outSoundInPtr; for(int i=0;i<iNumOutSoundBufs;i++) outSoundTimeStamp[i] = 0;
				} 
				else { // packets missed; allocate index for incoming packet
					if (SoftPhoneApplication.bRtpLog) {
									Log.e(TAG,"RTP rx early ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ") lDiff " + lDiff); 
									DBG_LOG("RTP rx early ("+ thisSeqNum + '/' +  outSoundSeqNum[outSoundInPtrMinus1] + ") lDiff " + lDiff + "\n"); 
					}

		    	    	// The slot is lDiff places ahead of the write pointer and wraps once.
		    	    	// lDiff is at most iNumOutSoundBufs-1 here, so one subtraction keeps it in
		    	    	// range.
		    	    	currIdx = outSoundInPtr + (int)lDiff;
		    	    	// With the write pointer at 22 and a gap of 5, the slot is 27 minus 24,
		    	    	// which is 3.
		    	    	if (currIdx>=iNumOutSoundBufs) currIdx -= iNumOutSoundBufs;
		    	    	
		    	    	rtp_early++;
		    	    	bEarly = true;
				}
			}

			// Any packet that gets this far ends a run of out-of-range packets.
			iRangeCount = 0;

			// A slot still holding an unplayed packet, or a ring that is nearly full, makes the
			// packet a drop.
			if (outSoundTimeStamp[currIdx] != 0 || oDiff(currIdx) >= iNumOutSoundBufs-1) {
				rtp_dump++;
				rtp_full++;
				if (SoftPhoneApplication.bRtpLog) {
					Log.e(TAG,"RTP buf full "+ thisSeqNum + '/' +  outSoundSeqNum[currIdx] + " curr/odiff(curr) " + currIdx + '/' + oDiff(currIdx));
					DBG_LOG("RTP buf full " + thisSeqNum + '/' +  outSoundSeqNum[currIdx] + " curr/odiff(curr) " + currIdx + '/' + oDiff(currIdx) + "\n"); 
				}
				outsoundsem.release();
				return;
			}

			switch (payloadType) {
	    	case 0: G711.u_decode(pkt.data, iRTPStep, outSoundBufs[currIdx], iRTPStep * 2); break;
				
	    	default: if (iRTPStep == 160) pjmediaDecode(pkt.data, iRTPStep, outSoundBufs[currIdx]);					
				break;
	    	} 

			// Boost samples below the clipping range by 1/8
			for (int i=0; i<iRTPStep; i++) {
				// For example 8000 becomes 9000 and -8000 becomes -9000; samples at or beyond plus
				// or minus maxLvl are left as they are.
				if (outSoundBufs[currIdx][i] > 0 && outSoundBufs[currIdx][i]<maxLvl) {
					outSoundBufs[currIdx][i] += (short)(outSoundBufs[currIdx][i]/8);
					}
				else if (outSoundBufs[currIdx][i] < 0 && outSoundBufs[currIdx][i] > -maxLvl) {
					outSoundBufs[currIdx][i] += (short)(outSoundBufs[currIdx][i]/8);
					}
			}

			// Marks the slot filled for RecThread3.
			outSoundTimeStamp[currIdx] = rtpRxTime;
			outSoundSeqNum[currIdx] = thisSeqNum;

			// Only in-order packets advance the write pointer, and only while the ring is not
			// nearly full.
			if (!bEarly && oDiff() < iNumOutSoundBufs-1) {
				outSoundInPtrMinus1 = outSoundInPtr;
				outSoundInPtr++; if (outSoundInPtr>=iNumOutSoundBufs) outSoundInPtr=0;
			}
			else if (bEarly && oDiff() == 0) {
				// An early packet with nothing in order pending: if more than 8 packets wait
				// ahead, the write pointer jumps to the first filled slot (or currIdx) so playback
				// continues from there.
				int i, waitingPackets = 0;
				for (i=outSoundInPtr+1;;i++) {
					if (i == iNumOutSoundBufs) i=0;
					if (i == outSoundInPtr) break;

					if (outSoundTimeStamp[i] != 0) waitingPackets++;
					}
				if (waitingPackets > iMinNumOutSoundBufs) {
					for (i=outSoundInPtr+1;;i++) {
						if (i == iNumOutSoundBufs) i=0;
						if (i == currIdx || outSoundTimeStamp[i] != 0) break;
					}
					outSoundInPtrMinus1 = i;
					outSoundInPtr = i;
					outSoundInPtr++; if (outSoundInPtr>=iNumOutSoundBufs) outSoundInPtr=0;
					if (SoftPhoneApplication.bRtpLog) {
						Log.e(TAG,"RTP skip resync "+ thisSeqNum + '/' +  outSoundSeqNum[i] + " " + i);
						DBG_LOG("RTP skip resync "+ thisSeqNum + '/' +  outSoundSeqNum[i] + " " + i + "\n"); 
					}
					// The early count is moved to the skip count.
					rtp_early--;
					rtp_skip++;
				}
			}
			
			outsoundsem.release();
		}
	}

    /**
     * Native functions from the library loaded in the static block: ETD timing, echo cancelling,
     * encoding and decoding, and hardware key input.
     */
    public native long pjmediaGetEtd(long clock, int reset);
    public native int pjmediaFreeEtd();
    public native int pjmediaGetRtt(int rtt[], int clock);
    public native int pjmediaEchoCapture(short capturedSoundData[]);
    public native int pjmediaEchoPlayback(short playbackSoundData[]);
    public native int pjmediaEchoReset();
    public native int pjmediaEchoCreate(int tailMs, int latencyMs);
    public native int pjmediaEchoDestroy();
    public native int pjmediaEncode(short shortbuf[], int iBufs, byte byteBuf[]);
    public native int pjmediaDecode(byte byteBuf[], int iBufs, short shortbuf[]);
    public native int ioServiceInit();
    public native int getKeyCode();
    public native int pjmediaInitEtd(int frame_ms, int clock_ms);

    /**
     * Sends captured audio: for each capture buffer it waits until the time estimated by the ETD,
     * then sends one frame at a time, draining at once while more than half the capture ring is
     * full.
     */
    private class RecThread2 implements Runnable {
        @Override
        public void run() {
            int iBufOffset = 0;
            long lTdiff;
            long lTimep, lTimee;

            //Top priority to audio thread
            android.os.Process.setThreadPriority(-20);

            // While output is disabled the thread checks every 100 ms.
            while (bRecThreadEnable) {
                if (!bAudioOutEnable) {
                    if (SoftPhoneApplication.bRtpLog3) {
                        DBG_LOG("AudioDisabled (RecThread2)\n");
                        Log.e(TAG, "AudioDisabled (RecThread2)");
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Starts only after a buffer is captured and the clock base is set; otherwise
                    // it checks every 10 ms.
                    if (lastAudioInTime != 0L && (iDiff() != 0) && audioInTime0 != 0) {
                        // Elapsed time against the target: the ETD of the buffer plus offset
                        // divided by 8 in milliseconds, so offset 320 adds 40 ms.
                        lTimep = (System.nanoTime() / 1000000) - audioInTime0;
                        lTimee = (inSoundBufEtd[inSoundOutPtr] + iBufOffset / 8);
                        lTdiff = lTimee - lTimep;
                        // Waits are at most 200 ms and at least 1 ms; a target more than 100 ms
                        // late skips the wait.
                        if (lTdiff > 200) lTdiff = 200;

                        if (lTdiff > -100) {
                            try {
                                if (lTdiff < 1) lTdiff = 1;
                                else if (lTdiff > 1 && SoftPhoneApplication.bRtpLog3) {
                                    Log.e(TAG, "lTdiff " + lTdiff);
                                    DBG_LOG("lTdiff " + lTdiff + "\n");
                                }
                                Thread.sleep(lTdiff);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        //Transmit immediately while the buffer is more than half full
                        while (iDiff() > iNumInSoundBufs / 2) {
                            // Sends every frame of the current buffer at once, then moves to the
                            // next buffer, repeating while more than 8 of 16 are full.
                            while (iBufOffset < 1120) {
                                for (int bi = 0; bi < iRTPStep; bi++) {
                                    inSoundBuf[bi] = inSoundBufs[inSoundOutPtr][iBufOffset + bi];
                                }
                                if (iBufOffset == 0) lTimep = (System.nanoTime() / 1000000) - audioInTime0;
                                if (SoftPhoneApplication.bRtpLog3) {
                                    Log.e(TAG, "Txa Buf " + inSoundInPtr + "/" + inSoundOutPtr + "/" + iBufOffset + " at time " + lTimep + "(" + (inSoundBufEtd[inSoundOutPtr] - inSoundBufTime[inSoundOutPtr]) + ")");
                                    DBG_LOG("Txa Buf " + inSoundInPtr + "/" + inSoundOutPtr + "/" + iBufOffset + " at time " + lTimep + "(" + (inSoundBufEtd[inSoundOutPtr] - inSoundBufTime[inSoundOutPtr]) + "\n");
                                }
                                iBufOffset += iRTPStep;
                                transmitPacket(inSoundBuf);
                                lTimeStamp += iTimeStampIncrement;
                            }
                            iBufOffset = 0;
                            if (++inSoundOutPtr == iNumInSoundBufs) inSoundOutPtr = 0;
                        }

                        // One frame per pass; with 160-sample frames a 1120-sample buffer gives 7
                        // frames before the read pointer moves on.
                        for (int bi = 0; bi < iRTPStep; bi++) {
                            inSoundBuf[bi] = inSoundBufs[inSoundOutPtr][iBufOffset + bi];
                        }
                        if (iBufOffset == 0) lTimep = (System.nanoTime() / 1000000) - audioInTime0;
                        if (SoftPhoneApplication.bRtpLog3) {
                            Log.e(TAG, "Txb Buf " + inSoundInPtr + "/" + inSoundOutPtr + "/" + iBufOffset + " at time " + lTimep + "(" + (inSoundBufEtd[inSoundOutPtr] - inSoundBufTime[inSoundOutPtr]) + ")");
                            DBG_LOG("Txb Buf " + inSoundInPtr + "/" + inSoundOutPtr + "/" + iBufOffset + " at time " + lTimep + "(" + (inSoundBufEtd[inSoundOutPtr] - inSoundBufTime[inSoundOutPtr]) + "\n");
                        }
                        iBufOffset += iRTPStep;
                        if (iBufOffset >= 1120) {
                            iBufOffset = 0;
                            if (++inSoundOutPtr == iNumInSoundBufs) inSoundOutPtr = 0;
                        }
                        transmitPacket(inSoundBuf);
                        lTimeStamp += iTimeStampIncrement;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            DBG_LOG("reset bRecThread2Running\n");
            Log.e(TAG, "reset bRecThread2Running");
            // Cleared before the echo canceller is destroyed, so a waiting stopRecReal may return
            // before the destroy call ends.
            bRecThread2Running = false;

            if (echoCancellation) {
                pjmediaEchoDestroy();
            }
        }
    }

    /**
     * Captures into the capture ring: each pass reads a full 1120-sample buffer and stamps it with
     * its capture time and ETD, then advances the write pointer.
     */
    private class RecThread implements Runnable {
        @Override
        public void run() {
            //Top priority to audio thread
            android.os.Process.setThreadPriority(-20);

            while (bRecThreadEnable) {
                if (!bAudioOutEnable) {
                    if (SoftPhoneApplication.bRtpLog3) {
                        DBG_LOG("AudioDisabled (RecThread)\n");
                        Log.e(TAG, "AudioDisabled (RecThread)");
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    int readLength = 0, len;
                    // Reads repeat until exactly 1120 samples are in the buffer.
                    while (audioRecord != null) {
                        len = audioRecord.read(inSoundBufs[inSoundInPtr], readLength, 1120 - readLength);
                        readLength += len;
                        if (readLength == 1120) break;
                    }
                    // With 15 of 16 buffers full the new audio is not kept; the same slot is
                    // overwritten by the next read.
                    if (iDiff() == iNumInSoundBufs - 1) {
                        if (SoftPhoneApplication.bRtpLog) {
                            Log.e(TAG, "MIC buf full");
                            DBG_LOG("MIC buf full\n");
                        }
                        mic_late++;
                    } else {
                        // Times are milliseconds relative to the first capture.
                        audioInTime = System.nanoTime() / 1000000;
                        if (audioInTime0 == 0L) audioInTime0 = audioInTime;
                        audioInTime -= audioInTime0;
                        int iReset = 0;
                        // A gap of more than 500 ms between captures resets the ETD estimator.
                        if (lastAudioInTime != 0L && ((audioInTime - lastAudioInTime) > 500)) {
                            if (SoftPhoneApplication.bRtpLog) {
                                DBG_LOG("Reset ETD\n");
                                Log.e(TAG, "Reset ETD");
                            }
                            iReset = 1;
                            etd_reset++;
                        }
                        long etd;
                        // Without an estimate the buffer is due 140 ms after capture, one buffer
                        // length.
                        if ((etd = pjmediaGetEtd(audioInTime, iReset)) == -1)
                            etd = audioInTime + 140;
                        if (SoftPhoneApplication.bRtpLog3) {
                            DBG_LOG("inTime/Etd " + audioInTime + "/" + etd + " ptr " + inSoundInPtr + "/" + inSoundOutPtr + "\n");
                            Log.e(TAG, "inTime/Etd " + audioInTime + "/" + etd + " ptr " + inSoundInPtr + "/" + inSoundOutPtr);
                        }
                        inSoundBufEtd[inSoundInPtr] = etd;
                        inSoundBufTime[inSoundInPtr] = audioInTime;
                        lastAudioInTime = audioInTime;
                        if (++inSoundInPtr == iNumInSoundBufs) inSoundInPtr = 0;
                    }
                }
            }
            // The recorder is released when the loop ends, and the clocks and ETD state are reset
            // for the next path.
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
                audioRecord = null;
                audioInTime0 = 0L;
                rtpRxTime = 0L;
                pjmediaFreeEtd();
            }

            DBG_LOG("reset bRecThreadRunning\n");
            Log.e(TAG, "reset bRecThreadRunning");
            bRecThreadRunning = false;
        }
    }

    /**
     * Scales the frame with automatic gain, sends any pending DTMF digit as RFC 2833 events, then
     * encodes the frame and sends it unless muted, parked, without a session or held back after a
     * digit.
     */
    private void transmitPacket(short inSoundBuf[]) {
        byte outBuffer[];
        byte dtmfBuffer[];
        int iDigit;
        short min = 0, max = 0;

        for (int k = 0; k < inSoundBuf.length; k ++) {
            int sample = inSoundBuf[k];
            // A divider above 1 divides, 0 doubles and 1 leaves the sample as it is; with divider
            // 3, 9000 becomes 3000.
            if (sampleDivider > 1) sample /= sampleDivider;
            else if (sampleDivider == 0) sample *= 2;
            inSoundBuf[k] = (short) Math.max(-maxSamp, Math.min(maxSamp, sample));

            // A new peak beyond plus or minus maxDiv raises the divider and halves the peaks
            // tracked so far.
            if (inSoundBuf[k] > maxSample) {
                maxSample = inSoundBuf[k];
                if (maxSample > maxDiv) {
                    sampleDivider++;
                    maxSample /= 2;
                    minSample /= 2;
                    dividerCount = 0;
                }
            } else if (inSoundBuf[k] < minSample) {
                minSample = inSoundBuf[k];
                if (minSample < -maxDiv) {
                    sampleDivider++;
                    maxSample /= 2;
                    minSample /= 2;
                    dividerCount = 0;
                }
            }
            if (inSoundBuf[k] > max) max = inSoundBuf[k];
            else if (inSoundBuf[k] < min) min = inSoundBuf[k];
        }

        // With divider 2 the band is 5 to 500 on each side; more than three frames in a row inside
        // it lower the divider by one.
        if (sampleDivider > 0) {
            if ((max > lhyster / sampleDivider) && (min < -lhyster / sampleDivider) && (max < (uhyster / sampleDivider)) && (min > -uhyster / sampleDivider)) {
                if (++dividerCount > 3) {
                    sampleDivider--;
                    dividerCount = 0;
                }
            } else dividerCount = 0;
        }

        outBuffer = new byte[iRTPStep];
        dtmfBuffer = new byte[4];

        // While muted, neither audio nor DTMF is sent and queued digits stay queued.
        if (!bMuteN) {
            // The echo canceller sees captured audio only while playback is running.
            if (bAudioTrackPlaying && echoCancellation) {
                try {
                    echosem.acquire();
                    pjmediaEchoCapture(inSoundBuf);
                    echosem.release();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            // Slots 0 to 8 become events 1 to 9, slot 9 becomes 0, and 10 and 11 stay. Three start
            // packets and three end packets go out with payload type 101; 800 units is 100 ms at
            // 8000 Hz.
            if (iDigits[iDigitReadIndex] != -1) {
                if ((iDigit = iDigits[iDigitReadIndex]) < 9) dtmfBuffer[0] = (byte) (iDigit + 1);
                else if (iDigit == 9) dtmfBuffer[0] = 0;
                else dtmfBuffer[0] = (byte) iDigit;
                // Send rfc2833 DTMF event
                dtmfBuffer[3] = 0;
                dtmfBuffer[1] = (byte) 0x0b;    //11
                dtmfBuffer[2] = 0;
                for (int i = 0; i < 3; i ++) {
                    if (bSessionActive) rtpSession.SendRTPPacket(dtmfBuffer, lTimeStamp, 101);
                }
                dtmfBuffer[1] = (byte) 0x8b;    //End bit + volume 11
                dtmfBuffer[2] = 0x03;    //Duration 0x0320 = 800 timestamp units
                dtmfBuffer[3] = 0x20;
                for (int i = 0; i < 3; i ++) {
                    if (bSessionActive) rtpSession.SendRTPPacket(dtmfBuffer, lTimeStamp, 101);
                }
                iDigits[iDigitReadIndex] = -1;
                iDigitReadIndex ++;
                if (iDigitReadIndex == iMaxDigits) iDigitReadIndex = 0;
                // Five voice frames after a digit are held back.
                if (bSessionActive) dumpSendPackets += 5;
            }
            // Encoding runs only for 160-sample frames: mu-law for type 0, the native encoder
            // otherwise.
            if (iRTPStep == 160) {
                switch (payloadType) {
                    case 0:
                        G711.u_encode(inSoundBuf, iRTPStep * 2, outBuffer, iRTPStep);
                        break;
                    default:
                        pjmediaEncode(inSoundBuf, iRTPStep, outBuffer);
                }
            }
            if (bSessionActive) {
                if (!bCallParked) {
                    if (dumpSendPackets > 0) {
                        DBG_LOG("DumpPackets TRUE\n");
                        dumpSendPackets --;
                    } else {
                        rtpSession.SendRTPPacket(outBuffer, lTimeStamp, 0);
                    }
                    iRtpTXDPackets++;
                } else {
                    DBG_LOG("CallParked TRUE\n");
                }
            } else {
                DBG_LOG("Session FALSE\n");
            }
            System.nanoTime();
        } else {
            DBG_LOG("MUTE\n");
        }
    }

    /**
     * Number of filled playout slots between the read and write pointers, with wrap: read 20 and
     * write 4 give 24 plus 4 minus 20, which is 8.
     */
    private int oDiff() {
        if (outSoundOutPtr > outSoundInPtr) {
            return iNumOutSoundBufs + outSoundInPtr - outSoundOutPtr;
        } else {
            return outSoundInPtr - outSoundOutPtr;
        }
    }

    /**
     * Distance from the read pointer to slot oI, counted the same way.
     */
    private int oDiff(int oI) {
        if (outSoundOutPtr > oI) {
            return iNumOutSoundBufs + oI - outSoundOutPtr;
        } else {
            return oI - outSoundOutPtr;
        }
    }

    /**
     * Number of filled capture buffers waiting to be sent, accounting for wrap-around. Equal
     * pointers mean empty, so at most iNumInSoundBufs-1 can be held.
     */
    private int iDiff() {
        if (inSoundOutPtr > inSoundInPtr) {
            return iNumInSoundBufs + inSoundInPtr - inSoundOutPtr;
        } else {
            return inSoundInPtr - inSoundOutPtr;
        }
    }

	/**
	 * Plays the ring: once packets arrive, it recovers from gaps by skipping empty slots, writes
	 * one frame at a time into the AudioTrack while fewer than 2880 samples are queued, feeds the
	 * echo canceller and keeps the track playing.
	 */
	private class RecThread3 implements Runnable // play
	{
		@Override
		public void run() {
			android.os.Process.setThreadPriority(-20);
			while (bRecThreadEnable) {
				// copy new RTP audio data to the AudioTrack
				if (bAudioOutEnable && iRtpRXDPackets != 0) {
					// Waits 5 ms per pass unless 20 or more of the 24 slots are filled.
					if (oDiff() < (iNumOutSoundBufs - 4)) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} // play out some or at least one RTP packet
					}
					try {
						outsoundsem.acquire();
					} catch (InterruptedException e) {
						DBG_LOG("RTPplay Semaphore Failure\n");
						rtp_dump++;
						continue;
					}

					boolean early_recovery = false;

					// steps:
					// a) earlyRecover (skip empty buffers)
					// b) write the next buffer to the AudioTrack
					// c) start playback

					if (lDataPos != -1) {
						// a) early recovery
						int waitingPackets = 0;
						// Counts packets waiting after an empty read slot, to decide whether to
						// skip ahead.
						if (outSoundTimeStamp[outSoundOutPtr] == 0) {
							int idx = outSoundOutPtr;
							idx++;
							if (idx == iNumOutSoundBufs) {
								idx = 0;
							}
							while (idx != outSoundInPtr) {
								if (outSoundTimeStamp[idx] != 0) {
									waitingPackets++;
								}
								idx++;
								if (idx == iNumOutSoundBufs) {
									idx = 0;
								}
							}
						}

						try {
							audiosem.acquire();
						} catch (InterruptedException e) {
							outsoundsem.release();
							continue;
						}
						// Samples queued in the track but not yet played.
						lHeadPos = lDataPos - audioTrack.getPlaybackHeadPosition();
						audiosem.release();

						// With 160-sample frames, it skips ahead when 1280 or fewer samples are
						// queued with 8 or more waiting, when the queue is empty with any waiting,
						// or before the first fill when fewer than 2720 are queued.
						if (((lHeadPos <= (iRTPStep * iMinNumOutSoundBufs)) && (waitingPackets >= iMinNumOutSoundBufs))
								|| ((lHeadPos == 0) && (waitingPackets > 0))
								|| (lHeadPos < (2880 - (iRTPStep)) && (bFirstBufferFilled == false))) {
							if (outSoundTimeStamp[outSoundOutPtr] == 0) {
								int idx;
								idx = outSoundOutPtr;
								idx++;
								if (idx == iNumOutSoundBufs) {
									idx = 0;
								}
								while (idx != outSoundInPtr) {
									if (outSoundTimeStamp[idx] != 0) {
										break;
									}
									idx++;
									if (idx == iNumOutSoundBufs) {
										idx = 0;
									}
								}

								// Nothing filled: the read pointer catches up with the write
								// pointer; a queue of one frame or less is counted as running dry.
								if (idx == outSoundInPtr) {
									outSoundOutPtr = outSoundInPtr;
									outsoundsem.release();
									if (lHeadPos <= iRTPStep) {
										rtp_dry++;
									}
									continue;
								} else {
									outSoundOutPtr = idx;
								}
								rtp_early_recover++;
								// Skipping to the write slot means the ring is empty after this
								// frame, so the write pointer follows the read pointer below.
								if (outSoundOutPtr == outSoundInPtr) {
									early_recovery = true;
								}
								if (SoftPhoneApplication.bRtpLog) {
									Log.e(TAG, "early recover "
											+ outSoundSeqNum[outSoundOutPtr]);
									DBG_LOG("early recover "
											+ outSoundSeqNum[outSoundOutPtr]
											+ "\n");
								}
							}
						}
					}

					// b) write next buffer
					if (outSoundTimeStamp[outSoundOutPtr] != 0
							&& lHeadPos < 2880) {

						// After start-up, writing waits while few packets are buffered and more
						// than four frames are already queued.
						if (bFirstBufferFilled
								&& oDiff() < iMinNumOutSoundBufs
								&& lHeadPos > iRTPStep * 4) // oDiff()
															// schon
															// zu
															// klein
						{
							outsoundsem.release();
							continue;
						}

						try {
							audiosem.acquire();
						} catch (InterruptedException e) {
							DBG_LOG("failed to acquire audiosem\n");
							outsoundsem.release();
							continue;
						}
						// Rechecked under audiosem, since teardown may have released the track.
						if (bAudioOutEnable == false) {
							audiosem.release();
							outsoundsem.release();
							continue;
						}

						if (lDataPos == -1) {
							lDataPos = 0;
						}
						// write returns the samples taken, which advances the data position.
						lDataPos += audioTrack.write(
								outSoundBufs[outSoundOutPtr], 0, iRTPStep);
						lHeadPos = lDataPos
								- audioTrack.getPlaybackHeadPosition();
						audiosem.release();

						// Start-up ends once the track holds more than 2880 minus one frame of
						// samples.
						if (!bFirstBufferFilled
								&& (lHeadPos > (2880 - (iRTPStep)))) {
							if (SoftPhoneApplication.bRtpLog) {
								Log.e(TAG, "Firstplay");
								DBG_LOG("Firstplay\n");
							}
							bFirstBufferFilled = true;
						}

						// Played frames go to the echo canceller under echosem, matching
						// transmitPacket's captures.
						if (echoCancellation) {
							try {
								echosem.acquire();
								iLatency = pjmediaEchoPlayback(outSoundBufs[outSoundOutPtr]);
								echosem.release();
							} catch (
									InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (SoftPhoneApplication.bRtpLog2) {
							Log.e(TAG, "Play Seq "
									+ outSoundSeqNum[outSoundOutPtr]
									+ " " + lHeadPos + "/2880 ("
									+ outSoundOutPtr + ")");
							DBG_LOG("Play Seq "
									+ outSoundSeqNum[outSoundOutPtr] + " "
									+ lHeadPos + "/2880 ("
									+ outSoundOutPtr + ")\n");
						}

						// Marks the slot empty after it is written.
						outSoundTimeStamp[outSoundOutPtr] = 0;

						if (early_recovery) {
							outSoundInPtrMinus1 = outSoundOutPtr;
							outSoundOutPtr++;
							if (outSoundOutPtr == iNumOutSoundBufs) {
								outSoundOutPtr = 0;
							}
							outSoundInPtr = outSoundOutPtr;
						} else {
							outSoundOutPtr++;
							if (outSoundOutPtr == iNumOutSoundBufs) {
								outSoundOutPtr = 0;
							}
						}

						// c) start playback
						try {
							audiosem.acquire();
						} catch (InterruptedException e) {
							outsoundsem.release();
							continue;
						}
						if (bAudioOutEnable == false) {
							audiosem.release();
							outsoundsem.release();
							continue;
						}

						try {
							// play() is called after every write and returns normally when the
							// track is already playing.
							audioTrack.play();
							bAudioTrackPlaying = true;
						} catch (
								IllegalStateException e1) {
							Log.e(TAG, "audioTrack.play illegal state " + e1);
							DBG_LOG("audioTrack.play illegal state\n");

							audiosem.release();
							outsoundsem.release();
							continue;
						}
						audiosem.release();
						outsoundsem.release();
						continue;
					} else {
						outsoundsem.release();
						continue;
					}
				} else {
					// Before the first packet, or while output is disabled, the thread checks
					// every 40 ms.
					if (SoftPhoneApplication.bRtpLog2) {
						DBG_LOG("AudioDisabled " + iRtpRXDPackets
								+ " (RecThread3)\n");
						Log.e(TAG, "AudioDisabled " + iRtpRXDPackets
								+ " (RecThread3)");
					}

					try {
						Thread.sleep(40);
					} catch (
							InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			DBG_LOG("reset bRecThread3Running\n");
			Log.e(TAG, "reset bRecThread3Running");
			bRecThread3Running = false;
		}
	}

	/**
	 * Reads the PBX socket in 1024-byte chunks and passes each to processMsg; on end of stream,
	 * error or a cleared flag it exits and asks the connect loop to reconnect.
	 */
	private class RecvThread implements Runnable {
		@Override
		public void run() {
			int numBytesRead = -1;

			running = 1;
			DBG_LOG("recvThread " + recvThread.getId() + "\n");
			do {
				ByteBuffer byteBuffer = ByteBuffer.allocate(1024);

				try {
					// A blocking read; -1 at end of stream or after an error ends the loop.
					numBytesRead = pbxSocketChannel.read(byteBuffer);
				} catch (Exception e) {
					DBG_LOG("pbxSocketChannel read failed "
							+ recvThread.getId() + " (" + e.toString() + ")\n");
					Log.e(TAG,
							"caught Exception pbxSocketChannel read "
									+ e.toString());
					e.printStackTrace();
					numBytesRead = -1;
				}

				if (numBytesRead > 0) {

					if (receiveMsg(byteBuffer.array(), numBytesRead) != 0) {
						break;
					}
				}

				if (numBytesRead < 0) {
					DBG_LOG("socketChannel read -1\n");
				}
			} while (running == 1 && bPbxSocketConnected && numBytesRead != -1);
			DBG_LOG("EXIT RecvThread " + numBytesRead + "\n");

			// Leaving always asks for a reconnect.
			bRetryConnection = true;
			running = 0;
		}
	}

	private static class HttpHelper {
		/**
		 * Reads the response line by line and takes the text between the last two quotes of lines
		 * naming challenge, sessionid or cIdx. A challenge is stored only when it is 32 characters
		 * long. Returns the whole body, or "Error" if reading fails.
		 */
		public static String request(HttpResponse response, SoftphoneDialog self) {
			String result = "Error";
			try {
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.contains("challenge")) {
						self.DBG_LOG(line + '\n');
						int index2 = line.lastIndexOf('\"');
						int index = line.lastIndexOf('\"', index2 - 1);
						int len = line.length();
						self.DBG_LOG("linelength " + len + '\n');
						len = index2 - index - 1;
						if (len > 0)
							self.DBG_LOG("length = " + len + " index " + index
									+ " index2 " + index2 + '\n');
						if (len == 32) {
							self.strChallenge = line.substring(index + 1,
									index2);
						}
					} else if (line.contains("sessionid")) {
						self.DBG_LOG(line + '\n');
						int index2 = line.lastIndexOf('\"');
						int index = line.lastIndexOf('\"', index2 - 1);
						self.strSessionid = line.substring(index + 1, index2);
					} else if (line.contains("cIdx")) {
						self.DBG_LOG(line + '\n');
						int index2 = line.lastIndexOf('\"');
						int index = line.lastIndexOf('\"', index2 - 1);
						self.strCidx = line.substring(index + 1, index2);
					}
					str.append(line + "\n");
				}
				in.close();
				result = str.toString();

			} catch (Exception ex) {
			}
			return result;
		}

	}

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

        /**
         * One timer task is reused for every wait in this thread.
         */
        private TimerTask timerTaskConnect = new TimerTaskConnect();

        // Task for delay in Connect Thread
        class TimerTaskConnect extends TimerTask {
            public void run() {
                bTaskConnect = true;
            }
        }

        private boolean bTaskConnect = false;

        /**
         * Each pass reloads the settings, picks a server address, waits for the activity and
         * connects. On failure it switches address or waits 5 to 20 seconds; once connected it
         * runs one-minute ping loops until the link is judged dead.
         */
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
                // A non-empty name with no dot gets ".A" plus the hex sum of the device id in
                // two-character hex pairs. For "1a2b3", odd length, 1 plus 0xa2 plus 0xb3 is 342,
                // so ".A156" is added.
                if (strName.length() != 0 &&
                        !strName.contains(".")) {
                    String idstr = Settings.Secure.getString(
                            SoftPhoneApplication.getAppContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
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

                // Waits each second until an activity is set, holding a wake lock that the
                // countdown may release later.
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
                if (strSvrIp == null) {
                    bRes = false;
                } else {
                    try {
                        bRes = this.connectToPABX();
                    } catch (Exception e) {
                        DBG_LOG("caught connectToPABX exception\n");
                    }

                    // A ping during a failed attempt asks for an immediate retry.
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
                // After a failure the other configured address is tried. A switch from the first
                // to the second happens without delay; any other case waits.
                if (!bRes) {
                    bDoDelay = true;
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
                        // Wait of 5 to 20 seconds, taken from the low four bits of the clock.
                        k = (int) System.nanoTime() & 0x0F;
                        k = k + 5;
                        for (j = 0; j < k; j++) {
                            // Countdown messages run from k plus 10 down to 11, so
                            // sendConnectionMessage passes them on without storing them.
                            sendConnectionMessage(this.k - j + 10);
                            if (bRetryConnection || bPingedAlive)
                                break;
                            taskConnectWait(1000);
                        }
                    }
                    // Each failed pass counts the wake lock down by one while nothing rings.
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
                    // Connected: repeats one-minute loops of one-second steps, each sending a ping
                    // or pong and counting the wake lock down, until a retry is requested.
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
                                // Clearing the address makes the next pass pick it again from the
                                // configured ones.
                                strSvrIp = null;
                                break;
                            }
                            if (bPingedAlive) {
                                bPingedAlive = false;
                                iHeartBeatCount = 2;
                                // With no active activity, a ping only re-acquires the screen wake
                                // lock, timed down like the one below, and ends the minute early.
                                // The heartbeat count stays set, so the link is kept.
                                if (!bActivityActive) {
                                    if (ringWl != null) {
                                        ringWl.release();
                                        ringWl = null;
                                    }
                                    ringWl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                            PowerManager.FULL_WAKE_LOCK), "amiba");
                                    ringWl.acquire();
                                    ringWlCount = 10;
                                    break;
                                }
                                if (bLog) {
                                    Time t = new Time(Time.getCurrentTimezone());
                                    t.setToNow();
                                    String strTime = t.format("%c");
                                    DBG_LOG("Ping Alive A  " + strTime + "\n");
                                    Log.e(TAG, "Ping Alive A  " + strTime + "\n");
                                }
                                // A ping renews the wake lock for ten passes, and iLastCallState
                                // -1 forces the next pong.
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
                            // A ping carries 0x80 and the retransmit count, with the call state in
                            // the top two bits: state 2 gives 2 shifted left by 6, masked with
                            // 0xC0, which is 0x80.
                            if (bActivityActive) {
                                softphoneService.changeNotification(true);
                                if (bLog2) {
                                    Time t = new Time(Time.getCurrentTimezone());
                                    t.setToNow();
                                    String strTime = t.format("%c");
                                    DBG_LOG("Ping  " + strTime + "\n");
                                    Log.e(TAG, "Ping  " + strTime);
                                }
                                byte[] b = {0x10,4,(byte) 0x80,(byte) iRetransmits};
                                iCallState = SoftPhoneApplication.getCallState();
                                b[3] = (byte) (b[3] | ((iCallState << 6) & 0xC0));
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
                                iCallState = SoftPhoneApplication.getCallState();
                                // Pongs are sent only when the call state changes.
                                if (iCallState != iLastCallState) {
                                    byte[] b = {0x10,4,(byte) 0x80,0};
                                    b[3] = (byte) (b[3] | ((iCallState << 6) & 0xC0));
                                    sendMsg(b);
                                    iLastCallState = iCallState;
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
                        // A minute with no answered heartbeat, or a retry request, tears the link
                        // down: the call is stopped, the socket and channel closed, and the
                        // receive thread interrupted and waited for.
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
                            // The channel stays unusable until RecvThread clears running, checked
                            // once a second.
                            while (running == 1) {
                                // wait after interrupting receive thread
                                taskConnectWait(1000);
                            }
                            pbxSocketChannel = null;
                            bRetryConnection = true;
                        }
                        // The heartbeat count starts at 0 for each new minute.
                        iHeartBeatCount = 0;
                    }
                }
            }
        }

        // Connect to socket and start receive thread
        public boolean connectToPABX() throws Exception {
            // Waits a second, refuses when Wi-Fi is required but down (status 9), opens and
            // connects a new channel if none exists, then starts RecvThread and sends the
            // registration. Returns true only when all of these succeed.
            boolean bStatus = false;
            if (bLog2) {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                String strTime = t.format("%c");
                DBG_LOG("B--  " + strTime + "\n");
                Log.e(TAG, "B--  " + strTime + "\n");
            }
            taskConnectWait(1000);
            if (bLog2) {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                String strTime = t.format("%c");
                DBG_LOG("B++  " + strTime + "\n");
                Log.e(TAG, "B++  " + strTime + "\n");
            }
            if (SoftPhoneApplication.getAppContext().getWifiOnly() &&
                    !SoftPhoneApplication.getAppContext().IsWifiUp()) {
                Log.d(TAG, "No Wifi");
                sendConnectionMessage(9);
                return bStatus;
            }

            if (pbxSocketChannel == null) {
                if (bLog) {
                    Time t = new Time(Time.getCurrentTimezone());
                    t.setToNow();
                    String strTime = t.format("%c");
                    DBG_LOG("connectToPABX " + strSvrIp + " " + strTime + "\n");
                    Log.e(TAG, "connectToPABX " + strSvrIp + " " + strTime);
                }
                // Reports which address is being tried, 0 or 1.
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
                    socket.setTrafficClass(0x80|0x20|0x10|0x08);
                } catch (Exception e) {
                    DBG_LOG("Socket setTcpNoDelay failed\n");
                    e.printStackTrace();
                    pbxSocketChannel = null;
                    return bStatus;
                }
                try {
                    InetSocketAddress remoteIp = new InetSocketAddress(strSvrIp, iTcpPort);
                    // The connect attempt times out after 5 seconds, and a failure reports status
                    // 3.
                    socket.connect(remoteIp, 5000);
                    softphoneService.changeNotification(true);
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
            // Set before RecvThread starts so its loop condition holds.
            bPbxSocketConnected = true;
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
            // Success means only that the socket is connected and the registration sent;
            // acceptance arrives later as message 99.
            bStatus = true;
            return bStatus;
        }

        // Wait for the given delay, returning early when a ping arrives
        void taskConnectWait(long iTime) {
            boolean bPingedEnter;

            // Polls every millisecond until the posted timer fires, a ping arrives that was not
            // there at entry, or the thread is interrupted. Without a handler it returns at once.
            if (mHandler != null && timerTaskConnect != null) {
                bTaskConnect = false;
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

 /**
  * Only a thread that finds no slot owner runs the loop. It starts a new doComms whenever the slot
  * is free and hands the slot over by disabling, starting, recording the id and enabling again.
  */
 private class LocalApiThread implements Runnable {
    public void run() {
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
                if (!bLocalApiThreadEnable) break;
                Thread t = new Thread(new doComms());
                // The new thread spins until the flag is set, by which time its id is already
                // recorded, so it passes its ownership check.
                bRecvThreadEnable = false;
                t.start();
                lCurrentLocalApiThreadId = t.getId();
                bRecvThreadEnable = true;
            }
            bLocalApiThreadRunning = false;
        }
    }
}

    /**
     * Reports the last connection status, then polls the activity's command buffer and hands each
     * command to receiveApiCmd while it owns the slot, sleeping 100 ms while the buffer is null.
     */
    private class doComms implements Runnable  {

    public void run() {

        long lId = Thread.currentThread().getId();
        DBG_LOG("connThread" + lId + "\n");

        sendConnectionMessage(iLastConnectMessage);
        while (bRecvThreadEnable == false) ;
        // The loop ends when the flag is cleared or another thread's id takes the slot.
        while (bRecvThreadEnable == true && (lId == lCurrentLocalApiThreadId)) {

            if (SoftPhoneActivity.commandBuffer != null) {

                /** Receive API command if any **/
                ByteBuffer byteBuffer = SoftPhoneActivity.commandBuffer.readCommand();
                // The whole buffer capacity is passed as the command length.
                receiveApiCmd(byteBuffer.array(), byteBuffer.capacity());
            } else {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only the thread still holding the slot clears the running flag and releases the slot; a
        // thread that was replaced leaves both alone.
        if(lId == lCurrentLocalApiThreadId){
            bRecvThreadRunning = false;
            lCurrentLocalApiThreadId = 0;
        }
    }
}

    /**
     * Presses hold once; queued 800 ms after HoldKeyTask.
     */
    private class HoldKeyRepeatTask extends TimerTask {

    @Override
    public void run() {
        SoftphoneDialog.this.doCommand(TX_KEY_HOLD, null);
    }
}

    /**
     * Presses hold and queues one more press 800 ms later.
     */
    private class HoldKeyTask extends TimerTask {

    @Override
    public void run() {
        SoftphoneDialog.this.doCommand(TX_KEY_HOLD, null);

        mHandler.postDelayed(holdKeyRepeatTask, 800);
    }
}

    /**
     * Reads hardware key events from the native layer and reports handset lift and put-down to the
     * PBX; it ends when initialisation or a read fails.
     */
    private class FanvilEventThread implements Runnable {
    public void run() {
        // Reused for each report: hook message type plus 1 for lifted or 0 for put down.
        byte msg[] = new byte[]{0x30, 0};

        if (ioServiceInit() < 0) {
            Log.e(TAG, "ioServiceInit failed\n");
            return;
        }
        while (true) {
            int iKeyCode = 0;
            if ((iKeyCode = getKeyCode()) < 0) {
                Log.e(TAG, "getKeyCode failed\n");
                return;
            } else {
                if (bLog)
                    Log.e(TAG, "getKeyCode returned " + iKeyCode + "\n");
                switch (iKeyCode) {
                    // handset lifted
                    case 101:
                        // Lifting the handset also ends hands-free and loudspeaker mode and brings
                        // the activity to the front.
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
                        // Putting the handset down switches the audio channel only when hands-free
                        // is off.
                        if (bLog)
                            Log.e(TAG, "onhook bHandsfree " + bHandsfree + "\n");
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
