/*
 * Callback interface that hands each RTPPacket to a listener through handleRTPEvent.
 */
package com.elronix.softphonelib.rtp.packets;

public interface RTP_actionListener {

    public void handleRTPEvent(RTPPacket rtpPacket);    

}
