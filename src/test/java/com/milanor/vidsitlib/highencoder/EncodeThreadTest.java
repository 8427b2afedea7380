/*
 * Tests color-format discovery, the renderer's screen buffer and EncodeThread's encoding path
 * against Robolectric's shadow codec list and a fake encoder. The fake codec copies only the first
 * input byte, the top-left luma, to its output, so the movie file ends up holding one byte per
 * pushed frame, which ties the file's content to the frames the renderer drew.
 */
package com.milanor.vidsitlib.highencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import com.milanor.vidsitlib.player.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EncodeThreadTest {

	private static final int WIDTH = 16, HEIGHT = 16;

	private final GLPlayerRenderer renderer = new GLPlayerRenderer();

	@Before
	public void launch() {
		// Building the activity initializes its class, whose static block loads the vidsitengine
		// library.
		Robolectric.buildActivity(VideoPlayerActivity.class).setup();
	}

	/** Lists a video/avc encoder; its codec writes the first byte (the luma) of each input. */
	private void addEncoder(String name, boolean configures, int... colorFormats) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "video/avc");
		CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats).build();
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
				.setCapabilities(capabilities).build());
		// Input buffers hold one 16x16 frame at 1.5 bytes per pixel: 256 luma bytes then 128
		// chroma bytes, 384 in all.
		ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 3 / 2, 16,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						out.put(in.get(0));
					}

					@Override
					public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
						// A refused configure lets the test check that discovery passes over that
						// encoder.
						if (!configures) {
							throw new IllegalStateException("cannot configure");
						}
					}
				}));
	}

	@Test
	public void colorFormatComesFromTheFirstEncoderThatConfigures() {
		Integer[] colorInfo = new Integer[2];
		// With no encoder listed, the mime type comes back in place of a name and colorInfo[0] is
		// -1.
		assertEquals("video/avc", AppUtil.getDeviceColorFormat(colorInfo));
		assertEquals(-1, (int) colorInfo[0]);
		ShadowMediaCodecList.reset(); // MediaCodecList keeps the list that it read first

		// The broken encoder is listed first and fails to configure; first.avc.encoder is then
		// taken with format 21 rather than 19, and second.avc.encoder is never reached.
		addEncoder("broken.avc.encoder", false, AppUtil.g_nCodecColorFormat);
		addEncoder("first.avc.encoder", true, 19, 21);
		addEncoder("second.avc.encoder", true, AppUtil.g_nCodecColorFormat);
		assertEquals("first.avc.encoder", AppUtil.getDeviceColorFormat(colorInfo));
		assertEquals(21, (int) colorInfo[0]);
		assertEquals(0x10002, (int) colorInfo[1]);
	}

	@Test
	public void rendererFramesShowOnTheScreen() {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		// Two draws are expected to leave 2 in the luma bytes checked and 128 in the first chroma
		// byte; after OnDestroy a draw leaves 0.
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		byte[] screen = new byte[WIDTH * HEIGHT * 3 / 2];
		EncodeThread.getScreenBuff(screen, screen.length);
		assertEquals(2, screen[0]);
		assertEquals(2, screen[WIDTH * HEIGHT - 1]);
		assertEquals((byte) 128, screen[WIDTH * HEIGHT]);

		renderer.OnDestroy();
		renderer.onDrawFrame(null);
		EncodeThread.getScreenBuff(screen, screen.length);
		assertEquals(0, screen[0]);
	}

	@Test
	public void encodesTheScreenIntoTheMovie() throws Exception {
		addEncoder("avc.encoder", true, 21);
		EncodeThread encoder = new EncodeThread();
		// A color format of -1 is refused; 21 is the one the fake encoder lists.
		assertFalse(encoder.createEncoder(WIDTH, HEIGHT, 100000, 30, -1, "avc.encoder"));
		assertTrue(encoder.createEncoder(WIDTH, HEIGHT, 100000, 30, 21, "avc.encoder"));
		encoder.start();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		renderer.onDrawFrame(null);
		// pushBuffer returns false until the started thread accepts input, so the first push is
		// retried up to 100 times, 10 ms apart.
		for (int i = 0; i < 100 && !encoder.pushBuffer(0, false); i++) {
			Thread.sleep(10);
		}
		renderer.onDrawFrame(null);
		assertTrue(encoder.pushBuffer(33, false));
		renderer.onDrawFrame(null);
		assertTrue(encoder.pushBuffer(66, false));
		encoder.closeEncoder();
		renderer.OnDestroy();

		encoder.join(1000);
		assertFalse(encoder.isAlive());
		// The three draws give first luma bytes 1, 2 and 3, which are the fake codec's whole
		// output, so the file named by VIDSIT_MOVIE_FILE holds exactly those bytes once the thread
		// ends.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Paths.get(System.getenv("VIDSIT_MOVIE_FILE"))));
	}
}
