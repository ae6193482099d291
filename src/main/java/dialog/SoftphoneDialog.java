package dialog;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.CookieManager;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.List;
import org.apache.http.client.HttpClient;

/**
 * All call, socket and audio state here is static, so every instance of this dialog shares one set
 * of flags, counters and threads. Only the listener, the RTP session and the buffers below are
 * kept per instance.
 */
public class SoftphoneDialog implements RTP_actionListener,Commandable, AudioTrack.OnPlaybackPositionUpdateListener  {

    /**
     * The tag is the simple class name, so renaming the class changes the tag on every log line
     * written here.
     */
    private static final String TAG = SoftphoneDialog.class.getSimpleName();;
    static int running = 0;
    public static boolean bPbxSocketConnected = false;
    public static boolean bBluetoothActive = false;
    public static boolean bBluetoothPending = false;
    public static boolean bPingedAlive = false;
    static Vibrator vibrateManager = null;
    static PowerManager pm = null;
    static PowerManager.WakeLock wl = null;
    static PowerManager.WakeLock ringWl = null;
    static int ringWlCount = 0;

    private static boolean bActivityActive = true;
    static boolean bLog = true;
    static boolean bLog2 = false;
    static int iLatency = 0;
    static int iRid = 0;
    static boolean bLoudspeaker = false;

    // call states
    public static final int ST_NULL_IDLE = 0;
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
    public static final int uhyster = 1000;
    public static final int maxDiv = 14000;
    public static final short maxLvl = 26000;
    /**
     * 24000 also fits in a short, though this field is an int.
     */
    public static final int maxSamp = 24000;

    /**
     * The handset up and down codes are consecutive, 42 and 43.
     */
    static final int TX_HANDSET_UP = 42;
    static final int TX_HANDSET_DOWN = 43;


    static int STATUS_MSG_HANDSET_HOOK = 48;



    /**
     * With 16 labels starting at 18, label indexes run from 18 to 33 (18 + 16 - 1).
     */
    static int FUNCTION_KEY_LABEL_COUNT = 16;
    static int FUNCTION_KEY_LABEL_BASE = 18;

    static int MAX_REG_SIZE = 52;
    static int MAX_TKN_SIZE = 512;

    static int MAX_TX_SIZE = 80;


    static int MAX_ID_SIZE = 64;

    static boolean bEchoHeartbeat = true;
    static int iHeartBeatCount = 0;
    static int iConnectThreadCount = 0;


    static boolean bHandsfree = false;

    static boolean bDropPacket = false;
    static boolean bAddPacket = false;

    static boolean bEnable2880 = false;

    static boolean bAudioTrackPlaying = false;
    static boolean bRetryConnection = false;

    private static File lfp = null;
    static BufferedWriter recvlogfile = null;
    static RandomAccessFile rndlogfile = null;

    public static AudioManager mAudioManager = null;

    public static boolean bConnected = false;
    static boolean bCallActive = false;
    static boolean bCallParked = false;
    static boolean bRemoteCall = false;
    static boolean bRecordSupported = false;
    static boolean bBusyActive = false;
    static boolean bStopSupported = false;
    static boolean bRinging = false;
    static boolean bVoicemailActive = false;
    /**
     * iApp and iOtherApp start at -1, unlike the state fields beside them, which start at 0.
     */
    public static int iApp = -1;
    public static int iState = 0;
    public static int iOtherApp = -1;
    public static int iOtherState = 0;
    static int iLastConnectMessage = 0;
    static Thread connectThread = null;
    /**
     * A fixed weight of 0.01. Kept static, so a change affects every instance.
     */
    static double alpha = 0.01;
    static int iCountPackets = 0;
    static int iCountPackets2 = 0;
    static int iSilencePackets = 0;


    static int iCountRec = 0;


    static boolean bPlayThreadEnable = false;
    static boolean bConnectThreadEnable = false;


    static boolean bLocalApiThreadEnable= false;
    static boolean bRecvThreadEnable = false;
    static boolean bRtpSendThreadEnable = false;
    public static boolean bLocalApiThreadRunning = false;

    static boolean bRecvThreadRunning = false;
    static long lCurrentLocalApiThreadId = 0;


    static short minSample = 0;
    static short maxSample = 0;
    static int sampleDivider = 1;
    static int dividerCount = 0;


