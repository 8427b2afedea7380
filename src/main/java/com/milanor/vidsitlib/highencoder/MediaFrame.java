package com.milanor.vidsitlib.highencoder;

/**
 * One frame of media data: cbData is the byte count asked for, then the count held in pbData.
 */
public class MediaFrame {

	public long cbData;
	public byte[] pbData;
}
