package com.milanor.vidsitlib.highencoder;

/**
 * Audio sample processing.
 */
public class mmaudio {

	/**
	 * Writes the first len bytes of src to dst with each 16-bit little-endian signed sample
	 * scaled by volume percent and clipped to the sample's range; src and dst may be the same.
	 */
	public static void ProcessVolume(WAVEFORMATEX wfx, byte[] src, byte[] dst, int len, int volume) {
		for (int i = 0; i + 1 < len; i += 2) {
			int sample = (short) ((src[i] & 0xFF) | (src[i + 1] << 8)) * volume / 100;
			sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
			dst[i] = (byte) sample;
			dst[i + 1] = (byte) (sample >> 8);
		}
	}
}
