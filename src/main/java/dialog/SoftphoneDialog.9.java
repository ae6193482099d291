package dialog;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.util.concurrent.Semaphore;

/**
 * Sends captured microphone audio as RTP: RecThread fills a ring of 1120-sample buffers and
 * RecThread2 slices them into iRTPStep-sample packets and paces them against each buffer's
 * expected transmit time (ETD).
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable, AudioTrack.OnPlaybackPositionUpdateListener {
    private static final String TAG = SoftphoneDialog.class.getSimpleName();

    private boolean bSessionActive;

    private int iDigitReadIndex;
    private int iDigits[];
    public Session rtpSession;

    int outSoundOutPtr, iNumOutSoundBufs, outSoundInPtr;
    static boolean bMuteN;
    static boolean bAudioTrackPlaying = false;
    static boolean bCallParked = false;
    static short minSample = 0;
    static short maxSample = 0;
    static int sampleDivider = 1;
    static int dividerCount = 0;
    public static int iRtpTXDPackets = 0;
    static boolean bAudioOutEnable = false;
    static boolean bRecThreadEnable = false;
    static boolean bRecThreadRunning = false;
    static boolean bRecThread2Running = false;
    //Audio IN
    int iNumInSoundBufs, inSoundOutPtr, inSoundInPtr;
    short inSoundBuf[];
    short inSoundBufs[][];
    long inSoundBufTime[];
    long inSoundBufEtd[];
    long audioInTime;
    long audioInTime0;
    long rtpRxTime;
    long lastAudioInTime;
    AudioRecord audioRecord;
    public native long pjmediaGetEtd(long clock, int reset);
    public native int pjmediaFreeEtd();
    public native int pjmediaGetRtt(int rtt[], int clock);
    public native int pjmediaEchoCapture(short capturedSoundData[]);
    public native int pjmediaEchoPlayback(short playbackSoundData[]);
    public native int pjmediaEchoReset();
    public native int pjmediaEchoCreate(int samplingRate, int frameSize);
    public native int pjmediaEchoDestroy();
    public native int pjmediaEncode(short shortbuf[], int iBufs, byte byteBuf[]);
    public native int pjmediaDecode(byte byteBuf[], int iBufs, short shortbuf[]);
    public native int ioServiceInit();
    public native int getKeyCode();
    public native int pjmediaInitEtd(int frame_ms, int clock_ms);

    static long lTimeStamp = 0;
    static int iRTPStep;
    static byte payloadType;
    static boolean echoCancellation = false;
    static int iTimeStampIncrement;
    static int dumpSendPackets = 0;

    private final Semaphore echosem;

    public int mic_late, etd_reset;

    private class RecThread2 implements Runnable {
        @Override
        public void run() {
            int iBufOffset = 0;
            long lTdiff;
            long lTimep, lTimee;

            //Top priority to audio thread
            android.os.Process.setThreadPriority(-20);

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
                    if (lastAudioInTime != 0L && (iDiff() != 0) && audioInTime0 != 0) {
                        lTimep = (System.nanoTime() / 1000000) - audioInTime0;
                        // Expected send time of the next packet: the buffer's ETD plus 1 ms per 8
                        // samples already sent from it, e.g. offset 480 adds 60 ms, which matches
                        // 8 samples per millisecond.
                        lTimee = (inSoundBufEtd[inSoundOutPtr] + iBufOffset / 8);
                        lTdiff = lTimee - lTimep;
                        // Sleep is capped at 200 ms. If this thread is more than 100 ms late it
                        // does not sleep at all, and otherwise it sleeps at least 1 ms.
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
                            // 1120 samples per buffer; with iRTPStep of 160 that is 7 packets per
                            // buffer.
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

                        for (int bi = 0; bi < iRTPStep; bi++) {
                            inSoundBuf[bi] = inSoundBufs[inSoundOutPtr][iBufOffset + bi];
                        }
                        if (iBufOffset == 0) lTimep = (System.nanoTime() / 1000000) - audioInTime0;
                        if (SoftPhoneApplication.bRtpLog3) {
                            Log.e(TAG, "Txb Buf " + inSoundInPtr + "/" + inSoundOutPtr + "/" + iBufOffset + " at time " + lTimep + "(" + (inSoundBufEtd[inSoundOutPtr] - inSoundBufTime[inSoundOutPtr]) + ")");
                            DBG_LOG("Txb Buf " + inSoundInPtr + "/" + inSoundOutPtr + "/" + iBufOffset + " at time " + lTimep + "(" + (inSoundBufEtd[inSoundOutPtr] - inSoundBufTime[inSoundOutPtr]) + "\n");
                        }
                        iBufOffset += iRTPStep;
                        // The pointer advances before sending, but inSoundBuf already holds a copy
                        // of the samples, so the capture thread may reuse the slot.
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
            bRecThread2Running = false;

            if (echoCancellation) {
                pjmediaEchoDestroy();
            }
        }
    }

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
                    // AudioRecord.read may return fewer samples than asked, so reading repeats
                    // until a full 1120-sample buffer is filled.
                    while (audioRecord != null) {
                        len = audioRecord.read(inSoundBufs[inSoundInPtr], readLength, 1120 - readLength);
                        readLength += len;
                        if (readLength == 1120) break;
                    }
                    // Only one slot is left free so that inSoundInPtr never catches inSoundOutPtr;
                    // a full ring would read as empty. The buffer just read is dropped by not
                    // advancing the pointer, so the next read overwrites it.
                    if (iDiff() == iNumInSoundBufs - 1) {
                        if (SoftPhoneApplication.bRtpLog) {
                            Log.e(TAG, "MIC buf full");
                            DBG_LOG("MIC buf full\n");
                        }
                        mic_late++;
                    } else {
                        audioInTime = System.nanoTime() / 1000000;
                        if (audioInTime0 == 0L) audioInTime0 = audioInTime;
                        // Times are kept as milliseconds relative to the first captured buffer;
                        // audioInTime0 stays 0 until capture starts, and RecThread2 waits for it.
                        audioInTime -= audioInTime0;
                        int iReset = 0;
                        // A gap of more than 500 ms since the previous buffer tells the native ETD
                        // estimator to reset instead of carrying stale timing.
                        if (lastAudioInTime != 0L && ((audioInTime - lastAudioInTime) > 500)) {
                            if (SoftPhoneApplication.bRtpLog) {
                                DBG_LOG("Reset ETD\n");
                                Log.e(TAG, "Reset ETD");
                            }
                            iReset = 1;
                            etd_reset++;
                        }
                        long etd;
                        // -1 from the estimator means no estimate; the buffer is then scheduled
                        // 140 ms after its capture time.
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
            // Recorder teardown and clearing audioInTime0 happen here, after the loop, so a
            // restarted session measures time from a fresh origin.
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

    private void transmitPacket(short inSoundBuf[]) {
        byte outBuffer[];
        byte dtmfBuffer[];
        int iDigit;
        short min = 0, max = 0;

        // Automatic gain: sampleDivider grows whenever the running peak passes ±14000 and shrinks
        // after more than 3 quiet packets in a row. A value of 0 doubles the samples and 1 leaves
        // them unchanged.
        for (int k = 0; k < inSoundBuf.length; k ++) {
            if (sampleDivider > 1) inSoundBuf[k] /= sampleDivider;
            else if (sampleDivider == 0) inSoundBuf[k] *= 2;
            // The ±24000 clamp is applied after scaling, so doubling or dividing cannot push
            // samples past it.
            if (inSoundBuf[k] > 24000) inSoundBuf[k] = 24000;
            else if (inSoundBuf[k] < -24000) inSoundBuf[k] = -24000;

            if (inSoundBuf[k] > maxSample) {
                maxSample = inSoundBuf[k];
                // Halving the stored peaks together with the divider increment keeps them
                // consistent with the new scale.
                if (maxSample > 14000) {
                    sampleDivider++;
                    maxSample /= 2;
                    minSample /= 2;
                    dividerCount = 0;
                }
            } else if (inSoundBuf[k] < minSample) {
                minSample = inSoundBuf[k];
                if (minSample < -14000) {
                    sampleDivider++;
                    maxSample /= 2;
                    minSample /= 2;
                    dividerCount = 0;
                }
            }
            if (inSoundBuf[k] > max) max = inSoundBuf[k];
            else if (inSoundBuf[k] < min) min = inSoundBuf[k];
        }

        if (sampleDivider > 0) {
            // Quiet means the packet peaks stay within roughly ±10..±1000 after dividing by the
            // current divider. Any other packet restarts the count.
            if ((max > 10 / sampleDivider) && (min < -10 / sampleDivider) && (max < (1000 / sampleDivider)) && (min > -1000 / sampleDivider)) {
                if (++dividerCount > 3) {
                    sampleDivider--;
                    dividerCount = 0;
                }
            } else dividerCount = 0;
        }

        outBuffer = new byte[iRTPStep];
        dtmfBuffer = new byte[4];

        if (!bMuteN) {
            if (bAudioTrackPlaying && echoCancellation) {
                try {
                    // The semaphore serialises echo-canceller capture with the playback side,
                    // which shares the same native state.
                    echosem.acquire();
                    pjmediaEchoCapture(inSoundBuf);
                    echosem.release();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            if (iDigits[iDigitReadIndex] != -1) {
                // Digit codes are remapped before sending: values below 9 go out as value+1, 9
                // goes out as 0, and anything larger is sent unchanged.
                if ((iDigit = iDigits[iDigitReadIndex]) < 9) dtmfBuffer[0] = (byte) (iDigit + 1);
                else if (iDigit == 9) dtmfBuffer[0] = 0;
                else dtmfBuffer[0] = (byte) iDigit;
                // Send rfc2833 DTMF event
                dtmfBuffer[3] = 0;
                dtmfBuffer[1] = (byte) 0x0b;    //11
                dtmfBuffer[2] = 0;
                // Each DTMF event is sent three times, then three end packets with duration 800
                // follow, all on payload type 101 with the current audio timestamp.
                for (int i = 0; i < 3; i ++) {
                    if (bSessionActive) rtpSession.SendRTPPacket(dtmfBuffer, lTimeStamp, 101);
                }
                dtmfBuffer[1] = (byte) 0x8b;    //End bit + volume 11
                dtmfBuffer[2] = 0x03;    //Duration 0x0320 = 800 timestamp units
                dtmfBuffer[3] = 0x20;
                for (int i = 0; i < 3; i ++) {
                    if (bSessionActive) rtpSession.SendRTPPacket(dtmfBuffer, lTimeStamp, 101);
                }
                // iDigits is a 10-slot ring in which -1 marks an empty slot.
                iDigits[iDigitReadIndex] = (byte) -1;
                iDigitReadIndex ++;
                if (iDigitReadIndex == 10) iDigitReadIndex = 0;
                // The next 5 voice packets are suppressed so that speech does not overlap the
                // tone.
                if (bSessionActive) dumpSendPackets += 5;
            }
            // Only 160-sample packets are encoded. For other sizes outBuffer stays zero-filled but
            // is still sent.
            if (iRTPStep == 160) {
                switch (payloadType) {
                    case 0:
                        // The length argument is iRTPStep * 2, which is a count of bytes of 16-bit
                        // input.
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
                    // This counter also rises for suppressed packets, so it counts send attempts.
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
     * Same wrap-around count as iDiff, applied to the playback ring.
     */
    private int oDiff() {
        if (outSoundOutPtr > outSoundInPtr) {
            return iNumOutSoundBufs + outSoundInPtr - outSoundOutPtr;
        } else {
            return outSoundInPtr - outSoundOutPtr;
        }
    }

    /**
     * Counts playback buffers from outSoundOutPtr up to the index given, rather than up to the
     * current input pointer.
     */
    private int oDiff(int oI) {
        if (outSoundOutPtr > oI) {
            return iNumOutSoundBufs + oI - outSoundOutPtr;
        } else {
            return oI - outSoundOutPtr;
        }
    }

    /**
     * Number of filled capture buffers waiting to be sent, accounting for wrap-around. With 8
     * buffers, in=1 and out=6 gives 8+1-6 = 3. Equal pointers mean empty, so at most
     * iNumInSoundBufs-1 can be held.
     */
    private int iDiff() {
        if (inSoundOutPtr > inSoundInPtr) {
            return iNumInSoundBufs + inSoundInPtr - inSoundOutPtr;
        } else {
            return inSoundInPtr - inSoundOutPtr;
        }
    }

}
