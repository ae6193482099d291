package dialog;

/**
 * One call record; 0xffff in the id fields and -1 in iOtherDevice mean unset.
 */
public class Call
{
	/**
	 * Upper bound on the number of call records held at once.
	 */
	static final int iMaxNumCalls = 16;

	public int iAppId;				//Call application identifier.
	public int iCallId;				//Call id
	public int iState;				//BusyInit, Initiated, Ringing, AnswerReq, Connected/ConfCon,
									//BusyFrom, OutOfService, BusyTo, Released, ConfSrc
	public int iOtherAppId;			//Id of other call application involved in call
	public int iOtherDevice;		//For consult or monitor
	public int iOtherState;			//Simulate state at other end
	public int iRequest;			//SimpleIdle/Active, SupplementaryPass, Divert, SnapShotSet/Req/Res/Del,
									//ComfortToneStart, ComfortToneStop, PlayTone,
	public int iStateSent;			//Msg sent by other call
	public String strNumber;		//Call number
	public boolean bIndicated;		//Set on 1st RingMsg

	public boolean bTransferRequested;
	public boolean bConferRequested;
	public boolean bConferActive;
	public boolean bUnconferRequested;
	public String strCommand;
	
	public Call()
	{
		iAppId = 0xffff;				//Call application identifier.
		iCallId = 0xffff;				//Call id
		iState = 0;						//BusyInit, Initiated, Ringing, AnswerReq, Connected, BusyFrom, 
										//OutOfService, BusyTo, Released, AnswerResponse
		iOtherAppId = 0xffff;
		iOtherDevice = -1;
		iOtherState = 0;
		iRequest = 0;
		iStateSent = 0;
		strNumber = null;
		bIndicated = false;
		bTransferRequested = false;
		bConferRequested = false;
		bConferActive = false;
		strCommand = null;
	}
}
