package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

/**
 * Voice of one client. An audio packet (tag TAGID_DATA_AUDIO to the device, channel
 * UDP_CHANNEL_AUDIO from it) is: codec (VOIP_CODEC_TYPE_*), the voip token id (4 bytes), then
 * for PCM the 16-bit little-endian samples, for ADPCM4 the IMA ADPCM block: predictor (2 bytes),
 * step index (1 byte), two 4-bit codes a byte, low nibble first.
 * The device takes the app's packets only under the token id last sent by syncVoipTokenid.
 */
public class SSUDPVoip {
	private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
			34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209,
			230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060,
			1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026,
			4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
			16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
	private static final int[] INDEX_STEP = {-1, -1, -1, -1, 2, 4, 6, 8};
	private static int lastTokenid = 0;

	private SSUDPClient client;
	private final int tokenid;
	//编码器状态: 预测值, 步长索引
	private final int[] adpcm = new int[2];

	public SSUDPVoip(SSUDPClient client) {
		this.client = client;
		synchronized (SSUDPVoip.class) {
			tokenid = ++lastTokenid;
		}
	}

	/**
	 * A frame is voice when its mean square passes |echoGrade| (80000 plus AudioPlay's volume).
	 * Voice is sent, and while echoGrade is negative (the recorder's countdown after voice) any
	 * frame is. Returns 1 for voice, 0 otherwise, -1 when the link can't send.
	 */
	public int AecEncoder(short[] pcm, int samples, int echoGrade) {
		long energy = 0;
		for (int i = 0; i < samples; i++) {
			energy += pcm[i] * pcm[i];
		}
		boolean voice = energy / samples > Math.abs((long) echoGrade);
		if (!voice && echoGrade > 0) {
			return 0;
		}
		byte[] out = new byte[8 + (samples + 1) / 2];
		out[0] = SSUDPConst.VOIP_CODEC_TYPE_ADPCM4;
		JCType.int2byte(tokenid, out, 1);
		JCType.short2byte((short) adpcm[0], out, 5);
		out[7] = (byte) adpcm[1];
		for (int i = 0; i < samples; i++) {
			int diff = pcm[i] - adpcm[0];
			int code = 0;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			int step = STEPS[adpcm[1]];
			if (diff >= step) {
				code |= 4;
				diff -= step;
			}
			if (diff >= step >> 1) {
				code |= 2;
				diff -= step >> 1;
			}
			if (diff >= step >> 2) {
				code |= 1;
			}
			adpcmDecode(code, adpcm);
			out[8 + i / 2] |= (i & 1) == 0 ? code : code << 4;
		}
		if (client.sendPacket(SSUDPConst.TAGID_DATA_AUDIO, out, out.length) < 0) {
			return -1;
		}
		return voice ? 1 : 0;
	}

	/** Decodes an audio packet into 16-bit little-endian PCM: its length in bytes, 0 if none. */
	public int Decoder(byte[] in, int len, byte[] pcmOut) {
		if (len < 5) {
			return 0;
		}
		int samples;
		if (in[0] == SSUDPConst.VOIP_CODEC_TYPE_PCM) {
			samples = Math.min((len - 5) / 2, pcmOut.length / 2);
			System.arraycopy(in, 5, pcmOut, 0, samples * 2);
		} else if (in[0] == SSUDPConst.VOIP_CODEC_TYPE_ADPCM4 && len >= 8) {
			samples = Math.min((len - 8) * 2, pcmOut.length / 2);
			int[] state = {JCType.byte2short(in, 5), in[7]};
			for (int i = 0; i < samples; i++) {
				int code = (in[8 + i / 2] >> ((i & 1) * 4)) & 0x0F;
				JCType.short2byte((short) adpcmDecode(code, state), pcmOut, i * 2);
			}
		} else {
			return 0;
		}
		return samples * 2;
	}

	/** One IMA ADPCM code applied to {predictor, step index}; returns the new predictor. */
	private static int adpcmDecode(int code, int[] state) {
		int step = STEPS[state[1]];
		int diff = step >> 3;
		if ((code & 4) != 0) diff += step;
		if ((code & 2) != 0) diff += step >> 1;
		if ((code & 1) != 0) diff += step >> 2;
		state[0] = Math.max(-32768, Math.min(32767, state[0] + ((code & 8) != 0 ? -diff : diff)));
		state[1] = Math.max(0, Math.min(88, state[1] + INDEX_STEP[code & 7]));
		return state[0];
	}

	/** Sends the token id that the device takes audio packets under. */
	public void syncVoipTokenid() {
		byte[] token = new byte[4];
		JCType.int2byte(tokenid, token, 0);
		client.sendPacket(SSUDPConst.TAGID_TOKEN_SYNC, token, token.length);
	}

	/** Starts or stops the device's audio to the app. */
	public void setRemoteAudioEnable(boolean enable) {
		client.sendPacket(enable ? SSUDPConst.TAGID_CMD_START_VOICE : SSUDPConst.TAGID_CMD_STOP_VOICE, new byte[0], 0);
	}
}
