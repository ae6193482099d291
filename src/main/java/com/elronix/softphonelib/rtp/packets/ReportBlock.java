package com.elronix.softphonelib.rtp.packets;

/**
 * Loss and jitter statistics for one reporting interval, as in an RTCP report block.
 */
public class ReportBlock{

	/**
	 * The fraction (number from 0 to 1) of RTP packets lost since the last SR or RR
	 */
    public double FractionLost;

    /**
     * The cumulative number of packets lost in the session
     */
    public long CumulativeNumberOfPacketsLost;

    /**
     * The extended highest sequence number received. High 16 bits represent number of SeqNr cycles
     */
    public long ExtendedHighestSequenceNumberReceived;

    /**
     * An estimate of packet delay for a statistical variance of the rtp data packets interarrival time 
     */
    public double InterarrivalJitter;

    /**
     * The Last Sender Report. The middle 32 bits from the 64bit NTP timestamp
     */
    public double LastSR;

    /**
     * The delay since received the last Sender Report expressed as units of 1/65536 sec
     */
    public long Delay_LastSR;

}
