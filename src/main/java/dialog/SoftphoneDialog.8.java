package dialog;
import android.media.AudioTrack;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTPPacket;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.Semaphore;

public class SoftphoneDialog implements RTP_actionListener, Commandable, AudioTrack.OnPlaybackPositionUpdateListener {

	private static final String TAG = SoftphoneDialog.class.getSimpleName();
	private static File lfp = null;
	static BufferedWriter recvlogfile = null;
	static RandomAccessFile rndlogfile = null;

	static short minSample=0, maxSample=0; 
	static int sampleDivider=1, dividerCount = 0;
	static int iRTPStep;
	public static int iRtpRXDPackets=0;
	public static int iRtpTXDPackets=0;
	static int iRangeCount=0;
	static boolean bAudioOutEnable = false;
	static byte payloadType;
	static long lTimeStamp = 0, lTimeCallStart = 0;
	static boolean echoCancellation=false;
	static int dumpSendPackets=0;
	static boolean bFirstBufferFilled = false;

	short[] inSoundBuf;
	short[][] inSoundBufs;
	long[] inSoundBufEtd;
	long[] inSoundBufTime;
	int iNumInSoundBufs;
	long audioInTime;
	int inSoundInPtr, inSoundOutPtr;
	
	int iNumOutSoundBufs;
	int iMinNumOutSoundBufs;
	short[][] outSoundBufs;
	long[] outSoundTimeStamp;
	long[] outSoundSeqNum;
	int outSoundInPtr, outSoundInPtrMinus1, outSoundOutPtr;
	long rtpRxTime, lastRtpRxTime;
	public int rtp_dump, rtp_early, rtp_early_recover, rtp_late, rtp_skip, rtp_full, rtp_dry, mic_late, etd_reset;
	long audioInTime0, lastAudioInTime, lHeadPos;
	long lSeqNum0, lTimeZero, lDataPos;
	private final Semaphore outsoundsem;

