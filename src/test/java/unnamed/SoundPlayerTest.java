package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.sound.sampled.SourceDataLine;

import org.junit.Test;

/**
 * SoundPlayer on the device stand-in (stubs/alsa, see README), fed as vxmPlayer feeds it:
 * StreamBufferFiller over the sound after its header, AudioInputThread, start(input, monitor,
 * muted), open(). TONE44, 0.5 s of 1 kHz at 44.1 kHz mono (21 frames of 1152 samples), made at
 * test time.
 */
public class SoundPlayerTest {

	static final String TONE44 = "sox -n -r 44100 -c 1 -t wav - synth 0.5 sine 1000 vol 0.5 | lame -t -b 192 - out";

	/** The sound reader of vxmPlayer over a stream positioned after the 12-byte sound header. */
	static AudioInputThread input(InputStream in, boolean ulaw) throws Exception {
		// Returns only once microsPerFrame is set and states[0] has left -1 or the reader stopped.
		AudioInputThread input = new AudioInputThread(new StreamBufferFiller(new DataInputStream(in), 256, 32), 0.5, ulaw);
		synchronized (input) {
			while (0 == input.microsPerFrame) input.wait();
		}
		synchronized (input.locks[0]) {
			while (input.running && -1 == input.states[0]) input.locks[0].wait();
		}
		return input;
	}

	static void waitFor(StreamTask task) throws InterruptedException {
		// Waits up to 500 x 20 ms = 10 s.
		for (int n = 0; !task.stopped && n < 500; n++) Thread.sleep(20);
		assertTrue(task.stopped);
	}

	/** Samples (16-bit little-endian, or 8-bit mu-law codes) the device wrote, once it has count. */
	static int[] device(int bytes, int count) throws Exception {
		String name = System.getenv("VXM_SOUND_FILE");
		File file = new File(null == name ? "/tmp/vxm-sound.raw" : name);
		// Waits up to 5 s for count samples, then reads whatever is there, so the callers' length
		// checks catch a short write.
		for (int n = 0; file.length() < count * bytes && n < 250; n++) Thread.sleep(20);
		byte[] data = new byte[(int) file.length()];
		new DataInputStream(new FileInputStream(file)).readFully(data);
		int[] s = new int[data.length / bytes];
		for (int n = 0; n < s.length; n++)
			s[n] = 1 == bytes ? data[n] & 0xff : (short) ((data[2 * n] & 0xff) | data[2 * n + 1] << 8);
		return s;
	}

	/** Sign changes of the samples from..to about their middle value, per second at the rate. */
	static double frequency(int[] s, int from, int to, int middle, int rate) {
		int changes = 0;
		for (int n = from + 1; n < to; n++)
			if (s[n - 1] < middle != s[n] < middle) changes++;
		// A sine crosses its middle twice a cycle: 998 changes over 22000 samples at 44100 give
		// 998 / 2 * 44100 / 22000 = about 1000 Hz.
		return changes / 2.0 * rate / (to - from);
	}

	static boolean silent(int[] s, int from, int to, int zero) {
		for (int n = from; n < to; n++)
			if (zero != s[n]) return false;
		return true;
	}

	static SoundPlayer player(InputStream in, boolean muted) throws Exception {
		// stands in for the hidden table's entry 1990, the line class Java Sound plays through
		SoundPlayer.dataLineClass = SourceDataLine.class;
		SoundPlayer player = new SoundPlayer();
		player.start(input(in, false), new Object(), muted);
		return player;
	}

	@Test
	public void playsTheDecodedToneAsPcmAtItsRate() throws Exception {
		SoundPlayer player = player(new ByteArrayInputStream(TestData.make(TONE44)), false);
		player.open();
		long elapsed = 0;
		for (; !player.stopped; Thread.sleep(1)) elapsed = Math.max(elapsed, player.elapsedTime());
		int[] s = device(2, 21 * 1152);
		assertEquals(21 * 1152, s.length);
		assertEquals(1000, frequency(s, 2000, s.length - 2000, 0, 44100), 10);
		// 21 * 1152 samples at 44100 take 548571 microseconds, checked within 1 ms.
		assertEquals(21 * 1152 * 1e6 / 44100, elapsed, 1000);
	}

	@Test
	public void processHaltsCloseResumesPauseMutesResumeUnmutes() throws Exception {
		PipedOutputStream feed = new PipedOutputStream();
		// The 4416 bytes written next fit in the 8192-byte pipe, so that write cannot block before
		// the player reads.
		PipedInputStream in = new PipedInputStream(feed, 8192);
		byte[] mp3 = TestData.make(TONE44);
		// 7 frames end within the first 4416 bytes
		feed.write(mp3, 0, 4416);
		SoundPlayer player = player(in, true);
		// a player started muted and unmuted before open() plays aloud
		player.unmute();
		player.open();
		// 7 * 1152 / 44100 s = 182857 microseconds, truncated by the cast.
		long played = (long) (7 * 1152 * 1e6 / 44100);
		assertEquals(played, settle(player, played));
		player.mute();
		player.halt();
		feed.write(mp3, 4416, mp3.length - 4416);
		feed.write(new byte[32]);
		feed.close();
		// Data arriving while halted must not move the position.
		assertEquals(played, settle(player, played));
		player.restart();
		waitFor(player);
		int[] s = device(2, 21 * 1152);
		int heard = 7 * 1152;
		assertEquals(21 * 1152, s.length);
		assertEquals(1000, frequency(s, 2000, heard, 0, 44100), 10);
		// After restart the remaining 14 frames reach the device muted: all zeros.
		assertTrue(silent(s, heard, s.length, 0));
	}

	/** Waits until the player's position comes to the given one, and returns it a while later. */
	static long settle(PausableWorker player, long expected) throws InterruptedException {
		for (int n = 0; expected != player.elapsedTime() && n < 500; n++) Thread.sleep(20);
		// A position that is still moving shows up as a different value 200 ms later.
		Thread.sleep(200);
		return player.elapsedTime();
	}
}
