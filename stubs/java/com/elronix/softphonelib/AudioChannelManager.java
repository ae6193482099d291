package com.elronix.softphonelib;

/**
 * Stand-in for the Fanvil desk phone's audio switch, a device that is not here. It only remembers
 * the channel chosen: 1 the speaker, 2 the handset.
 */
public class AudioChannelManager {

    private int channel = 1;

    public void setAudioChannel(int channel) {
        this.channel = channel;
    }
}
