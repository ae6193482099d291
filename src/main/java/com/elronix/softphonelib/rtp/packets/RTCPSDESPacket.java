package com.elronix.softphonelib.rtp.packets;

/**
 * Carries only one SDES item, not a full item list.
 */
public class RTCPSDESPacket {

	/** 
	 * The source description item carried by this packet. See RTP RFC for details.
	 */
    public SDESItem SDESItem;

}
