/*
 * A SurfaceView that shows a hardware camera preview and records camera video with microphone
 * audio into timestamped MP4 files. surfaceCreated opens camera id cameraType, then surfaceChanged
 * sets the preview size and starts the preview. setRecording and startPausedRecording unlock that
 * camera and hand it to a new MediaRecorder. The stop methods stop and release the recorder, lock
 * the camera back and release it, while pauseRecording keeps the camera open. The camera,
 * recorder, recorderon flag, start and end times and output file are fields shared by all these
 * steps, so the surface callbacks must have run before any recording call.
 */
package com.milanor.vidsitlib.player;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.milanor.vidsitlib.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * This class provides a View for Camera Video Preview
 * 
 */
public class CameraVideoPreview extends SurfaceView implements SurfaceHolder.Callback, MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener {
	public final String TAG = "CustomVideo";
	private MediaRecorder mediaRecorder;
	Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean previewRunning;
	/**
	 * MediaRecorder treats a zero duration or size limit as no limit, so these values set no cap.
	 */
	private final int maxDurationInMs = 0;
	private final long maxFileSizeInBytes = 0;
	/**
	 * Camera id passed both to Camera.open and to CamcorderProfile.get, so the recording profile
	 * matches the opened camera.
	 */
	private int cameraType = 1;
	String filename;
	/**
	 * True only between a successful recorder start and a stop or pause, and chooses which branch
	 * the stop methods take.
	 */
	boolean recorderon = false;
	File file;
	/**
	 * Rotation in degrees written into the recorded file; camera_orientation below rotates only
	 * the on-screen preview.
	 */
	int media_recorder_orientation = 90;
	int camera_orientation = 90;
	/**
	 * Wall-clock milliseconds; their difference becomes the duration stored in the media store.
	 */
	long starttime = 0;
	long endtime = 0;
	final String TAG_NAME = "CameraVideoPreview";
	/**
	 * Set only when setRecording fails, and not cleared by any code here.
	 */
	boolean camera_unlock_problem;
	private Context mContext;
	public Camera.Size size;
	public int mWidth, mHeight;
	/**
	 * Set by SignalToRecord so that recording starts once the surface has a running preview.
	 */
	private boolean signaltorecord = false;

	public CameraVideoPreview(Context context, int camera, int recorder) {
		super(context);
		getHolder().addCallback(this);
		surfaceHolder = getHolder();
		mContext = context;
		// Push buffers let the camera feed this surface directly on older Android versions; newer
		// versions set the type themselves.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.camera_orientation = camera;
		media_recorder_orientation = recorder;
		Log.d(TAG_NAME, "constructor");
	}

