/*
 * Callback interface for received RTCP packets; Java picks the handleRTCPEvent overload by the
 * argument's compile-time type.
 */
package com.elronix.softphonelib.rtp.packets;

public interface RTCP_actionListener{

    public void handleRTCPEvent(RTCPSenderReportPacket rtcp_packet);

    public void handleRTCPEvent(RTCPReceiverReportPacket rtcp_packet);

    public void handleRTCPEvent(RTCPSDESPacket rtcp_packet);

    public void handleRTCPEvent(RTCPBYEPacket rtcp_packet);

}
