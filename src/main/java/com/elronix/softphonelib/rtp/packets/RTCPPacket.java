package com.elronix.softphonelib.rtp.packets;

/**
 * Base of sender and receiver reports; ReportBlock is meaningful only when containsReportBlock is
 * true.
 */
public class RTCPPacket{

	/** SSRC of the sender of this packet */
    public long SenderSSRC;

    /**
     * This boolean is true when there is a valid report block.
     */
    public boolean containsReportBlock;

    /** A valid Report Block. */
    public ReportBlock ReportBlock;

}
