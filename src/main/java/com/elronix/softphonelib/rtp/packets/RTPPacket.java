/*
 * Plain holder for one RTP packet's header fields and its data bytes.
 */
package com.elronix.softphonelib.rtp.packets;

public class RTPPacket {

    public long SequenceNumber;
    public long TimeStamp;
    public long CSRCCount;
    public long SSRC; //RTP stream identifier

    public byte[] data;

}