	// Rotates the log into softphone2.log once it grows too large, otherwise opens it for appending
	private void DBG_CHECK_LOG() {
		if (lfp != null) {
			long length = lfp.length();
			try {
				// Once the log passes 128000 bytes, it is copied into softphone2.log, overwriting
				// that file, and softphone.log is then truncated by opening it without append.
				if (length > 128000) {
					File lfp2 = new File(Environment.getExternalStorageDirectory(), "softphone2.log");
					if (lfp2 != null) {
						FileChannel input = new FileInputStream(lfp).getChannel();
						FileChannel output = new FileOutputStream(lfp2, false).getChannel();
						output.transferFrom(input, 0, input.size());
						input.close();
						output.close();
					}
					recvlogfile = new BufferedWriter(new FileWriter(lfp, false));
				} else if (recvlogfile == null) {
					recvlogfile = new BufferedWriter(new FileWriter(lfp, true));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void DBG_LOG(String strLog) {
		if (lfp == null) {
			lfp = new File(Environment.getExternalStorageDirectory(), "softphone.log");
		}
		if (lfp != null) {
			if (recvlogfile == null) {
				DBG_CHECK_LOG();
			}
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

	String GetCMDName(byte bType, boolean bRecv) {
		return "NULL";
	}

	void SetLCDBkColor(boolean bLight) {}

	void FlashLCD(boolean bFirst) {}

	void InitNormalPic() {}
	
	/**
	 * Buffers are created once, with 1120 samples per slot. Later calls only clear the timestamps
	 * and sequence numbers and reset the pointers. A timestamp of 0 marks a slot as empty.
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
	 * inSoundBuf holds 960 samples and each ring slot holds 1120. As with the out ring, the arrays
	 * are allocated only on the first call.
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
	void init_audio_variables() {
		minSample=0; maxSample=0; sampleDivider=1; dividerCount = 0;
		// 0x00A0 is 160 bytes per packet, which handleRTPEvent requires as the payload length.
		iRTPStep=0x00A0;
		iRtpRXDPackets=0; iRtpTXDPackets=0; iRangeCount=0; 
		outSoundInPtr=0; outSoundInPtrMinus1=0; outSoundOutPtr=0;
		inSoundInPtr=0; inSoundOutPtr=0;
		rtpRxTime=0; lastRtpRxTime=0;
		rtp_dump=0; rtp_early=0; rtp_early_recover=0; rtp_late=0; rtp_skip=0; rtp_full=0; rtp_dry=0; mic_late=0; etd_reset=0; 
		audioInTime=0; audioInTime0=0; lastAudioInTime=0; lSeqNum0=0; lTimeZero=0; lDataPos=-1; lHeadPos=0;
		// Time is measured in nanoseconds here, while handleRTPEvent stores packet arrival times
		// in milliseconds.
		lTimeStamp = 0; lTimeCallStart = System.nanoTime();
		echoCancellation=false;
		dumpSendPackets=0;
	    bFirstBufferFilled = false;
	}

	@Override
	public void handleRTPEvent(RTPPacket pkt) {

		boolean bEarly = false;
			
		// Only payloads of exactly iRTPStep bytes are decoded. Anything else is logged and
		// dropped.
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
			rtpRxTime = System.nanoTime() / 1000000;
			
			// The semaphore guards the out ring and its pointers. Every return after this point
			// must release it first.
			try { outsoundsem.acquire(); } 
	    	catch (InterruptedException e) { DBG_LOG("RTPin Semaphore Failure\n"); rtp_dump++;  return; }

			// The first two packets are stored with no sequence checks, which gives later packets
			// a reference in outSoundSeqNum[outSoundInPtrMinus1].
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
		    	case 0: G711.u_decode(pkt.data, iRTPStep, outSoundBufs[outSoundInPtr], iRTPStep * 2); break;
					
		    	// For non-zero payload types, audio is decoded only when the frame size is 160.
		    	// Otherwise the slot keeps whatever it held before.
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

			// Normalise thisSeqNum if it lies far behind the buffered sequence number
			long thisSeqNumExt = (outSoundSeqNum[outSoundInPtrMinus1] > (thisSeqNum+30000)) ? thisSeqNum % 65536 : thisSeqNum;
			
			if (thisSeqNumExt != outSoundSeqNum[outSoundInPtrMinus1] + 1) {

				lDiff = thisSeqNumExt - outSoundSeqNum[outSoundInPtrMinus1];

				if (lDiff > iNumOutSoundBufs - 1) {
					// The first two out-of-range packets in a row are dropped as stray. Only the
					// third one in a row resets the ring, because iRangeCount is cleared at 290 by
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
					// This takes back the two rtp_dump increments from the dropped packets that
					// came before, since they turn out to be part of a real stream jump.
					rtp_dump -= 2;
					// Setting the read pointer equal to the write pointer and clearing every
					// timestamp drops all buffered audio. Playback then starts again from this
					// packet.
					outSoundOutPtr=outSoundInPtr; for(int i=0;i<iNumOutSoundBufs;i++) outSoundTimeStamp[i] = 0;
				}
				else if (lDiff < 1) {
					// A late packet that is still inside the ring window is dropped. Its slot has
					// either been played already or will be covered without it.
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
		    	    	// range. For example, with 10 buffers, a write pointer of 8 and lDiff 3,
		    	    	// the slot is 11-10=1.
		    	    	currIdx = outSoundInPtr + (int)lDiff;
		    	    	if (currIdx>=iNumOutSoundBufs) currIdx -= iNumOutSoundBufs;
		    	    	
		    	    	rtp_early++;
		    	    	bEarly = true;
				}
			}

			iRangeCount = 0;

			// A slot still holding a timestamp has not been played yet, so it is never
			// overwritten; the packet is counted as both dumped and full and then dropped.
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
				if (outSoundBufs[currIdx][i] > 0 && outSoundBufs[currIdx][i]<26000) {
					outSoundBufs[currIdx][i] += (short)(outSoundBufs[currIdx][i]/8);
					}
				else if (outSoundBufs[currIdx][i] < 0 && outSoundBufs[currIdx][i] > -26000) {
					outSoundBufs[currIdx][i] -= (short)(outSoundBufs[currIdx][i]/8);
					}
			}

			outSoundTimeStamp[currIdx] = rtpRxTime;
			outSoundSeqNum[currIdx] = thisSeqNum;

			// Only in-order packets advance the write pointer. Early packets land ahead of it and
			// leave outSoundInPtr alone, so the gap stays open for the packets that are still
			// missing.
			if (!bEarly && oDiff() < iNumOutSoundBufs-1) {
				outSoundInPtrMinus1 = outSoundInPtr;
				outSoundInPtr++; if (outSoundInPtr>=iNumOutSoundBufs) outSoundInPtr=0;
			}
			else if (bEarly && oDiff() == 0) {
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
						rtp_early--;
						rtp_skip++;
					}
				}
			}
			
			outsoundsem.release();
		}
	}

}
