package com.elronix.softphonelib.rtp.packets;

/**
 * An RTP sender report packet.
 *
 */

public class RTCPSenderReportPacket extends RTCPPacket {

    /**
     * Sender information.
     */
    public SenderInfo SenderInfo;

}
