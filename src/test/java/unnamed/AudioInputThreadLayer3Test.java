package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Layer III sound streams decoded through AudioInputThread as vxmPlayer builds it, read from its
 * slots the way a player does, against ffmpeg's decoding.
 */
public class AudioInputThreadLayer3Test {

	/*
	 * src/test/resources/audio3/NAME.mp3: ffmpeg -f lavfi -i "aevalsrc=EXPR" NAME.wav, then
	 * lame -t FLAGS NAME.wav NAME.mp3 (-t: no Info frame, so ffmpeg trims nothing and the samples
	 * line up); S = 0.3*sin(2*PI*440*t)+0.2*sin(2*PI*1250*t). NAME: EXPR; FLAGS
	 *   js44 (mid/side): S+0.02*sin(2*PI*3000*t)|S-0.02*sin(2*PI*3000*t):s=44100:d=0.15; -b 128 -m j
	 *   m48: 0.4*sin(2*PI*700*t)+0.1*sin(2*PI*5200*t):s=48000:d=0.2; -b 64 -m m
	 *   s22 (MPEG-2, mid/side in some frames): S|0.25*sin(2*PI*523*t)+0.1*sin(2*PI*2500*t):s=22050:d=0.3;
	 *     -b 48 -m j
	 *   s16 (MPEG-2): S+0.05*sin(2*PI*4000*t):s=16000:d=0.3; -b 32 -m m
	 *   m8 (MPEG-2.5): 0.5*sin(2*PI*300*t)+0.2*sin(2*PI*1100*t):s=8000:d=0.4; -b 16 -m m
	 *   vbr (32 kHz, 64 to 256 kbit/s): 0.3*sin(2*PI*440*t)*gt(t\,0.1)+0.1*(random(0)-0.5)|
	 *     0.3*sin(2*PI*660*t)+0.02*(random(1)-0.5):s=32000:d=0.2; -V 2
	 *   attack (short blocks): 0.8*(random(0)-0.5)*exp(-60*mod(t\,0.06))|
	 *     0.6*sin(2*PI*200*t)*exp(-40*mod(t\,0.05)):s=44100:d=0.15; -b 128
	 *   differ (joint stereo coded left/right): 0.4*sin(2*PI*440*t)|
	 *     0.2*(random(0)-0.5)+0.2*sin(2*PI*3520*t):s=44100:d=0.15; -b 96 -m j --resample 44.1
	 * NAME.raw: ffmpeg -i NAME.mp3 -f s16le NAME.raw
	 */
	private static final String[] NAMES = { "js44", "m48", "s22", "s16", "m8", "vbr", "attack", "differ" };

	/*
	 * The decoder writes 32700 for full scale, ffmpeg 32768; after that scaling the samples differ by
	 * rounding alone: 1.5 at most measured.
	 */
	private static final double ERROR = 2.0;

	@Test(timeout = 60000)
	public void layerThreeMatchesFfmpeg () throws Exception {
		for (int i = 0; i < NAMES.length; i++) {
			byte[] expected = read (NAMES[i] + ".raw");
			ByteArrayOutputStream pcm = new ByteArrayOutputStream ();

			play (new DataInputStream (AudioInputThreadLayer3Test.class.getResourceAsStream (
					"/audio3/" + NAMES[i] + ".mp3")), pcm);
			byte[] actual = pcm.toByteArray ();

			assertEquals (NAMES[i], expected.length, actual.length);
			for (int n = 0; n < actual.length; n += 2) {
				double want = (short) ((expected[n] & 255) | expected[n + 1] << 8) * 32700.0 / 32768.0;
				double got = (short) ((actual[n] & 255) | actual[n + 1] << 8);

				assertTrue (NAMES[i] + " sample " + n / 2 + ": " + got + " for " + want,
						Math.abs (got - want) <= ERROR);
			}
		}
	}

	/**
	 * Hands the stream (as it stands after the 12-byte sound header) to a StreamBufferFiller and an
	 * AudioInputThread, and copies each decoded slot to out, freeing it, until the thread ends.
	 */
	private static void play (DataInputStream in, ByteArrayOutputStream out) throws Exception {
		AudioInputThread audio = new AudioInputThread (new StreamBufferFiller (in, 16384, 1024), 2.0, false);

		synchronized (audio) {
			while (0 == audio.microsPerFrame) {
				audio.wait ();
			}
		}

		for (int slot = 0; ; slot = (slot + 1) % audio.slotCount) {
			synchronized (audio.locks[slot]) {
				while (audio.running && -1 == audio.states[slot]) {
					audio.locks[slot].wait (100);
				}
				if (-1 == audio.states[slot]) {
					return;
				}
				out.write (audio.slots[slot], 0, audio.frameLengths[slot]);
				audio.states[slot] = -1;
				audio.locks[slot].notifyAll ();
			}
		}
	}

	private static byte[] read (String name) throws Exception {
		InputStream in = AudioInputThreadLayer3Test.class.getResourceAsStream ("/audio3/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		byte[] buffer = new byte[4096];

		for (int n; (n = in.read (buffer)) > 0; ) {
			out.write (buffer, 0, n);
		}
		return out.toByteArray ();
	}
}
