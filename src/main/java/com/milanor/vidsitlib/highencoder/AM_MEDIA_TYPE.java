/*
 * Plain data holder for a media type: type identifiers, sample-size flags and raw format bytes.
 */
package com.milanor.vidsitlib.highencoder;

public class AM_MEDIA_TYPE {

	public GUID majortype;
	public GUID subtype;
	public boolean bFixedSizeSamples;
	public boolean bTemporalCompression;
	public long lSampleSize;
	public GUID formattype;
	public byte[] pUnk;
	public byte[] pbFormat;
	public long cbFormat;
}
