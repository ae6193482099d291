/*
 * One RTCP source description item: an integer type code plus its text value.
 */
package com.elronix.softphonelib.rtp.packets;

public class SDESItem {

    public int      Type;
    public String   Value;

}
