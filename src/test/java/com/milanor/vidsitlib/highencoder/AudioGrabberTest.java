/*
 * Tests AudioGrabber against a one-second WAV written fresh before each test: loading and
 * duration, frame reads at a given millisecond, seeking, the playable range and unloading, plus
 * mmaudio volume scaling. Expected bytes are cut from the same PCM array the file was built from,
 * so each frame check compares exact sample data.
 */
package com.milanor.vidsitlib.highencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioGrabberTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final AudioGrabber grabber = new AudioGrabber();
	private byte[] pcm;
	private String wav;

	/** Writes one second of 16-bit stereo PCM at 44100 Hz, each sample frame numbered. */
	@Before
	public void writeWav() throws IOException {
		// 44100 frames of 4 bytes (two 16-bit channels) make 176400 bytes, one second; the left
		// sample holds the frame index and the right its negation, both cut to 16 bits by the
		// cast.
		ByteBuffer data = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 44100; i++) {
			data.putShort((short) i).putShort((short) -i);
		}
		pcm = data.array();
		ByteBuffer file = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte WAV header: RIFF size is 36 plus the data length (176436 here), byte rate
		// 176400 is 44100 times the 4-byte block, with PCM format 1, 2 channels and 16 bits.
		file.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4)
				.putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
		File out = folder.newFile("prompt.wav");
		Files.write(out.toPath(), file.array());
		wav = out.getAbsolutePath();
	}

	private MediaFrame frame(int size) {
		MediaFrame frame = new MediaFrame();
		frame.pbData = new byte[size];
		frame.cbData = size;
		return frame;
	}

	private byte[] pcmAt(long ms, int size) {
		// Milliseconds become a frame index, then a byte offset at 4 bytes per frame: 250 ms gives
		// frame 11025, byte 44100; 800 ms gives byte 141120.
		int offset = (int) (ms * 44100 / 1000) * 4;
		return Arrays.copyOfRange(pcm, offset, offset + size);
	}

	@Test
	public void promptDurationComesFromTheMetadataAndTheExtension() {
		ShadowMediaMetadataRetriever.addMetadata(wav, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		assertEquals(1000, grabber.GetPromptDuration(wav, false));

		AudioGrabber text = new AudioGrabber();
		// A non-audio extension yields -1 and leaves the grabber unable to load, so even the valid
		// WAV is refused afterwards.
		assertEquals(-1, text.GetPromptDuration("prompt.txt", false));
		assertFalse(text.GetCanLoad());
		assertEquals(-1, text.LoadMedia(wav, 0));
	}

	@Test
	public void playsSeeksAndUnloads() {
		assertEquals(0, grabber.LoadMedia(wav, 0));
		assertEquals(1000, grabber.GetDuration());

		MediaFrame frame = frame(4096);
		assertEquals(0, grabber.GetFrame(frame, 0, 0, false));
		assertEquals(4096, frame.cbData);
		assertArrayEquals(pcmAt(0, 4096), frame.pbData);

		// Far from where the player stands: an empty frame, and the player moves there.
		frame = frame(4096);
		assertEquals(0, grabber.GetFrame(frame, 800, 0, false));
		assertEquals(0, frame.cbData);
		frame = frame(4096);
		grabber.GetFrame(frame, 800, 0, false);
		assertArrayEquals(pcmAt(800, 4096), frame.pbData);

		// Seek reports the position it reached; a 400-byte frame at 250 ms must then hold the 100
		// sample frames from byte 44100.
		assertEquals(250, grabber.Seek(250));
		frame = frame(400);
		grabber.GetFrame(frame, 250, 0, false);
		assertArrayEquals(pcmAt(250, 400), frame.pbData);

		// The file lasts 1000 ms, so 1000 is the last playable time and 1001 is past the end.
		assertTrue(grabber.IsPlayable(1000));
		assertFalse(grabber.IsPlayable(1001));

		assertEquals(0, grabber.Unload());
		assertEquals(-1, grabber.MediaSeek(0));
	}

	@Test
	public void aFileThePlayerCannotReadFailsToLoad() throws IOException {
		File mp3 = folder.newFile("prompt.mp3");
		// Only an ID3 tag header with no audio follows, so loading fails and the duration stays 0.
		Files.write(mp3.toPath(), new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
		assertEquals(-1, grabber.LoadMedia(mp3.getAbsolutePath(), 0));
		assertEquals(0, grabber.GetDuration());
	}

	@Test
	public void volumeScalesAndClipsSamples() {
		byte[] samples = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) 1000).putShort((short) -1000).putShort((short) 20000).putShort((short) -20000).array();
		byte[] half = new byte[8];
		mmaudio.ProcessVolume(grabber.m_wfxDest, samples, half, 8, 50);
		ByteBuffer out = ByteBuffer.wrap(half).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(500, out.getShort());
		assertEquals(-500, out.getShort());

		// Source and destination are the same array; each pair is read before it is overwritten.
		// Doubling 20000 gives 40000, clipped to 32767, and -40000 clips to -32768.
		mmaudio.ProcessVolume(grabber.m_wfxDest, samples, samples, 8, 200);
		out = ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(2000, out.getShort());
		assertEquals(-2000, out.getShort());
		assertEquals(Short.MAX_VALUE, out.getShort());
		assertEquals(Short.MIN_VALUE, out.getShort());
	}
}