    public static int iRtpRXDPackets = 0;
    public static int iRtpTXDPackets = 0;
    static int iRangeCount = 0;
    static boolean bAudioOutEnable = false;

    static boolean bRecThreadEnable = false;
    static boolean bRecThreadRunning = false;
    static boolean bRecThread2Running = false;
    static boolean bRecThread3Running = false;
    static Thread recThread = null;
    static Thread recThread2 = null;
    static Thread recThread3 = null;



    static long lTimeStamp = 0;
    static long lTimeCallStart = 0;

    static boolean echoCancellation = false;

    static int dumpSendPackets = 0;
    static boolean bFirstBufferFilled = false;

    /**
     * This is a static final with no value here, so the language requires exactly one assignment
     * in a static initializer before the class is used.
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
    static boolean bMuteN;
    public static boolean bOnHook;
    static boolean bParkN;
    static boolean bPlayCanClose;
    static boolean bRecCanClose;
    static boolean bRedialN;
    static boolean bRingOnAllDevices;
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
    static double dTimeDelay;
    static int iConnectTime;
    static int iCountDownTime;
    static int iDefaultVol;
    static int iMicID;
    static int iSpeakerID;
    static int iRTPStep;
    static int m_ChangeRTPStep;
    static int iSendBufIndex;
    static int iSendRTPPort;
    static int iTimeStampIncrement;
    static byte payloadType;

    private AFDChangeListener  afdChangeListener;
    /**
     * This is an int despite the b prefix. It starts at -1 before any audio focus request is made.
     */
    private int bRequestAudioFocus = -1;

    private SoftPhoneActivity softphoneDiaActivity = null;

    int iDialState = -1;

    private int TX_REG_COMMAND = 0;

    /**
     * The key codes are blank finals. The language requires every constructor to assign each of
     * them exactly once, and a constructor that misses one will not compile.
     */
    final int TX_DIGIT_1;
    final int TX_DIGIT_2;
    final int TX_DIGIT_3;
    final int TX_DIGIT_4;
    final int TX_DIGIT_5;
    final int TX_DIGIT_6;
    final int TX_DIGIT_7;
    final int TX_DIGIT_8;
    final int TX_DIGIT_9;
    final int TX_DIGIT_0;
    final int TX_DIGIT_STAR;
    final int TX_DIGIT_HASH;
    final int TX_KEY_LEFT;
    final int TX_KEY_UP;
    final int TX_KEY_RIGHT;
    final int TX_KEY_SPEAKER;
    final int TX_KEY_DOWN;
    final int TX_KEY_ONHOOK;
    final int TX_KEY_MESSAGE;
    final int TX_KEY_MUTE;
    final int TX_KEY_REDIAL;
    final int TX_KEY_PARK;
    final int TX_KEY_FORWARD;
    final int TX_KEY_HOLD;
    final int TX_KEY_L1; // softkey 1
    final int TX_KEY_L2; // softkey 2
    final int TX_KEY_L3; // softkey 3
    final int TX_KEY_L4; // softkey 4
    final int TX_KEY_L5; // softkey 5
    final int TX_KEY_L6; // softkey 6

    final int TX_KEY_P7; // softkey 7
    final int TX_KEY_P8; // softkey 8
    final int TX_KEY_P9; // softkey 9
    final int TX_KEY_P10; // softkey 10

    final int TX_KEY_P11; // softkey 11
    final int TX_KEY_P12; // softkey 12
    final int TX_KEY_P13; // softkey 13
    final int TX_KEY_P14; // softkey 14

