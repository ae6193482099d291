/*
 * Native audio helpers of dialog.SoftphoneDialog: G.711 A-law coding, the send
 * schedule of captured buffers (ETD) and the acoustic echo canceller (speexdsp).
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex_echo.h>

#define FRAME 160	/* echo canceller frame: 20 ms at 8000 Hz */

/* G.711 A-law: 13-bit sign-magnitude, 8 segments of 16 steps, even bits inverted. */
static jbyte alaw_encode(int x)
{
	int mask = x < 0 ? 0x55 : 0xD5, m = (x < 0 ? ~x : x) >> 3, seg = 0;

	while (m >> (seg + 5))
		seg++;
	return ((seg << 4) | (m >> (seg ? seg : 1) & 15)) ^ mask;
}

static jshort alaw_decode(int c)
{
	int seg, v;

	c ^= 0x55;
	seg = c >> 4 & 7;
	v = ((c & 15) << 1 | 1 | (seg ? 32 : 0)) << (seg ? seg + 2 : 3);
	return c & 0x80 ? v : -v;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaEncode(JNIEnv *env, jobject obj, jshortArray pcm, jint n, jbyteArray out)
{
	jshort *s = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
	jbyte *b = (*env)->GetPrimitiveArrayCritical(env, out, NULL);

	for (int i = 0; i < n; i++)
		b[i] = alaw_encode(s[i]);
	(*env)->ReleasePrimitiveArrayCritical(env, out, b, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, s, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaDecode(JNIEnv *env, jobject obj, jbyteArray in, jint n, jshortArray pcm)
{
	jbyte *b = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
	jshort *s = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);

	for (int i = 0; i < n; i++)
		s[i] = alaw_decode(b[i] & 0xFF);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, s, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, in, b, JNI_ABORT);
	return n;
}

/*
 * ETD: each captured buffer is placed on a grid of etd_frame ms, anchored at the
 * first capture or a reset; the grid follows the capture clock by at most
 * etd_clock ms per buffer, and the buffer is sent one frame after its grid time.
 */
static int etd_frame, etd_clock, etd_anchored;	/* etd_frame 0: not initialised */
static jlong etd_grid;

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaInitEtd(JNIEnv *env, jobject obj, jint frame_ms, jint clock_ms)
{
	etd_frame = frame_ms;
	etd_clock = clock_ms;
	etd_anchored = 0;
	return 0;
}

JNIEXPORT jlong JNICALL Java_dialog_SoftphoneDialog_pjmediaGetEtd(JNIEnv *env, jobject obj, jlong clock, jint reset)
{
	jlong d;

	if (!etd_frame)
		return -1;
	if (!etd_anchored || reset) {
		etd_grid = clock;
		etd_anchored = 1;
	} else {
		etd_grid += etd_frame;
		d = clock - etd_grid;
		etd_grid += d > etd_clock ? etd_clock : d < -etd_clock ? -etd_clock : d;
	}
	return etd_grid + etd_frame;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaFreeEtd(JNIEnv *env, jobject obj)
{
	etd_frame = 0;
	return 0;
}

/*
 * Echo canceller: played frames reach speexdsp through a delay line of
 * latency_ms, so echoes arriving from latency_ms (plus the one or two frames
 * speexdsp buffers itself) to tail_ms later are cancelled.
 */
static SpeexEchoState *echo;
static jshort *delay;
static int delay_len, delay_pos, latency;

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaEchoCreate(JNIEnv *env, jobject obj, jint tail_ms, jint latency_ms)
{
	echo = speex_echo_state_init(FRAME, tail_ms * 8);
	latency = latency_ms;
	delay_len = latency_ms * 8;
	delay_pos = 0;
	delay = calloc(delay_len, sizeof *delay);
	return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaEchoPlayback(JNIEnv *env, jobject obj, jshortArray frame)
{
	jshort f[FRAME], t;

	if (!echo)
		return 0;
	(*env)->GetShortArrayRegion(env, frame, 0, FRAME, f);
	for (int i = 0; i < FRAME && delay_len; i++) {
		t = delay[delay_pos];
		delay[delay_pos] = f[i];
		f[i] = t;
		if (++delay_pos == delay_len)
			delay_pos = 0;
	}
	speex_echo_playback(echo, f);
	return latency;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaEchoCapture(JNIEnv *env, jobject obj, jshortArray frame)
{
	jshort in[FRAME], out[FRAME];

	if (!echo)
		return 0;
	(*env)->GetShortArrayRegion(env, frame, 0, FRAME, in);
	speex_echo_capture(echo, in, out);
	(*env)->SetShortArrayRegion(env, frame, 0, FRAME, out);
	return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pjmediaEchoDestroy(JNIEnv *env, jobject obj)
{
	if (echo) {
		speex_echo_state_destroy(echo);
		free(delay);
		echo = NULL;
	}
	return 0;
}
