/*
 * Forwards each GLSurfaceView renderer callback to a native counterpart: init on surface creation,
 * resize on size change, and draw on each frame. OnDestroy is not a renderer callback, so the
 * owner must call it to run the native teardown.
 */
package com.milanor.vidsitlib.highencoder;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLPlayerRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onDrawFrame(GL10 gl) {
		NativeRenderFrame();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		NativeRenderResize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		NativeRenderInit();
	}

	public void OnDestroy() {
		NativeRenderFinit();
	}

	public native void NativeRenderInit();

	public native void NativeRenderResize(int w, int h);

	public native void NativeRenderFrame();

	public native void NativeRenderFinit();

}
