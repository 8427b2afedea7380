/*
 * Probes the device's MediaCodec encoders for one that accepts H.264 ("video/avc") input and picks
 * the raw color format to feed it. It also holds shared constants for SDK checks and video status
 * codes. getDeviceColorFormat walks MediaCodecList in order and test-configures each matching
 * encoder. It stops at the first encoder that starts. The color results go back through the
 * caller's array and the codec name through the return value, which EncodeThread.createEncoder
 * takes as its color format and codec name.
 */
package com.milanor.vidsitlib.highencoder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.ArrayList;

public class AppUtil {

	/**
	 * Raw capability values that getDeviceColorFormat looks for in an encoder's colorFormats list.
	 */
	public final static int HTC_DECODE_CODEC = 0x7FA30C01;

	public final static int HTC_DECODE_CODEC2 = 0x7FA30C00;

	/**
	 * Private values that getDeviceColorFormat may write to colorInfo[1].
	 */
	private static final int YUV420SemiPlanar_HTC = 0x10003;

	public final static int COLOR_TI_FormatYUV420PackedSemiPlanarInterlaced = 0x7F000001;

	public final static int SAMSUNG_GNOTE3_DECODE_CODEC = 0x7FA30C04;

	public final static int COLOR_SONYXPERIA_DECODE_FORMAT = 0x7FA30C03;

	private static final int YUV420SemiPlanar_RGB = 0x10002;

	private static final int YUV420SemiPlanar_BGR = 0x10001;

	public static final boolean isDisablePurchase = false;

	public static int getSystemVer() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * API level 16 is where MediaCodec and MediaCodecList first appear.
	 */
	public static boolean isSystemHighVersion() {
		return android.os.Build.VERSION.SDK_INT >= 16;
	}

    /**
     * Status codes: zero means success, and each negative value names one failure kind.
     */
    public static final int VIDEO_NO_ERRO      =   0;
    public static final int VIDEO_ERR_BIGSIZE   =   -1;
    public static final int VIDEO_ERR_SHORTTIME =   -2;
    public static final int VIDEO_ERR_BADCONTENT =   -3;
    public static final int VIDEO_ERR_BADVIDEOTYPE = -4;
    public static final int VIDEO_ERR_UNKNOWN = -99;
    
        
    public static final int g_nCodecColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;

	/**
	 * getDeviceColorFormat only reads index 0.
	 */
	public static String[] g_strVideoMIME = { "video/avc", "video/mp4v-es",
			"video/3gpp" };


	/**
	 * colorInfo must have at least two slots. On success, [0] holds the chosen YUV format and [1]
	 * holds one of the private values above. If no encoder starts, [0] is -1 and the returned name
	 * is the MIME string "video/avc" rather than a codec name.
	 */
	@SuppressLint("NewApi")
	public static String getDeviceColorFormat(Integer[] colorInfo) {
		String encodeCodecName = AppUtil.g_strVideoMIME[0];
		int nSupportYUVColorFormat = -1;
		int nSupportRGBColorFormat = YUV420SemiPlanar_RGB;
		// Fixed trial settings, used only to test whether configure and start succeed.
		int nWidth = 640, nHeight = 480, nBitRate = 700000;
		int nFrameRate = 30, nKeyFrameInterval = 1;

		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo mMediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
			if (mMediaCodecInfo.isEncoder()) {
				String[] mediaType = mMediaCodecInfo.getSupportedTypes();
				boolean isMediaTypeFind = false;
				// Stops at the first supported type equal to "video/avc".
				for (int j = 0; j < mediaType.length && !isMediaTypeFind; j++) {
					if (mediaType[j].equals(AppUtil.g_strVideoMIME[0])) {
						isMediaTypeFind = true;
					}
				}
				if (isMediaTypeFind) {
					ArrayList<Integer> lstFormat = new ArrayList<Integer>();
					MediaCodecInfo.CodecCapabilities mCodecCapabilities = mMediaCodecInfo
							.getCapabilitiesForType("video/avc");
					for (int n = 0; n < mCodecCapabilities.colorFormats.length; n++) {
						lstFormat.add(mCodecCapabilities.colorFormats[n]);
					}
					// Preference order is the TI packed semi-planar constant, then semi-planar, then planar. If
					// none of them is listed, the TI constant is tried anyway.
					if (lstFormat
							.contains(AppUtil.g_nCodecColorFormat)) {
						nSupportYUVColorFormat = AppUtil.g_nCodecColorFormat;
					} else if (lstFormat.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
						nSupportYUVColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
					} else if (lstFormat.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
						nSupportYUVColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
					} else {
						nSupportYUVColorFormat = AppUtil.g_nCodecColorFormat;
					}

					String codecType = mMediaCodecInfo.getName();
					// If creation throws, mEncoder stays null, configure below throws, and the
					// catch treats this encoder as failed.
					MediaCodec mEncoder = null;
					try {
						mEncoder = MediaCodec.createByCodecName(codecType);
					} catch (IOException e) {
						e.printStackTrace();
					}
					MediaFormat mFormat = MediaFormat
							.createVideoFormat("video/avc", nWidth, nHeight);
					mFormat.setInteger(MediaFormat.KEY_WIDTH, nWidth);
					mFormat.setInteger(MediaFormat.KEY_HEIGHT, nHeight);
					mFormat.setInteger(MediaFormat.KEY_BIT_RATE, nBitRate);
					mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, nFrameRate);
					mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
							nSupportYUVColorFormat);
					mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
									   nKeyFrameInterval);
					boolean isSucceedConfigure = true;
					try {
						mEncoder.configure(mFormat, null, null,
								MediaCodec.CONFIGURE_FLAG_ENCODE);
						mEncoder.start();
					} catch (Exception ex) {
						if (mEncoder != null) {
							mEncoder.release();
						}
						// Reset to -1, so a run where every encoder fails reports -1 even if an
						// earlier encoder picked a format.
						nSupportYUVColorFormat = -1;
						isSucceedConfigure = false;
					}

					// The trial encoder is stopped and released before returning, so the caller
					// can create a fresh instance by name.
					if (isSucceedConfigure) {
						if (mEncoder != null) {
							mEncoder.stop();
							mEncoder.release();
						}
						encodeCodecName = codecType;
						if (lstFormat.contains(HTC_DECODE_CODEC)) {
							nSupportRGBColorFormat = YUV420SemiPlanar_HTC;
						}

						// Checked after the HTC test, so when all four values are listed BGR
						// overrides the HTC choice.
						if (lstFormat
								.contains(AppUtil.COLOR_TI_FormatYUV420PackedSemiPlanarInterlaced)
								&& lstFormat
										.contains(0x7F000002)
								&& lstFormat
										.contains(0x7F000003)
								&& lstFormat
										.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
							nSupportRGBColorFormat = YUV420SemiPlanar_BGR;
						}
						// The first encoder that starts wins, in MediaCodecList order.
						break;
					}
				}
			}
		}
		colorInfo[0] = nSupportYUVColorFormat;
		colorInfo[1] = nSupportRGBColorFormat;
		return encodeCodecName;
	}

}
