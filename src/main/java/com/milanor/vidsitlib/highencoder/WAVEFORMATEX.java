package com.milanor.vidsitlib.highencoder;

/**
 * Audio format: 16-bit words are shorts, 32-bit words are longs, as in GUID and RECT.
 */
public class WAVEFORMATEX {

	public short nChannels;
	public long nSamplesPerSec;
	public long nAvgBytesPerSec;
	public short nBlockAlign;
	public short wBitsPerSample;
}
