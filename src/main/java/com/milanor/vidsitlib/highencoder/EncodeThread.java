/*
 * Feeds raw frames from native code into a MediaCodec H.264 encoder on one side and drains encoded
 * output to native code on its own thread. createEncoder must run before start(), because run()
 * uses the codec it creates. pushBuffer does nothing until run() sets mRunning. run() sends the
 * first encoded buffer to writeEncodedVideoHeader and each later one to writeEncodedVideoBuff.
 * closeEncoder queues end of stream, waits for run() to exit and then releases the codec.
 */
package com.milanor.vidsitlib.highencoder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class EncodeThread extends Thread {

	private final String TAG = "EncodeThread";

	/**
	 * Written by AbortThread and read by the run() loop, so it is volatile.
	 */
	private volatile boolean mAbort = false;

	private boolean mCreated = false;

	/**
	 * True only while run() is inside its loop; pushBuffer and AbortThread both depend on it.
	 */
	private volatile boolean mRunning = false;

	private MediaCodec mEncoder;

	private int m_nExportWidth = 0;

	private int m_nExportHeight = 0;

	public static class EncodeException extends Exception {

	}

	public EncodeThread() {
		mCreated = false;
		mRunning = false;
	}

	/**
	 * Blocks, polling every 10 ms, until run() exits; it returns immediately if the thread never
	 * started.
	 */
	public void AbortThread() {
		mAbort = true;
		while (mRunning) {
			try {
				sleep(10);
			} catch (Exception ex) {
			}

		}
	}
	
	@SuppressLint("NewApi")
	public boolean createEncoder(int nWidth, int nHeight, int bitrate,
			int framerate, int nColorFormat, String encodeCodecName) {
		Log.d(TAG,"createEncoder s");
		// -1 is what AppUtil.getDeviceColorFormat reports when no encoder could be configured.
		if(nColorFormat<0)
		{
			Log.e(TAG,"No color format for encode");
			return false;
		}
		m_nExportWidth = nWidth;
		m_nExportHeight = nHeight;

		Log.d(TAG, "width=" + nWidth + ",height=" + nHeight + ",bitrate="
				+ bitrate + ",framerate=" + framerate);
		try {
			mEncoder = MediaCodec.createByCodecName(encodeCodecName);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		MediaFormat mediaFormat = MediaFormat.createVideoFormat(
				"video/avc", nWidth, nHeight);
		mediaFormat.setInteger(MediaFormat.KEY_WIDTH, nWidth);
		mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, nHeight);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, nColorFormat);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		mEncoder.configure(mediaFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		mEncoder.start();

		// Fetched once here; run() refreshes the output array when the codec signals a buffer
		// change.
		encoderInputBuffers = mEncoder.getInputBuffers();
		encoderOutputBuffers = mEncoder.getOutputBuffers();

		// YUV 4:2:0 uses 1.5 bytes per pixel, e.g. 640x480 gives 460800 bytes.
		int dataLength = (int) (nWidth * nHeight * 1.5);
		try {
			m_buffExport = new byte[dataLength];
		} catch (OutOfMemoryError ex) {
			return false;
		}
		// mCreated lets closeEncoder stop and release the codec only once.
		mCreated = true;
		mRunning = false;
		m_lastTime = 0;

		Log.d(TAG, "createEncoder e");

		return true;
	}

	@SuppressLint("NewApi")
	public void closeEncoder() {

		Log.d(TAG, "closeEncoder s");
		try {
			// End of stream is stamped 30 ms after the last frame. Because isLast skips
			// getScreenBuff, the previous frame's bytes are resent.
			pushBuffer(m_lastTime + 30, true);
		} catch (EncodeException e) {
			Log.e(TAG, "pushBuffer EncodeException e=" + e.toString());
		}

		try {
			// This pause lets run() drain the end-of-stream buffer before AbortThread starts
			// limiting its remaining passes.
			Thread.sleep(100);
		} catch (Exception ex) {
		}
		AbortThread();

		if (mCreated) {
			try {
				mEncoder.stop();
				mEncoder.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			mEncoder = null;
			m_buffExport = null;

			mCreated = false;

			try {
				Thread.sleep(200);
			} catch (Exception ex) {
			}

			Log.d(TAG, "closeEncoder e");
		}
	}
	
	/**
	 * Returns false before run() starts or after it ends. It waits without limit for an input
	 * buffer, and any codec exception becomes EncodeException. A time of 40 ms becomes 40000 µs.
	 */
	public boolean pushBuffer(long nowTime, boolean isLast)
			throws EncodeException {

		if (!mRunning) {
			return false;
		}

		m_lastTime = nowTime;
		if (!isLast)
			getScreenBuff(m_buffExport, m_buffExport.length);
		long presentationTimeUs = nowTime * 1000;
		try {
			if (m_buffExport.length > 0) {
				int inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
					inputBuffer.clear();
					inputBuffer.put(m_buffExport, 0, m_buffExport.length);
					mEncoder.queueInputBuffer(inputBufferIndex, 0,
							m_buffExport.length, presentationTimeUs,
							isLast ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				}
			}
		} catch (Exception e) {
			throw new EncodeException();
		}

		return true;
	}
	
	public static native void getScreenBuff(byte[] buf, int bufleng);

	byte[] m_buffExport;

	private ByteBuffer[] encoderInputBuffers;
	private ByteBuffer[] encoderOutputBuffers;

	private long m_lastTime = 0;
	
	@Override
	public void run() {

		MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex = -1;

		mAbort = false;
		mRunning = true;
		// Output scratch space of 2 bytes per pixel, e.g. 614400 bytes at 640x480.
		int capacity = m_nExportWidth * m_nExportHeight * 2;
		byte[] encodeOutBuff = null;
		try {
			encodeOutBuff = new byte[capacity];
		} catch (OutOfMemoryError ex) {
			mRunning = false;
			return;
		}

		byte[] spsBuff = new byte[300];
		boolean bGetSPS = false;
		Log.d(TAG, "EncodeThread begin.");
		int ncnt = 0;
		while (true) {


			outputBufferIndex = -1;
			try {
				// A -1 timeout blocks until output arrives. On an exception the index stays -1 and
				// the pass writes nothing.
				outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo,
						-1);
			} catch (Exception ex) {
				Log.e(TAG, "EncodeThread error " + ex.toString());
			}

			// After an abort the loop makes eleven more passes and breaks on the twelfth, unless
			// end of stream ends it sooner.
			if (mAbort) {
				if (ncnt > 10) {
					Log.e(TAG, "encoder ncnt over 10");
					break;
				}
				ncnt++;
			}

			// The end-of-stream buffer is released without being written.
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.e(TAG,
						"encoder info.flags = BUFFER_FLAG_END_OF_STREAM");
				if (outputBufferIndex >= 0) {
					mEncoder.releaseOutputBuffer(outputBufferIndex, false);
				}
				break;
			}

			if (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = encoderOutputBuffers[outputBufferIndex];

				outputBuffer.get(encodeOutBuff, 0, mBufferInfo.size);
				outputBuffer.clear();

				int flags = 0;
				// The first output buffer, whatever it holds, goes to the header writer.
				if (!bGetSPS) {
					bGetSPS = true;
					writeEncodedVideoHeader(encodeOutBuff, mBufferInfo.size);
					System.arraycopy(encodeOutBuff, 0, spsBuff, 0,
							mBufferInfo.size);
				} else {
					long ntm = mBufferInfo.presentationTimeUs;

					// Microseconds to seconds, e.g. 40000 becomes 0.04.
					double tm = ntm / (1000.0 * 1000);
					// An exact comparison, so a frame counts as a key frame only when sync is the
					// sole flag set.
					flags = (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) ? 1
							: 0;

					writeEncodedVideoBuff(encodeOutBuff, mBufferInfo.size, tm,
							flags);
				}

				Log.d(TAG, "EncodeThread while 4, info.size="
						+ mBufferInfo.size + ",tm="
						+ mBufferInfo.presentationTimeUs + ", flag=" + flags);
				mEncoder.releaseOutputBuffer(outputBufferIndex, false);
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = mEncoder.getOutputBuffers();
				Log.d(TAG, "encoder output buffers have changed.");
			}

			try {
				sleep(2);
			} catch (Exception ex) {
			}
		}
		mRunning = false;

		Log.d(TAG, "EncodeThread end.");
	}

	private static native int writeEncodedVideoBuff(byte[] dataPtr,
			int nByteCount, double presentationTime, int flags);
	private static native int writeEncodedVideoHeader(byte[] dataPtr,
			int nByteCount);
}
