package com.milanor.vidsitlib.player;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.milanor.vidsitlib.highencoder.GLPlayerRenderer;

/**
 * Shows the player surface and the record surface, and holds the native engine's player calls.
 */
public class VideoPlayerActivity extends Activity {

	static {
		System.loadLibrary("vidsitengine");
	}

	public RecordController controller;

	GLPlayerRenderer renderer;
	private GLSurfaceView playerSurface;
	private CameraVideoPreview recordSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		renderer = new GLPlayerRenderer();
		playerSurface = new GLSurfaceView(this);
		playerSurface.setRenderer(renderer);
		recordSurface = new CameraVideoPreview(this, 90, 90);
		controller = new RecordController(recordSurface);

		FrameLayout layout = new FrameLayout(this);
		layout.addView(playerSurface);
		layout.addView(recordSurface);
		setContentView(layout);
		// Recording starts once the camera surface is ready.
		recordSurface.SignalToRecord();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playerSurface.onResume();
	}

	@Override
	protected void onPause() {
		playerSurface.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		renderer.OnDestroy();
		super.onDestroy();
	}

	public void hideRecordSurface() {
		recordSurface.setVisibility(View.GONE);
	}

	/** Opens an audio file in the native player; returns its index, or -1. */
	public static native int nativeOpenAudio(String path);

	/** The length of the opened audio in seconds. */
	public static native double nativeGetTotalTime(int index);

	public static native void nativeThreadStart(int index);

	/** Reads up to size bytes of PCM at the given time into buf; returns the count, or -2 to ask for a reseek. */
	public static native int nativeUpdateAudio(int index, double seconds, int size, byte[] buf);

	public static native int nativeSeek(int index, double seconds);

	public static native void nativeClose(int index);
}
