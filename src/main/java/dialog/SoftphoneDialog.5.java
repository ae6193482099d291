package dialog;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SoftphoneDialog implements RTP_actionListener, Commandable, AudioTrack.OnPlaybackPositionUpdateListener
{
	static boolean bCanGenDTMF;
	static boolean bIsEncrypt;
	static boolean bMuteN;
	static int iFlashIndex;
	static int iSendRTPPort;
	static SocketChannel pbxSocketChannel;
	private static final String TAG = SoftphoneDialog.class.getSimpleName();
	public static boolean bPbxSocketConnected = false;
	public static boolean bBluetoothActive = false;
	public static boolean bBluetoothPending = false;
	static boolean bLog = true;
	static int FUNCTION_KEY_LABEL_COUNT = 16;
	static int FUNCTION_KEY_LABEL_BASE = 18;
	static boolean bEchoHeartbeat = true;
	static int iHeartBeatCount = 0;
	static boolean bRetryConnection = false;
	public static AudioManager mAudioManager = null;
	public static boolean bConnected = false;
	static boolean bRecordSupported = false;
	static boolean bBusyActive = false;
	static boolean bStopSupported = false;
	static boolean bVoicemailActive = false;
	public static int iApp = -1;
	public static int iState = 0;
	public static int iOtherApp = -1;
	public static int iOtherState = 0;
	boolean iAppChange;
	public SoftPhoneService softphone1;
	private boolean bSessionActive;
	private int iDigitWriteIndex;
	byte[] partMsg;
	private int iMissedCalls;
	private long lVoiceMails;
	private String[] stateString;
	private int[] iDigits;

	void receiveApiCmd(byte[] Cmd, int iCount)
	{
		if (iCount >= 2) {
			if (bLog){
				Time t = new Time(Time.getCurrentTimezone());
			        t.setToNow();
			        String name = t.format("%c");
				DBG_LOG("receiveApiCmd " + (int)Cmd[0] + " " + (int)Cmd[1] + " " + name + "\n");
				Log.e( TAG, "receiveApiCmd " + (int)Cmd[0] + " " + (int)Cmd[1] + " " + name );
			}
			int iIndex = 0;
			while (iCount > 1) {
				switch (Cmd[iIndex]) {
				case 0:
					iCount-=2;  iIndex+=2;
					break;
				case 4:
				{
					int iLength = Cmd[iIndex+1];
					iCount-=2;
					if (iLength > iCount || iLength < 3) {
						return;
					}
					iIndex+=2;
					byte bError = Cmd[iIndex];
					int iApi = (Cmd[iIndex+1] & 0xff)*256 + (Cmd[iIndex+2] & 0xff);
					DBG_LOG("iAppId " + iApi + "\n");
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
							if (iDigits[iDigitWriteIndex] == -1) {
								iDigits[iDigitWriteIndex] = iCmdVoiceMail-1;
								iDigitWriteIndex++;
								if (iDigitWriteIndex == 10) {
									iDigitWriteIndex = 0;
								}
							}
						}
					}

					iCount-=2; iIndex+=2;
					break;
				case 6:
				{
					int iLength = Cmd[iIndex+1]*256 + Cmd[iIndex+2];
					if (iLength < 0) {
						return;
					}
					iCount-=iLength + 3; iIndex+=iLength + 3;
					break;
				}
				case 8:
				{
					int iLength = Cmd[iIndex+1];
					if (iLength == 1) {
						stopTone();
						doCommand(18,null);
						doCommand(16,null);
						doCommand(11,null);
						doCommand(9,null);
						doCommand(9,null);
						bVoicemailActive = true;
					} else if (iLength == 2) {
						doCommand(18,null);
						bVoicemailActive = false;
					}
					iCount-=2; iIndex+=2;
					break;
				}
				case 9:
				{
					int iSend = Cmd[iIndex+1];
					if (iSend < 0) {
						return;
					}
					byte bId = Cmd[iIndex+2];
					iCount-=2 + iSend; iIndex+=2 + iSend;
					break;
				}
				case 10:
					iCount-=2; iIndex+=2;
					break;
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
				case 97:
					cleanup();
					iCount-=2;  iIndex+=2;
					break;
				case 98:
					if (iCount == 2) {
						handleKeyup(Cmd[iIndex+1]);
					}
					iCount-=2;
					iIndex+=2;
					break;
				case 99:
					if (iCount >= 2) {
						int iDigit = Cmd[iIndex+1];
						doCommand(iDigit,null);
						if (iDigit > 0 && iDigit < 13 && bSessionActive) {
							if (iDigits[iDigitWriteIndex] == -1) {
							iDigits[iDigitWriteIndex] = iDigit-1;
							iDigitWriteIndex++;
							if (iDigitWriteIndex == 10) {
								iDigitWriteIndex = 0;
							}
							}
						}
					}
					iCount-=2; iIndex+=2;
					break;
				default:
					iCount-=1; iIndex+=1;
					break;
				}
			}
		}
	}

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
		byte[] msgBuffer = null;
		int byteCount;
		int msgLength;
		
		int msgCur = 0; // next char to look at for a message
		// see if any of the current message is bufferred in partMsg
		if (partMsg != null) {
			// yes bufferred up message
			msgBuffer = new byte[partMsg.length + iCount];
			int i=0;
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
			int msgType = (int) (msgBuffer[msgCur]);

			// check to see if anything left in buffer
			if (msgCur+1 == byteCount)
			{
				// snip off unused char and put it in partMsg buffer
				partMsg = new byte[1];
				partMsg[0] = msgBuffer[msgCur];
				break;
			}
			msgLength = (int) msgBuffer[msgCur+1];
			// a length shorter than the header cannot be framed, so drop the rest of the buffer
			if (msgLength < 2)
			{
				break;
			}
			// check to see if current buffer does not have the full message
			if (msgCur+msgLength > byteCount)
			{
				// snip off unused char and put it in partLeftOver buffer
				int numBytesLeft = byteCount - msgCur;
				partMsg = new byte[numBytesLeft];
				for(int i=0;i< numBytesLeft;i++) partMsg[i] = msgBuffer[msgCur+i]; 
				break;
			}
			// now process the current message
			switch (msgType)
			{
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

				sendApiMsg(b);
				break;
			}
			case -121:
				break;
			case -120:
				// we got missed call msg so handle it.
				iMissedCalls = (int) msgBuffer[msgCur+2];
				softphone1.changeMissedCallNotification(iMissedCalls);
				break;
			case -119:
				// we got voice mail status msg so handle it.
				lVoiceMails = (long) msgBuffer[msgCur+2] ;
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
				softphone1.changeVoiceMailNotification(lVoiceMails);
				break;
			case -117:
				iAppChange = false;
					// we got app state info so handle it
				if (iApp != msgBuffer[msgCur+2])
				{
					// previous app has changed, so handle it
					iOtherApp = iApp;
					iOtherState = iState;
					iApp = msgBuffer[msgCur+2];

					// set flag to indicate app change
	 				iAppChange = true;
				}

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

				if (iState == 0 && iOtherState == 0)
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
			case -52:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 1:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 2:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 3:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 4:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 5:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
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
				DBG_LOG(msgBuffer,msgLength,true);
				break;
			case 16:
				if ( bEchoHeartbeat ) {
					byte b[] = {16,4,0,msgBuffer[msgCur+3]};
					sendMsg(b);
					iHeartBeatCount++;
				}
				break;
			case 17:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 18:
			{
					// we got set fkeys msg so set the variables needed.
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
						if (msgLength == 24) {
							String temp;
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
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			}
			case 19:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 20:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 22:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 23:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 24:
				DBG_LOG(msgBuffer, msgLength, true);
				iFlashIndex = -1;
				break;
			case 25:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 26:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 27:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 28:
				if (bEchoHeartbeat) {
					byte b[] = {28,4,
                                msgBuffer[msgCur+2],
								msgBuffer[msgCur+3]};
					sendMsg(b);

				}
				break;
			case 32:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 33:
			{
				byte b[] = new byte[msgLength];
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}
				sendApiMsg(b);
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			}
			case 49:
			{
				//	parse for ring string, ring volume and ring level
				DBG_LOG(msgBuffer, msgLength, true);
				
				byte b[] = new byte[msgLength];
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}
				StartStopRing(b);
				
				break;
			}
			case 50:
				DBG_LOG(msgBuffer, msgLength, true);
				SetSpeakerVolume(msgBuffer,msgLength);
				break;
			case 64:
				DBG_LOG(msgBuffer, msgLength, true);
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
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 66:
				DBG_LOG(msgBuffer, msgLength, true);
				SetSpeakerVolume(msgBuffer,msgLength);
				break;
			case 67:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 68:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 69:
				DBG_LOG(msgBuffer, msgLength, true);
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
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 72:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 80:
				DBG_LOG(msgBuffer, msgLength, true);
                if ( msgBuffer[msgCur+1] == 2)
                {
                    byte b[] = {51,1};
                    sendMsg(b);
                    
                    DBG_LOG(b,2,false);
                }	
				break;
			case 81:
			{
				//	extract the ring string and ring level, start the tone		
				DBG_LOG(msgBuffer, msgLength, true);
				
				byte b[] = new byte[msgLength];
				for (int offset = 0; offset < msgLength; offset++){
					b[offset] = msgBuffer[msgCur+offset];
				}
				StartStopTone(b);
				
				break;
			}
			case 82:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 96:
			{
				//	start regular chat threads
				DBG_LOG(msgBuffer, msgLength, true);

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
			case 97:
				DBG_LOG(msgBuffer, msgLength, true);
				if (msgBuffer[msgCur+2] == (byte) 0){
					bCanGenDTMF = false;
				}
	
				if (msgBuffer[msgCur+2] == (byte) 1){
					bCanGenDTMF = true;
				}
				
				break;
			case 98:
			{
				DBG_LOG(msgBuffer, msgLength, true);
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
			case 99:
				// connection status from the PBX
				DBG_LOG(msgBuffer, msgLength, true);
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
			case 100:
				// RTP send port as a big-endian 32 bit value
				DBG_LOG(msgBuffer, msgLength, true);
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
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 112:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			case 113:
				DBG_LOG(msgBuffer, msgLength, true);
				break;
			default:
				DBG_LOG(msgBuffer, msgLength, true);
			}
			
			// encrypted messages are padded to a multiple of 16 bytes
			if ( bIsEncrypt && msgLength%16 != 0){
				msgLength+=(16-msgLength%16);
			}
			
			// advance buffer pointer and process next message
			msgCur += msgLength;
		}
		return 0;
	}

	private String stateName(int iStateValue)
	{
		if (stateString != null && iStateValue >= 0 && iStateValue < stateString.length) {
			return stateString[iStateValue];
		}
		return Integer.toString(iStateValue);
	}

}
