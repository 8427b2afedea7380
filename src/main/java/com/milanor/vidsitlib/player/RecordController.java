package com.milanor.vidsitlib.player;

/**
 * Starts the record surface's recording for the activity.
 */
public class RecordController {

	private final CameraVideoPreview recordSurface;

	public RecordController(CameraVideoPreview recordSurface) {
		this.recordSurface = recordSurface;
	}

	public void startRecording() {
		recordSurface.setRecording();
	}
}
