package com.elronix.softphonelib.rtp.packets;

/**
 * Two 32-bit NTP words together form one 64-bit timestamp.
 */
public class SenderInfo {

    /**
	 * The NTP timestamp - most significant word
	 */
    public long NTPTimeStampMostSignificant;

    /**
     * The NTP timestamp - least significant word
     */
    public long NTPTimeStampLeastSignificant;

    /**
     * The RTP timestamp
     */
    public long RTPTimeStamp;  


    /**
     * A count of the RTP packets sent since the start.
     */
    public long SenderPacketCount;

    /**
     * A count of the sender bytes sent
     */
    public long SenderOctetCount;

}
