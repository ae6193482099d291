package com.elronix.softphonelib.rtp.packets;

/**
 * Holds one source leaving the session, with an optional reason.
 */
public class RTCPBYEPacket{

	/**
	 * SSRC/CSRC of this source.
	 */
    public long SSRC;
    /**
     * Optional reason for leaving.
     */
    public String ReasonForLeaving;

}
