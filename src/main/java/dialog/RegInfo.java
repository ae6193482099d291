/*
 * Package-private settings fields for server registration, RTP, codec and jitter buffer, which
 * other classes in the dialog package access directly.
 */
package dialog;

/**
 * Registration and audio settings.
 */
public class RegInfo
{
	String	serverIp;
	String	alt_server_ip;
	int		server_port;
	String	reg_name;
	int		rtp_port;
	int		codec;
	int		encryption;
	int		jitter_buffer_max_size;
	int		jitter_buffer_playout_time;
	int		ring_on_all_audio_devices;
	String	reg_pin;
	int		framesize;
	int		autostart;						
}
