package com.elronix.softphonelib.rtp.packets;

/**
 * An RTP receiver report packet.
 *
 */

public class RTCPReceiverReportPacket extends RTCPPacket {

}