	/**
	 * Used when inflated from a layout, so both orientations keep their default of 90 degrees.
	 */
	public CameraVideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		surfaceHolder = getHolder();
		mContext = context;
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("surface", "inside onDraw");
	}

	/**
	 * Runs after surfaceCreated and on every resize, so it can find a preview already running and
	 * must stop it before changing parameters.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.surfaceHolder = holder;
		if (previewRunning) {
			camera.stopPreview();
		}

		try {
			Camera.Parameters p = camera.getParameters();
			// calculateSizes stores the first supported preview size in the field size, which the
			// next line reads.
			calculateSizes(p);
			p.setPreviewSize(size.width, size.height);
			camera.setParameters(p);

			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				camera.autoFocus(null);
				previewRunning = true;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Recording is requested here, after the preview has started, because the recorder needs
		// the camera and the surface to be ready.
		if (signaltorecord) {
			try {
				((VideoPlayerActivity) mContext).controller.startRecording();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void SignalToRecord() {
		signaltorecord = true;
	}

	/**
	 * Opens the camera and sets its display orientation
	 * 
	 * @param holder
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// Each call opens the camera again, so the surface must have been destroyed and the
			// camera released first.
			camera = Camera.open(cameraType);
			camera.setDisplayOrientation(camera_orientation);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (camera != null) {
			// Parameters are read and written back unchanged, and the focus mode is only logged.
			Camera.Parameters p = camera.getParameters();
			camera.setParameters(p);

			Log.d(TAG, "Focus Mode: " + p.getFocusMode());
		} else {
			Log.d("CameraVideoPreview: ", "camera not available");
		}

	}

	/**
	 * If Preview Surface is destroyed then Preview Running is set to false
	 * 
	 * @param holder
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Only the flag is cleared; the camera stays open until a stop method or stopPreview
		// releases it.
		this.previewRunning = false;
		Log.d(TAG_NAME, "Surface Destroyed");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The parent's offered size is taken as-is whatever the spec mode, for example an AT_MOST
		// spec of 1080 gives 1080.
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mWidth, mHeight);
	}

	private File initFile() {

		File dir = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.filepath_myrecordings));
		if (dir.exists() || dir.mkdirs()) {
			// The name holds local time to the second, so two recordings started within the same
			// second get the same path.
			this.file = new File(dir.getAbsolutePath(), new SimpleDateFormat("'VID_'yyyyMMddHHmmss'.mp4'").format(new Date()));

		} else {
			// Returning null makes the caller's getAbsolutePath throw, and that caller's catch
			// block then releases the recorder.
			Log.wtf("initFile", "Failed to create storage directory: " + dir.getAbsolutePath());
			this.file = null;
		}
		return this.file;
	}

	/**
	 * To Stop Recording
	 */
	public void stopRecording() {

		Log.d("CustomVideo", "Stop record...");
		try {
			if (recorderon) {
				// The recorder must stop before the camera is locked back to this process, and the
				// camera must be locked before it is released.
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
				camera.lock();
				camera.stopPreview();
				camera.release();
				previewRunning = false;

				mediaRecorder = null;
				camera = null;
				endtime = System.currentTimeMillis();

				recorderon = false;

				Log.d(TAG_NAME, "Stop Recording");
			} else {
				// Without an active recording only the camera is given up; the recorder and camera
				// fields keep their values.
				camera.lock();
				camera.stopPreview();
				camera.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext.getApplicationContext(), "stopRecording Exception" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		Log.d("CustomVideo", "recorder Stoped.");
	}

	/**
	 * To Stop Recording
	 */
	public void stopRecordingWhenSaveClicked() {

		// Same teardown as stopRecording with a different error toast; onInfo calls it for every
		// recorder info event.
		try {
			if (recorderon) {
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
				camera.lock();
				camera.stopPreview();
				camera.release();
				previewRunning = false;

				mediaRecorder = null;
				camera = null;
				endtime = System.currentTimeMillis();

				recorderon = false;

				Log.d(TAG_NAME, "Stop Recording");
			} else {
				camera.lock();
				camera.stopPreview();
				camera.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext.getApplicationContext(), "stopRecordingWhenSaveClicked Exception" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		Log.d("CustomVideo", "recorder Stoped.");
		
		
	}

	/**
	 * Stops recording and adds the recorded video to the media store.
	 */
	public void stopRecording2() {
		Log.d("CustomVideo", "Stop record...");
		// Unlike the other stop methods this one has no try block, so any exception reaches the
		// caller.
		if (recorderon) {

			// The end time is taken before stop so the stored duration does not include the time
			// stop takes.
			endtime = System.currentTimeMillis();
			mediaRecorder.stop();
			mediaRecorder.reset(); // You can reuse the object by going back to
									// setAudioSource() step
			mediaRecorder.release(); // Now the object cannot be reused
			camera.lock();
			camera.stopPreview();
			camera.release();
			previewRunning = false;
			mediaRecorder = null;
			camera = null;

			String filePath = file.getAbsolutePath();
			// For example a start at 1,000,000 ms and an end at 1,012,500 ms store a duration of
			// 12500 ms and a DATE_ADDED of 1012.
			long duration = endtime - starttime;
			// The media store keeps DATE_ADDED in seconds.
			long date = endtime / 1000;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, filePath);
			values.put(MediaStore.Video.Media.DURATION, duration);
			values.put(MediaStore.Video.Media.DATE_ADDED, date);
			mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			recorderon = false;
			Log.d(TAG_NAME, "Stop Recording");
		} else {
			camera.lock();
			camera.stopPreview();
			camera.release();
		}

		Log.d("CustomVideo", "recorder Stoped.");

	}

	/**
	 * Stops the current recording, keeps the camera open and adds the
	 * recorded video to the media store.
	 */
	public void pauseRecording() {
		try {
			mediaRecorder.stop();
			mediaRecorder.reset(); // You can reuse the object by going back to
									// setAudioSource() step
			mediaRecorder.release(); // Now the object cannot be reused

			// The camera is locked and its preview stopped but not released, so
			// startPausedRecording can unlock and reuse it.
			camera.lock();
			camera.stopPreview();
			mediaRecorder = null;
			endtime = System.currentTimeMillis();
			String filePath = file.getAbsolutePath();
			long duration = endtime - starttime;
			// The media store keeps DATE_ADDED in seconds.
			long date = endtime / 1000;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, filePath);
			values.put(MediaStore.Video.Media.DURATION, duration);
			values.put(MediaStore.Video.Media.DATE_ADDED, date);

			mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

			recorderon = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (Throwable ex) {
			ex.printStackTrace();
			mediaRecorder = null;
			recorderon = false;

		}
	}

	/**
	 * Starts a new recording into a new file after a pause.
	 */
	public void startPausedRecording() {
		try {

			camera.unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setOnErrorListener(this);
			mediaRecorder.setOnInfoListener(this);
			mediaRecorder.setCamera(camera);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			// Uses the profile of the camera that the preview opened.
			mediaRecorder.setProfile(CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_HIGH));
			mediaRecorder.setOrientationHint(media_recorder_orientation);
			// initFile gives each resumed segment a new file, so one session produces several
			// separate videos.
			mediaRecorder.setOutputFile(filename = initFile().getAbsolutePath());
			mediaRecorder.setMaxDuration(maxDurationInMs);
			mediaRecorder.setMaxFileSize(maxFileSizeInBytes);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			mediaRecorder.prepare();

			mediaRecorder.start();

			starttime = System.currentTimeMillis();
			previewRunning = true;
			recorderon = true;

		} catch (IllegalStateException e) {
			Log.d("IllegalStateException", e.getMessage());
			releaseFailedRecorder();
		} catch (IOException e) {
			Log.d("IOException", e.getMessage());
			e.printStackTrace();
			releaseFailedRecorder();
		} catch (Exception e) {
			e.printStackTrace();
			releaseFailedRecorder();
		}
	}

	/**
	 * @return the first supported preview size
	 */
	public Camera.Size calculateSizes(Camera.Parameters p) {
		List<Camera.Size> sizes = p.getSupportedPreviewSizes();
		// Index 0 is the first size the camera reports; an empty list would throw here and be
		// caught by surfaceChanged.
		size = sizes.get(0);
		return size;
	}

	public void destroy() {
		try {
			previewRunning = false;
			((VideoPlayerActivity) mContext).hideRecordSurface();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG_NAME, "Destroy");

	}

	public void destroyWhenSaveClicked() {
		try {
			previewRunning = false;
			((VideoPlayerActivity) mContext).hideRecordSurface();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG_NAME, "Destroy");

	}

	public void stopPreview() {
		// Locking takes the camera back from a recorder that may still hold it, and clearing the
		// field lets surfaceCreated open it again.
		camera.lock();
		camera.stopPreview();
		camera.release();
		previewRunning = false;
		camera = null;
	}

	/**
	 * This method initializes the media recorder for recording the video clip
	 */
	@SuppressWarnings("deprecation")
	public void setRecording() {
		try {
			// Any failure sets camera_unlock_problem and releases the recorder, and recorderon stays
			// false.
			camera.unlock();
			// MediaRecorder needs this order: camera and sources, then the profile that sets
			// format and encoders, then output and limits, then prepare and start.
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setOnErrorListener(this);
			mediaRecorder.setOnInfoListener(this);
			mediaRecorder.setCamera(camera);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			mediaRecorder.setProfile(CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_HIGH));
			mediaRecorder.setOrientationHint(media_recorder_orientation);
			// The path is kept in filename so getRecordedFilePath can return it later.
			mediaRecorder.setOutputFile(filename = initFile().getAbsolutePath());
			mediaRecorder.setMaxDuration(maxDurationInMs);
			mediaRecorder.setMaxFileSize(maxFileSizeInBytes);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			mediaRecorder.prepare();

			mediaRecorder.start();
			starttime = System.currentTimeMillis();
			recorderon = true;

		} catch (Exception e) {
			e.printStackTrace();
			camera_unlock_problem = true;
			releaseFailedRecorder();
		}
	}

	/**
	 * Releases a recorder that failed to prepare or start and locks the camera back, so the
	 * preview keeps it.
	 */
	private void releaseFailedRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			// Locking here takes the camera back from the recorder, so the preview can keep using
			// it.
			camera.lock();
		}
	}

	/**
	 * Null until a recording has started; afterwards it holds the last file that was started, not
	 * one that is confirmed to be complete.
	 */
	public String getRecordedFilePath() {
		return this.filename;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Only reports the error; the recorder and camera state are left as they are.
		Toast.makeText(mContext, "Recorder Error", Toast.LENGTH_SHORT).show();
		Log.d("Media Recorder Error", "what = " + what);
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {

		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			Toast.makeText(mContext, "MEDIA RECORDER MAX DURATION REACHED", Toast.LENGTH_SHORT).show();
			Log.d("Error", "MEDIA RECORDER MAX DURATION REACHED");

		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			Toast.makeText(mContext, "MEDIA RECORDER MAX FILESIZE REACHED", Toast.LENGTH_SHORT).show();

			Log.d("Error", "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
		} else {
			Log.d("Error", "what = " + what);
		}
		// Every info event, not only the two limit events, ends the recording and releases the
		// camera.
		stopRecordingWhenSaveClicked();
	}

}
