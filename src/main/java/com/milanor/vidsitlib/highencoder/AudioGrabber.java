/*
 * Audio source that adds MediaGrabber's load, seek and end-of-stream state to a native decoder.
 * The decoder is reached through VideoPlayerActivity's static native methods and keyed by
 * m_nMediaIndex. LoadMedia opens the file natively, reads its duration, starts the native thread
 * and then marks the source loaded. GetFrame pulls decoded audio into a MediaFrame at a
 * millisecond time and passes it through mmaudio.ProcessVolume using the fixed output format
 * m_wfxDest.
 */
package com.milanor.vidsitlib.highencoder;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.milanor.vidsitlib.player.VideoPlayerActivity;

public class AudioGrabber extends MediaGrabber {

	public static final String[] AUDIO_EXTENTION = { "mp3", "wma", "wav", "aac" };
	public static final byte ATYPE_UNKNOWN = -1;
	public static final byte ATYPE_PCM = 0;
	public static final byte ATYPE_VIDEO = 1;

	public static final int EXPORTED_AUDIO_RATE = 44100;
	public static final int EXPORTED_AUDIO_BITS = 16;
	public static final int EXPORTED_AUDIO_CHANNELS = 2;

	public WAVEFORMATEX m_audioInfo = new WAVEFORMATEX();
	public WAVEFORMATEX m_wfxDest = new WAVEFORMATEX();
	public long m_nAudioType = ATYPE_UNKNOWN;

	/**
	 * Output is 44100 Hz, 16-bit stereo: block align is 16 * 2 / 8 = 4 bytes, and average bytes
	 * per second is 4 * 44100 = 176400.
	 */
	public AudioGrabber() {
		m_wfxDest.nSamplesPerSec = EXPORTED_AUDIO_RATE;
		m_wfxDest.wBitsPerSample = EXPORTED_AUDIO_BITS;
		m_wfxDest.nChannels = EXPORTED_AUDIO_CHANNELS;
		m_wfxDest.nBlockAlign = (short) (m_wfxDest.wBitsPerSample
				* m_wfxDest.nChannels / 8);
		m_wfxDest.nAvgBytesPerSec = m_wfxDest.nBlockAlign
				* m_wfxDest.nSamplesPerSec;
	}

	@Override
	public int Unload() {
		int nRet = 0;
		// A source never loaded, or loaded with zero duration, is not closed natively.
		if (m_nDuration == 0 || !m_bLoaded)
			return nRet;
		Log.e("AudioGrabber", "AudioGrabber::nativeClose");

		nRet = super.Unload();

		VideoPlayerActivity.nativeClose(m_nMediaIndex);
		return nRet;
	}

	public int LoadMedia(String szFileName, long nStartTime) {
		return LoadMedia(szFileName, nStartTime, false);
	}

	public int LoadMedia(String szFileName, long nStartTime, boolean bVideoFile) {
		int nRet = -1;

		// An already loaded source is not reopened; base Load only refreshes the start time and
		// clears end of stream.
		if (m_bLoaded) {
			nRet = super.Load(szFileName, nStartTime);
			return nRet;
		}
		// m_bCanLoad stays false after an unrecognized extension, so every later load returns -1
		// at once.
		if (!m_bCanLoad)
			return nRet;

		if(bVideoFile) {
			m_nAudioType = ATYPE_VIDEO;
		} else {
			m_nAudioType = GetAudioType(szFileName);
			if (m_nAudioType == ATYPE_UNKNOWN) {
				m_bCanLoad = false;
				return nRet;
			}
		}

		try {
			m_nMediaIndex = VideoPlayerActivity.nativeOpenAudio(szFileName);
		} catch (Exception e) {
			return nRet;
		}

		if (m_nMediaIndex >= 0) {
			// The native total time is scaled by 1000, the inverse of the division by 1000 applied
			// to every time passed to native calls here.
			m_nDuration = (long) (VideoPlayerActivity
					.nativeGetTotalTime(m_nMediaIndex) * 1000);
			VideoPlayerActivity.nativeThreadStart(m_nMediaIndex);

			nRet = super.Load(szFileName, nStartTime);
		}

		return nRet;
	}

