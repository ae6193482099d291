package dialog;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;

public class SoftphoneDialog implements RTP_actionListener, Commandable,
		AudioTrack.OnPlaybackPositionUpdateListener {
	private static final String TAG = SoftphoneDialog.class.getSimpleName();
	static Thread recvThread;
	static int running = 0;
	public static boolean bPbxSocketConnected = false;
	private String strSessionid, strCidx, strChallenge;
	static SocketChannel pbxSocketChannel;
	static boolean bLog = true;
	static int iLatency = 0;
	static boolean bAudioTrackPlaying = false;
	static boolean bRetryConnection = false;
	public static AudioManager mAudioManager = null;
	public static int iRtpRXDPackets = 0;
	static boolean bAudioOutEnable = false, bRecThreadEnable = false;
	static boolean bRecThread3Running = false;

	static int iRTPStep;
	static boolean echoCancellation = false, bFirstBufferFilled = false;

	short[][] outSoundBufs;
	long[] outSoundSeqNum;
	long[] outSoundTimeStamp;
	int iNumOutSoundBufs, iMinNumOutSoundBufs;
	int outSoundInPtr, outSoundOutPtr, outSoundInPtrMinus1;
	long lDataPos;
	long lHeadPos;

	AudioTrack audioTrack;
	private final Semaphore echosem;
	private final Semaphore audiosem;
	private final Semaphore outsoundsem;

	public int rtp_dump, rtp_early_recover, rtp_dry; // for statistics

	private class RecThread3 implements Runnable // play
	{
		@Override
		public void run() {
			android.os.Process.setThreadPriority(-20);
			while (bRecThreadEnable) {
				// copy new RTP audio data to the AudioTrack
				if (bAudioOutEnable && iRtpRXDPackets != 0) {
					// Waits only while fewer than (iNumOutSoundBufs - 4) buffers are queued, so a
					// nearly full ring is drained without delay.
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
						// Counts filled slots between the read and write pointers when the current
						// slot is empty; a zero timestamp marks a slot as empty or already played.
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
						// lHeadPos is the number of frames written to the AudioTrack but not yet
						// played; audiosem serializes this read with writes and play calls on the
						// track.
						lHeadPos = lDataPos - audioTrack.getPlaybackHeadPosition();
						audiosem.release();

						// Skips ahead past empty slots when the track is nearly drained but enough
						// packets wait, when the track is fully drained and any packet waits, or
						// during the initial fill before 2880 frames have been queued.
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

								// No filled slot remains, so the read pointer catches up to the
								// write pointer; rtp_dry is counted only when at most one packet's
								// worth of audio is left in the track.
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
								// Both pointers now meet, which makes the write pointer advance
								// together with the read pointer after this slot plays.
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

						// After the first fill, a short ring with more than four packets still in
						// the track means waiting for more data instead of draining the ring.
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
						// Checked again under audiosem because audio output can be disabled
						// between the outer check and here.
						if (bAudioOutEnable == false) {
							audiosem.release();
							outsoundsem.release();
							continue;
						}

						// -1 marks that nothing has been written yet, which also skips early
						// recovery on the first pass.
						if (lDataPos == -1) {
							lDataPos = 0;
						}
						lDataPos += audioTrack.write(
								outSoundBufs[outSoundOutPtr], 0, iRTPStep);
						lHeadPos = lDataPos
								- audioTrack.getPlaybackHeadPosition();
						audiosem.release();

						// Playback counts as primed once more than 2880 - iRTPStep frames are
						// queued; the first-fill branch of early recovery stops applying after
						// that.
						if (!bFirstBufferFilled
								&& (lHeadPos > (2880 - (iRTPStep)))) {
							if (SoftPhoneApplication.bRtpLog) {
								Log.e(TAG, "Firstplay");
								DBG_LOG("Firstplay\n");
							}
							bFirstBufferFilled = true;
						}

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

						// Marks the slot as consumed so the early recovery scans treat it as
						// empty.
						outSoundTimeStamp[outSoundOutPtr] = 0;

						// In early recovery the write pointer moves with the read pointer so the
						// ring stays empty, and outSoundInPtrMinus1 keeps the slot that was just
						// played.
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
							// play() runs after each write; an IllegalStateException only skips
							// this iteration, and the loop retries later.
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

	private class RecvThread implements Runnable {
		@Override
		public void run() {
			int numBytesRead = -1;

			running = 1;
			DBG_LOG("recvThread " + recvThread.getId() + "\n");
			// A fresh 1024-byte buffer each pass; only the first numBytesRead bytes are passed to
			// receiveMsg.
			do {
				ByteBuffer byteBuffer = ByteBuffer.allocate(1024);

				try {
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

					int ret = receiveMsg(byteBuffer.array(), numBytesRead);
					// A nonzero result from receiveMsg ends the receive loop just like a closed or
					// failed socket.
					if (ret != 0) {
						break;
					}
				}

				if (numBytesRead < 0) {
					DBG_LOG("socketChannel read -1\n");
				}
			} while (running == 1 && bPbxSocketConnected && numBytesRead != -1);
			DBG_LOG("EXIT RecvThread " + numBytesRead + "\n");

			// Every loop exit flags the connection for retry.
			bRetryConnection = true;
			running = 0;
		}
	}

	private static class HttpHelper {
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
						// Takes the last quoted value on the line, between the final two double
						// quotes.
						int index2 = line.lastIndexOf('\"');
						int index = line.lastIndexOf('\"', index2 - 1);
						int len = line.length();
						self.DBG_LOG("linelength " + len + '\n');
						len = index2 - index - 1;
						if (len > 0)
							self.DBG_LOG("length = " + len + " index " + index
									+ " index2 " + index2 + '\n');
						// Only a challenge of exactly 32 characters is stored; other lengths leave
						// the earlier value in place.
						if (len == 32) {
							String strChallenge = line.substring(index + 1,
									index2);
							self.strChallenge = strChallenge;
						}
					} else if (line.contains("sessionid")) {
						self.DBG_LOG(line + '\n');
						int index2 = line.lastIndexOf('\"');
						int index = line.lastIndexOf('\"', index2 - 1);
						// Unlike the challenge, sessionid and cIdx are stored whatever their
						// length.
						String strSessionid = line.substring(index + 1, index2);
						self.strSessionid = strSessionid;
					} else if (line.contains("cIdx")) {
						self.DBG_LOG(line + '\n');
						int index2 = line.lastIndexOf('\"');
						int index = line.lastIndexOf('\"', index2 - 1);
						String strCidx = line.substring(index + 1, index2);
						self.strCidx = strCidx;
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

	class AFDChangeListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (bLog) {
				Log.e(TAG, "focus change " + focusChange + '\n');
			}
		}
	}

	private class StopPathTimerTask extends TimerTask {
		@Override
		public void run() {
			// Recording is stopped before the call is terminated, and the audio mode goes back to
			// normal only after both.
			stopRecReal();
			terminateCall();
			if (mAudioManager != null) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				if (bLog) {
					Log.e(TAG, "STOPPATH setMode MODE_NORMAL");
				}
			}
		}
	}

}