    final int TX_KEY_CONFER;
    final int TX_KEY_PICKUP;
    final int TX_GET_VERSION;
    /**
     * This is a compile-time constant, so other classes copy 72 into their own code. Changing it
     * means recompiling every class that uses it.
     */
    public static final int TX_EXIT_MSG = 72;






// status
    int RX_NULL_EVENT; 
	int RX_CONNECTING_TO_PABX;
	int RX_FAILED_TO_CONNECT;
	int RX_FAILED_TO_REGISTER;
	int RX_EXTENSION;
	int RX_ACTIVATE;
	int RX_RINGING;
	int RX_CALLING;
	int RX_BUSY;
	int RX_CONNECTED;
	int RX_INTERNAL_DIALLING;
	int RX_TERMINATED;
	int RX_INVALID_NUMBER;
	int RX_ON_HOLD;
	int RX_EXTERNAL_DIALLING;
	int RX_PASSED_TO;
	int RX_TRANSFERRED_FROM;
	int RX_CLEARED;
	int RX_UNABLE_TO_TRANSFER;
	int RX_CONFER;
	int RX_UNABLE_TO_CONFERENCE;
	int RX_NO_LINES_AVAILABLE;
	int RX_PARKED;
	int RX_PARKED_ON_LINE;
	int RX_DO_NOT_DISTURB;
	int RX_ON_DND;
	int RX_DIVERT;
	int RX_MESSAGE_WAITING;
	int RX_INTRUDED;
	int RX_UNABLE_TO_INTRUDE;
	int RX_BEING_PAGED;
	int RX_UNABLE_TO_PAGE;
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
    /**
     * The same rule applies here: each status message code is 0 until it is set.
     */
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

    /**
     * These limits are blank finals too and are fixed per instance once the object is built.
     */
    final int MAX_REPORTED_RETRANS;

    final int MAX_LOGFILE_LENGTH;
    boolean bFailHttp;
    public int iDumpPackets;


    public SoftPhoneService softphone1;
    public Session rtpSession;
    private boolean bSessionActive;


    /**
     * The digit and audio buffer sizes are final per instance. Buffers sized from them cannot be
     * resized without building a new dialog.
     */
    final int iMaxDigits;
    final int iMaxDigitShorts;
    final int iReadbufShorts;
    final int iSamplesPerMs;
    final int iNsPerSample;
    final int iReadBufDuration;
    final int iWavHeaderLength;

    private int iDigitWriteIndex;
    private int iDigitReadIndex;
    final int iNumDigits;
    byte[] partMsg;
    private int iRetransmits;
    private int iMissedCalls;
    private long lVoiceMails;

    final int audioBufferSize;
    final int NUM_PKT_TIMES;

    int iNumOutSoundBufs;
    int iMinNumOutSoundBufs;
    int outSoundInPtr;
    int outSoundInPtrMinus1;
    int outSoundOutPtr;
    int iNumInSoundBufs;
    int inSoundInPtr;
    int inSoundOutPtr;
    long rtpRxTime;
    long lastRtpRxTime;
    /**
     * The out-sound and in-sound buffers are per-instance arrays, and each has its own in and out
     * pointers. outSoundInPtrMinus1 is stored separately, so it has to be updated whenever
     * outSoundInPtr changes.
     */
    short [][] outSoundBufs;

    long[] outSoundSeqNum;
    long[] outSoundTimeStamp;


    short [][] inSoundBufs;
    long [] inSoundBufTime;
    long [] inSoundBufEtd;
    long audioInTime;
    short[] inSoundBuf;
    public int rtp_dump;
    public int rtp_early;
    public int rtp_early_recover;

    /**
     * This is an inner, non-static class, so each listener holds a reference to its dialog. It
     * only logs focus changes, so gaining or losing audio focus does not change playback here.
     */
    class AFDChangeListener implements  AudioManager.OnAudioFocusChangeListener{
        @Override
        public void onAudioFocusChange(int focusChange) {
            // This logs at error level, but only while bLog is set. bLog starts as true.
            if(bLog)Log.e(TAG, "focus change "+focusChange+"\n");
        }
    }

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
static String strRemoteIp;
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
/**
 * The DTMF lists hold int arrays rather than the byte arrays used for DTMF0 to DTMF11.
 */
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

/**
 * There is a single static socket, set of streams and channel, so only one connection exists for
 * all instances at any time.
 */
static Socket socket;
static ByteArrayOutputStream sockout;
static ByteArrayInputStream sockin;
static SocketChannel pbxSocketChannel;

boolean iAppChange;

static char cFlashtc;
static int iFlashIndex;
static int iTcpPort;
static int iPlayTimeOut;
static NetworkInfo networkInfo;


private String strSessionid;
private String strCidx;
private String strChallenge;
private boolean bHttpLoggedIn;

/**
 * The HTTP client, cookie manager, session id and challenge are kept per instance. Unlike the
 * socket above, they are not shared between dialogs.
 */
private HttpClient client;
private CookieManager cm;

    ToneGenerator toneGenerator;
    MediaPlayer mediaPlayer;
}