	/**
	 * Reads the duration from file metadata without opening the native decoder. It returns -1 for
	 * an unrecognized extension, a missing duration or any retriever failure, and stores
	 * m_nDuration only on success.
	 */
	public int GetPromptDuration(String szFileName, boolean bVideoFile) {
		int nRet = -1;
		if (bVideoFile) {
			m_nAudioType = AudioGrabber.ATYPE_VIDEO;
		} else {
			m_nAudioType = GetAudioType(szFileName);
			if (m_nAudioType == ATYPE_UNKNOWN) {
				m_bCanLoad = false;
				return nRet;
			}
		}
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(szFileName);
			String durationStr = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			nRet = Integer.parseInt(durationStr);
			retriever.release();
		} catch (Exception e) {
			try {
				// If the constructor threw, retriever is null and the inner catch absorbs the
				// resulting exception.
				retriever.release();
			} catch (Exception ex) {
			}
			return nRet;
		}
		m_nDuration = nRet;
		return nRet;
	}

	/**
	 * Returns -1 when not loaded. A null frame returns 0. A native result of -2 triggers a seek to
	 * the requested time, sets the frame to zero bytes and returns -2. A non-negative result
	 * becomes the frame's byte count and the method returns 0. Time is converted from
	 * milliseconds, e.g. 1500 becomes 1.5.
	 */
	public long GetMediaFrame(long nFrameTime, MediaFrame pMediaFrame,
			Object hAbortEvent, boolean bWaitLong) {
		long nResult = 0;
		if (!m_bCanLoad || !m_bLoaded)
			return -1;

		if (nFrameTime < 0)
			nFrameTime = 0;

		if (pMediaFrame != null) {
			Log.d("AudioGrabber", "GetMediaFrame 1");
			nResult = VideoPlayerActivity.nativeUpdateAudio(m_nMediaIndex,
					(double) nFrameTime / 1000, (int) pMediaFrame.cbData,
					pMediaFrame.pbData);
			Log.d("AudioGrabber", "GetMediaFrame 2");

			if (nResult == -2) {

				VideoPlayerActivity.nativeSeek(m_nMediaIndex,
						(double) nFrameTime / 1000);
				pMediaFrame.cbData = 0;
				Log.d("AudioGrabber", "GetMediaFrame 3");
			} else if (nResult >= 0) {

				pMediaFrame.cbData = nResult;
				nResult = 0;
			}
		} else {
			Log.d("AudioGrabber", "GetMediaFrame End");
			nResult = 0;
		}

		return nResult;
	}

	public long GetFrame(MediaFrame pFrame, long nTime, int hAbortEvent,
			boolean bWaitLong) {
		long nResult = 0;
		if (!m_bLoaded || !GetCanLoad())
			return nResult;

		Log.d("AudioGrabber", "Get Frame Step 1");

		nResult = GetMediaFrame(nTime, pFrame, hAbortEvent, bWaitLong);

		Log.d("AudioGrabber", "Get Frame Step 2");

		// Volume processing runs only on a successful read; any failure is reported to the caller
		// as 0.
		if (nResult == 0) {
			mmaudio.ProcessVolume(m_wfxDest, pFrame.pbData, pFrame.pbData,
					(int) pFrame.cbData, 100);
		} else {
			nResult = 0;
		}

		Log.d("AudioGrabber", "Get Frame Step End");

		return nResult;
	}

	@Override
	public int MediaSeek(long nSeekTime) {
		int nResult = -1;
		if (m_bCanLoad && m_bLoaded) {
			double nStartTime = nSeekTime < 0 ? 0 : nSeekTime;
			nStartTime /= 1000;

			nResult = VideoPlayerActivity.nativeSeek(m_nMediaIndex, nStartTime);
		}

		return nResult;

	}

	/**
	 * A type already set, including ATYPE_VIDEO, is returned unchanged. Otherwise the last three
	 * characters, lowercased and with no dot check, are matched against AUDIO_EXTENTION, and the
	 * type is the match's index: "a.MP3" gives 0 and "a.aac" gives 3.
	 */
	long GetAudioType(String szFileName) {
		if (m_nAudioType != ATYPE_UNKNOWN) {
			return m_nAudioType;
		}
		long nType = ATYPE_UNKNOWN;
		if (szFileName.length() < 4)
			return nType;

		szFileName = szFileName.toLowerCase();

		boolean bFound = false;
		for (int ni = 0; ni < AUDIO_EXTENTION.length && !bFound; ni++) {
			bFound = szFileName
					.substring(szFileName.length() - 3, szFileName.length())
					.contentEquals(AUDIO_EXTENTION[ni]);
			if (bFound) {
				nType = ni;
				break;
			}
		}
		return nType;
	}

}
