package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

/**
 * LegacyAudioPlayer through the sun.audio stand-in on the device stand-in, fed as in
 * SoundPlayerTest with mu-law slots: 0.5 s of 500 Hz at 8 kHz, MPEG-2.5 (9 frames of 576 samples,
 * 72 bytes each), made at test time.
 */
public class LegacyAudioPlayerTest {

	private final PipedOutputStream feed = new PipedOutputStream();
	private byte[] mp3;

	private LegacyAudioPlayer play(int bytes, boolean muted) throws Exception {
		PipedInputStream in = new PipedInputStream(feed, 1024);
		mp3 = TestData.make("sox -n -r 8000 -c 1 -t wav - synth 0.5 sine 500 vol 0.5 | lame -t -b 8 - out");
		// 648 bytes are all 9 frames of 72 bytes.
		feed.write(mp3, 0, bytes);
		LegacyAudioPlayer player = new LegacyAudioPlayer();
		player.start(SoundPlayerTest.input(in, true), new Object(), muted);
		player.open();
		return player;
	}

	@Test
	public void playsTheToneAsMuLawAt8kHz() throws Exception {
		LegacyAudioPlayer player = play(648, false);
		// zeros after the last frame keep the stream open, and the player with it
		feed.write(new byte[64]);
		// 125 us a byte, less the 512 bytes the player holds ahead of what is heard
		long played = 125 * (9 * 576 - 512);
		assertEquals(played, SoundPlayerTest.settle(player, played));
		feed.close();
		SoundPlayerTest.waitFor(player);
		int[] s = SoundPlayerTest.device(1, 9 * 576);
		assertEquals(9 * 576, s.length);
		assertEquals(500, SoundPlayerTest.frequency(s, 600, s.length, 128, 8000), 5);
	}

	@Test
	public void processHaltsCloseResumesPauseMutesResumeUnmutes() throws Exception {
		// 352 bytes reach the decoder (chunks of 32): 4 frames
		LegacyAudioPlayer player = play(360, true);
		long played = 125 * (4 * 576 - 512);
		assertEquals(played, SoundPlayerTest.settle(player, played));
		player.halt();
		// The remaining 288 bytes: frames 5 to 9.
		feed.write(mp3, 360, 288);
		feed.write(new byte[64]);
		assertEquals(played, SoundPlayerTest.settle(player, played));
		int[] s = SoundPlayerTest.device(1, 4 * 576);
		assertEquals(4 * 576, s.length);
		// While muted, the device gets mu-law silence, 255.
		assertTrue(SoundPlayerTest.silent(s, 0, s.length, 255));
		player.unmute();
		player.restart();
		feed.close();
		SoundPlayerTest.waitFor(player);
		// the line opened anew holds the rest
		s = SoundPlayerTest.device(1, 5 * 576);
		assertEquals(5 * 576, s.length);
		// Only the 5 frames after the restart reach the device, and they carry the tone.
		assertEquals(500, SoundPlayerTest.frequency(s, 0, s.length, 128, 8000), 5);
	}
}
