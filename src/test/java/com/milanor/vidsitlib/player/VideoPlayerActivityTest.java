/*
 * Tests VideoPlayerActivity and its CameraVideoPreview under Robolectric: the view layout, camera
 * preview and MediaRecorder setup once the record surface's callbacks fire, pausing and resuming
 * into new segments, saving to MediaStore, recorder events and the case with no camcorder profile.
 * Recorder state is read through Robolectric shadows and the preview's private mediaRecorder
 * field, fetched by reflection after each step that may replace it. The renderer check reads the
 * screen buffer through EncodeThread.getScreenBuff.
 */
package com.milanor.vidsitlib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.milanor.vidsitlib.highencoder.EncodeThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	private ActivityController<VideoPlayerActivity> launch;
	private VideoPlayerActivity activity;
	private CameraVideoPreview recordSurface;

	@Before
	public void launch() {
		// Registers a high-quality profile for camera 1; without it no recording starts, as the
		// last test shows.
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				30, 2, 2, 1280, 720, 8000000, 30, 3, 96000, 44100, 2, 1));
		launch = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
		activity = launch.get();
		// The activity's single FrameLayout sits under android.R.id.content; its children are the
		// player surface then the record surface, in onCreate's add order.
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
		recordSurface = (CameraVideoPreview) content.getChildAt(1);
	}

	/** Fires the record surface's callbacks as the system does when it is ready. */
	private MediaRecorder surfaceReady() {
		SurfaceHolder holder = recordSurface.getHolder();
		// Created before changed, as the system calls them, with a 640x480 size.
		recordSurface.surfaceCreated(holder);
		recordSurface.surfaceChanged(holder, 0, 640, 480);
		return ReflectionHelpers.getField(recordSurface, "mediaRecorder");
	}

	private List<ShadowContentResolver.InsertStatement> mediaStoreInserts() {
		return shadowOf(activity.getContentResolver()).getInsertStatements();
	}

	@Test
	public void startsPreviewsRecordsAndDestroys() {
		MediaRecorder recorder = surfaceReady();
		Camera camera = recordSurface.camera;
		// Camera id 1 is the one the profile above was registered for.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(camera.getParameters().getSupportedPreviewSizes().get(0), recordSurface.size);

		ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
		File folder = new File(Environment.getExternalStorageDirectory(), "MyRecordings");
		String path = shadowRecorder.getOutputPath();
		assertEquals(folder, new File(path).getParentFile());
		// Output goes to MyRecordings on external storage as VID_ plus 14 digits plus .mp4, and
		// the preview reports that same path.
		assertTrue(path, new File(path).getName().matches("VID_\\d{14}\\.mp4"));
		assertEquals(path, recordSurface.getRecordedFilePath());

		// stopRecording releases both recorder and camera; destroy then hides the surface.
		recordSurface.stopRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
		assertTrue(shadowOf(camera).isReleased());
		recordSurface.destroy();
		assertEquals(View.GONE, recordSurface.getVisibility());

		// Destroying the activity ends the renderer: the frames it drew are gone from the screen.
		activity.renderer.onSurfaceCreated(null, null);
		activity.renderer.onSurfaceChanged(null, 640, 480);
		activity.renderer.onDrawFrame(null);
		byte[] screen = new byte[6];
		EncodeThread.getScreenBuff(screen, screen.length);
		// One draw since onSurfaceCreated leaves 1 in the first luma byte; only 6 bytes are read.
		assertEquals(1, screen[0]);
		// Pausing, stopping and destroying reaches onDestroy, which calls renderer.OnDestroy, so
		// the buffer reads 0 afterwards.
		launch.pause().stop().destroy();
		EncodeThread.getScreenBuff(screen, screen.length);
		assertEquals(0, screen[0]);
	}

	@Test
	public void pauseAddsTheSegmentAndResumeRecordsANewOne() {
		MediaRecorder first = surfaceReady();
		String firstPath = recordSurface.getRecordedFilePath();
		// Pausing stores the segment in MediaStore's external video table with its path, a
		// duration and an added time, and releases the recorder while the camera stays open for
		// the next segment.
		recordSurface.pauseRecording();

		ContentValues values = mediaStoreInserts().get(0).getContentValues();
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaStoreInserts().get(0).getUri());
		assertEquals(firstPath, values.getAsString(MediaStore.Video.Media.DATA));
		assertNotNull(values.getAsLong(MediaStore.Video.Media.DURATION));
		assertNotNull(values.getAsLong(MediaStore.Video.Media.DATE_ADDED));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
		assertFalse(shadowOf(recordSurface.camera).isReleased());

		// Resuming builds a new MediaRecorder, read again through reflection, recording to the
		// path the preview now reports.
		recordSurface.startPausedRecording();
		MediaRecorder second = ReflectionHelpers.getField(recordSurface, "mediaRecorder");
		assertNotEquals(first, second);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(second).getState());
		assertEquals(recordSurface.getRecordedFilePath(), shadowOf(second).getOutputPath());
	}

	@Test
	public void saveAddsTheClipAndReleasesTheCamera() {
		surfaceReady();
		Camera camera = recordSurface.camera;
		// stopRecording2 adds the clip to MediaStore as a pause does, but also releases the
		// camera.
		recordSurface.stopRecording2();

		assertEquals(recordSurface.getRecordedFilePath(),
				mediaStoreInserts().get(0).getContentValues().getAsString(MediaStore.Video.Media.DATA));
		assertTrue(shadowOf(camera).isReleased());
		recordSurface.destroyWhenSaveClicked();
		assertEquals(View.GONE, recordSurface.getVisibility());
	}

	@Test
	public void recorderEventsReachTheRecordSurface() {
		MediaRecorder recorder = surfaceReady();
		Camera camera = recordSurface.camera;

		// The shadow exposes the listeners the preview registered, so the test fires them
		// directly.
		shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertEquals("Recorder Error", ShadowToast.getTextOfLatestToast());

		// Reaching the maximum duration shows a toast and releases both recorder and camera.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals("MEDIA RECORDER MAX DURATION REACHED", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void withoutACamcorderProfileNothingRecords() {
		ShadowCamcorderProfile.reset();
		// A recorder that fails to start, first or after a pause, is released and not kept.
		assertNull(surfaceReady());
		// The failure sets camera_unlock_problem and leaves recorderon false; resuming after a
		// pause fails the same way and keeps no recorder.
		assertTrue(recordSurface.camera_unlock_problem);
		assertFalse(recordSurface.recorderon);
		recordSurface.startPausedRecording();
		assertNull(ReflectionHelpers.getField(recordSurface, "mediaRecorder"));
		assertFalse(recordSurface.recorderon);
	}
}
