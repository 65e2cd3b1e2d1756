package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * TimedAudioThread timed by a SoundPlayer through a shared monitor, joined as vxmPlayer joins them
 * (see SoundPlayerTest for the sound), with 13 frames at 25 per second, 32x32, made at test time.
 */
public class TimedAudioThreadTest {

	private final List shown = new ArrayList();
	private SoundPlayer player;

	/** Records the sound's position each time a frame is shown. */
	private final DoubleBufferPanel panel = new DoubleBufferPanel(Color.black, null) {
		public void repaint() {
			// Records the sound's position in microseconds instead of painting; player is set
			// before the frames start.
			shown.add(new Long(player.elapsedTime()));
		}
	};

	/** Plays the frames against the tone, its first 640 bytes at once and the rest by feeder. */
	private TimedAudioThread play(final PipedOutputStream feed, final byte[] mp3, Thread feeder) throws Exception {
		PipedInputStream in = new PipedInputStream(feed, 8192);
		// 640 bytes fit in the 8192-byte pipe, so this does not block.
		feed.write(mp3, 0, 640);
		byte[] m4v = TestData.make("ffmpeg -f lavfi -i testsrc=size=32x32:rate=25 -frames:v 13 -flags +bitexact"
				+ EncodedAudioSourceTest.ENCODE + " out");
		EncodedAudioSource video = new EncodedAudioSource(new StreamBufferFiller(
				new DataInputStream(new ByteArrayInputStream(m4v)), 16384, 4096), 32, 32, 25.0, 0.5);
		synchronized (video.locks[0]) {
			while (-1 == video.states[0]) video.locks[0].wait();
		}
		player = SoundPlayerTest.player(in, false);
		Object monitor = player.monitor;
		// 40.0 ms a frame, as 25 frames a second give.
		TimedAudioThread frames = new TimedAudioThread(video, 40.0, panel, monitor, player, -1, 32, 32, 32, 32, null);
		// as vxmPlayer when the page does not start at once: both paused until play is pressed
		frames.halt();
		player.halt();
		Thread.sleep(100);
		frames.open();
		player.open();
		feeder.start();
		SoundPlayerTest.waitFor(frames);
		SoundPlayerTest.waitFor(player);
		return frames;
	}

	@Test
	public void showsFramesInStepWithTheSound() throws Exception {
		final PipedOutputStream feed = new PipedOutputStream();
		final byte[] mp3 = TestData.make(SoundPlayerTest.TONE44);
		// the rest of the tone at its bit rate, 24 bytes a millisecond (flush wakes the reader at once)
		TimedAudioThread frames = play(feed, mp3, new Thread() {
			public void run() {
				try {
					long start = System.currentTimeMillis();
					for (int n = 640; n < mp3.length; n += 96) {
						feed.write(mp3, n, Math.min(96, mp3.length - n));
						feed.flush();
						// Keeps bytes past 640 at 24 a millisecond (192 kbit/s): after the chunk
						// at 640..735, it sleeps until 4 ms after start.
						Thread.sleep(Math.max(0, start + (n - 544) / 24 - System.currentTimeMillis()));
					}
					feed.close();
				}
				catch (Exception ex) {
				}
			}
		});
		assertEquals(13, shown.size());
		// Frame 12's position: 12 * 40000 microseconds.
		assertEquals(480000, frames.lastPlayedPosition);
		for (int n = 0; n < 13; n++) {
			// Frame n is due at n * 40 ms of sound; it may be off by under 100 ms.
			long lag = ((Long) shown.get(n)).longValue() - 40000 * n;
			assertTrue("frame " + n + " " + lag, Math.abs(lag) < 100000);
		}
	}

	@Test
	public void dropsFramesWhenBehindTheSound() throws Exception {
		final PipedOutputStream feed = new PipedOutputStream();
		final byte[] mp3 = TestData.make(SoundPlayerTest.TONE44);
		// the rest of the tone at once: the sound runs to its end
		TimedAudioThread frames = play(feed, mp3, new Thread() {
			public void run() {
				try {
					feed.write(mp3, 640, mp3.length - 640);
					feed.close();
				}
				catch (Exception ex) {
				}
			}
		});
		// With the sound ahead, fewer than 7 of the 13 frames are shown, yet the last position
		// still reaches 480000.
		assertTrue(shown.toString(), shown.size() < 7);
		assertEquals(480000, frames.lastPlayedPosition);
	}
}
