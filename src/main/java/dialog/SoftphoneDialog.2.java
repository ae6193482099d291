package dialog;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.elronix.softphonelib.AudioChannelManager;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SoftphoneDialog 
							implements
								RTP_actionListener,
							    Commandable,
								AudioTrack.OnPlaybackPositionUpdateListener
{
	// lower-case hexadecimal digits '0'..'9', 'a'..'f'
	static final byte[] HEX_CHAR_TABLE;

	final int iBufferSizeG711;
	
	private Handler mHandler;

	public int rtp_late;
	public int rtp_skip;
	public int rtp_full;
	public int rtp_dry;
	public int mic_late;
	public int etd_reset;
	
	private final Semaphore 
							available, 
							echosem,
							audiosem,
							outsoundsem,
							getcmds;
	
	  private AudioChannelManager mAudioChannelManager;
	
	long audioInTime0,lastAudioInTime;
	long lSeqNum0;
	long lTimeZero;
	long lDataPos;
	long lHeadPos;
	
	boolean bFirst;

	AudioTrack audioTrack;
	AudioRecord audioRecord;

	private int rtpSessionPort;
	private String rtpSessionIp;

	int WAV_MAX_NUM_PLAY_THREADS;

	private StopPathTimerTask stopPathTimer;
	private TimerTask timerTask3;
	private TimerTask timerTask4;

	short[][] sDigitBuffers;
	
	private int[] iDigits;
	private String[] dtmfFile;
	private int[] dtmfFileResources;
	
	Context context;

	private String[] stateString;

	static {
		// Loaded once when the class is initialized; if the library cannot be found, class
		// initialization fails and no dialog can be created.
		System.loadLibrary("echo-jni");
		HEX_CHAR_TABLE = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	}

	/**
	 * Timer task that tears down the audio path and the call from a timer thread, then returns the
	 * audio manager to normal mode.
	 */
	private class StopPathTimerTask extends TimerTask {

		@Override
		public void run() {

			// Recording is stopped before the call is terminated, so the microphone is released
			// before call teardown starts.
			stopRecReal();
			terminateCall();
			// The audio manager may never have been obtained, so the mode reset is skipped when it
			// is null.
			if(mAudioManager != null)
			{
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				if (bLog)
					Log.e(TAG, "STOPPATH setMode MODE_NORMAL");
			}
		}
	}
}
