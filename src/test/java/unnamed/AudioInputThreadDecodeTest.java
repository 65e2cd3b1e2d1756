package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.Test;

/**
 * Sound streams (12-byte header + MPEG audio) decoded through AudioInputThread as vxmPlayer builds
 * it, read from its slots the way a player does, against mpg123's decoding of the same file (the
 * files are made at test time; see TestData).
 */
public class AudioInputThreadDecodeTest {

	/*
	 * Layer II, 0.1 s of a 200-12000 Hz sweep (left) and pink noise (right), s.wav, or their mix,
	 * m.wav, at the rate; then (letter = allocation table)
	 *   a48s192 (3-B.2a), b44s256 (3-B.2b, CRC, padding), a32j128 (joint, bounds 8 and 4, CRC),
	 *   c44m48 (3-B.2c), d32m32 (3-B.2d, CRC), l24j64 (ISO 13818-3 B.1, joint, CRC), l22m32, l16s48
	 */
	private static final String[] LAYER_TWO = {
		"a48s192", "b44s256", "a32j128", "c44m48", "d32m32", "l24j64", "l22m32", "l16s48"
	};
	/**
	 * One rate per LAYER_TWO name, in the same order.
	 */
	private static final int[] RATES = { 48000, 44100, 32000, 44100, 32000, 24000, 22050, 16000 };
	private static final String[] ENCODERS = {
		"ffmpeg -i s.wav -c:a mp2 -b:a 192k -f mp2 out", "twolame -m s -b 256 -p -d s.wav out",
		"twolame -m j -b 128 -p s.wav out", "ffmpeg -i m.wav -c:a mp2 -b:a 48k -f mp2 out",
		"twolame -m m -b 32 -p m.wav out", "twolame -m j -b 64 -p s.wav out",
		"ffmpeg -i m.wav -c:a mp2 -b:a 32k -f mp2 out", "twolame -m s -b 48 s.wav out"
	};

	/* Layer I, packed by packLayerOne below with MODE 3 (mono), 0 (stereo), 1 (joint). */
	private static final String[] LAYER_ONE = { "mono", "stereo", "joint" };

	/*
	 * The decoder writes 32700 for full scale, mpg123 32768; after that scaling the samples differ
	 * by rounding alone.
	 */
	private static final double ERROR = 2.0;

	@Test(timeout = 60000)
	public void layerTwoMatchesMpg123 () throws Exception {
		for (int i = 0; i < LAYER_TWO.length; i++) {
			byte[] mpeg = TestData.make ("sox -R -n -r " + RATES[i] + " -c 2 -b 16 s.wav synth 0.1 sine 200-12000 "
					+ "pinknoise vol 0.6 && sox -R s.wav -c 1 m.wav remix 1,2 && " + ENCODERS[i]);
			// An m after the rate marks mono: c44m48, d32m32 and l22m32.
			check (LAYER_TWO[i], mpeg, RATES[i], LAYER_TWO[i].indexOf ('m') > 0 ? 1 : 2);
		}
	}

	@Test(timeout = 60000)
	public void layerOneMatchesMpg123 () throws Exception {
		for (int i = 0; i < LAYER_ONE.length; i++) {
			// Modes 3, 0 and 1 give mono, stereo and joint, all at 32 kHz.
			check (LAYER_ONE[i], packLayerOne (new int[] { 3, 0, 1 }[i]), 32000, i == 0 ? 1 : 2);
		}
	}

	/*
	 * A full-scale square wave, clipped at 32767 by the decoder: its mu-law codes (XORed with 255 at
	 * or above 0, with 127 below) keep each sample's sign.
	 */
	@Test(timeout = 60000)
	public void muLawKeepsTheSignOfFullScaleSamples () throws Exception {
		// vol 1.25 drives the square past full scale, so the decoder clips it.
		byte[] mpeg = TestData.make ("sox -R -n -r 32000 -c 1 s.wav synth 0.1 square 200 vol 1.25 && twolame -m m -b 64 s.wav out");
		ByteArrayOutputStream pcm = new ByteArrayOutputStream ();
		ByteArrayOutputStream ulaw = new ByteArrayOutputStream ();
		play (mpeg, pcm, false);
		play (mpeg, ulaw, true);
		byte[] linear = pcm.toByteArray ();
		byte[] codes = ulaw.toByteArray ();
		// Two bytes of PCM for each mu-law byte.
		assertEquals (linear.length, 2 * codes.length);
		int full = 0;

		for (int n = 0; n < codes.length; n++) {
			short sample = (short) ((linear[2 * n] & 255) | linear[2 * n + 1] << 8);
			full += sample == 32767 ? 1 : 0;
			// Bit 7 of a code is set for samples at or above 0. Samples under 8 in magnitude are
			// not checked.
			if (Math.abs (sample) >= 8) {
				assertEquals ("sample " + n + ": " + sample, 0 < sample, 0 != (codes[n] & 0x80));
			}
		}

		// At least one sample must have hit the clip at 32767.
		assertTrue (full > 0);
	}

	/**
	 * Decodes mpeg through play and compares it with mpg123's decoding, scaled to the decoder's
	 * full scale.
	 */
	static void check (String name, byte[] mpeg, int rate, int channels) throws Exception {
		byte[] expected = TestData.make ("mpg123 -q -s in > out", mpeg);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream ();
		AudioInputThread audio = play (mpeg, pcm, false);
		byte[] actual = pcm.toByteArray ();

		assertEquals (name, rate, audio.decoder.getSampleRate ());
		assertEquals (name, channels, audio.decoder.getChannels ());
		assertEquals (name, expected.length, actual.length);

		for (int n = 0; n < actual.length; n += 2) {
			// Low byte first. Scaling by 32700 / 32768 turns 16384 into 16350.
			double want = (short) ((expected[n] & 255) | expected[n + 1] << 8) * 32700.0 / 32768.0;
			double got = (short) ((actual[n] & 255) | actual[n + 1] << 8);
			assertTrue (name + " sample " + n / 2 + ": " + got + " for " + want, Math.abs (got - want) <= ERROR);
		}
	}

	/**
	 * Builds the sound stream, hands it past its 12-byte header to a StreamBufferFiller and an
	 * AudioInputThread, and copies each decoded slot to out, freeing it, until the thread ends.
	 */
	private static AudioInputThread play (byte[] mpeg, ByteArrayOutputStream out, boolean ulaw) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream ();
		// Three little-endian ints: 2, 128000 and the MPEG length.
		int[] header = { 2, 128000, mpeg.length };

		for (int i = 0; i < 12; i++) {
			stream.write (header[i >> 2] >> ((i & 3) << 3));
		}

		stream.write (mpeg);
		DataInputStream in = new DataInputStream (new ByteArrayInputStream (stream.toByteArray ()));
		// The header is skipped here, as the filler is handed the stream past it.
		in.readFully (new byte[12]);
		AudioInputThread audio = new AudioInputThread (new StreamBufferFiller (in, 16384, 4096), 2.0, ulaw);

		synchronized (audio) {
			// Slots are read only once the thread has set microsPerFrame and notified.
			while (0 == audio.microsPerFrame) {
				audio.wait ();
			}
		}

		// Slots are taken in ring order, as the thread fills them.
		for (int slot = 0; ; slot = (slot + 1) % audio.slotCount) {
			synchronized (audio.locks[slot]) {
				// -1 marks a free slot. The 100 ms timeout lets a stop of the thread be seen.
				while (audio.running && -1 == audio.states[slot]) {
					audio.locks[slot].wait (100);
				}

				// A slot still free after the thread stopped means nothing more comes.
				if (-1 == audio.states[slot]) {
					return audio;
				}

				out.write (audio.slots[slot], 0, audio.frameLengths[slot]);
				// Freeing the slot and notifying lets the thread refill it.
				audio.states[slot] = -1;
				audio.locks[slot].notifyAll ();
			}
		}
	}

	/**
	 * Four Layer I frames (32 kHz, 448 kbit/s) of the given mode, joint stereo with the bounds 4, 8,
	 * 12 and 16, mono with a CRC word (0, not checked): allocation (7 sb + 5 ch + 3 frame) % 15 below
	 * subband 20, scale factors 16 to 62 and sample codes drawn from new Random (mode).
	 */
	static byte[] packLayerOne (int mode) {
		Random random = new Random (mode);
		ByteArrayOutputStream out = new ByteArrayOutputStream ();

		for (int f = 0; f < 4; f++) {
			// 12 * 448000 / 32000 = 168 slots of 4 bytes, with no padding.
			byte[] frame = new byte[672];
			int channels = mode == 3 ? 1 : 2;
			int bound = mode == 1 ? 4 * (f + 1) : 32;
			int[][] alloc = new int[2][32];
			// The +16 skips the CRC word of the mono frame, which is left zero.
			int bit = put (frame, 0, 0xfffe0000 | (mode == 3 ? 0 : 0x10000) | 14 << 12 | 2 << 10
					| mode << 6 | f << 4, 32) + (mode == 3 ? 16 : 0);

			for (int sb = 0; sb < 32; sb++) {
				for (int ch = 0; ch < channels; ch++) {
					// Above the bound, joint stereo codes one allocation that both channels share.
					if (sb >= bound && ch > 0) {
						alloc[1][sb] = alloc[0][sb];
					} else {
						// Values run from 0 to 14, as 15 is not allowed in Layer I.
						alloc[ch][sb] = sb < 20 ? (7 * sb + 5 * ch + 3 * f) % 15 : 0;
						bit = put (frame, bit, alloc[ch][sb], 4);
					}
				}
			}

			for (int sb = 0; sb < 32; sb++) {
				for (int ch = 0; ch < channels; ch++) {
					// Scale factors of 16 to 62 keep clear of the forbidden 63.
					bit = alloc[ch][sb] == 0 ? bit : put (frame, bit, 16 + random.nextInt (47), 6);
				}
			}

			for (int s = 0; s < 12; s++) {
				for (int sb = 0; sb < 32; sb++) {
					// Above the bound, one set of samples serves both channels.
					for (int ch = 0; ch < (sb >= bound ? 1 : channels); ch++) {
						int a = alloc[ch][sb];
						// Allocation a means a + 1 bits and codes up to 2^(a + 1) - 2, never the
						// all-ones code.
						bit = a == 0 ? bit : put (frame, bit, random.nextInt ((2 << a) - 1), a + 1);
					}
				}
			}

			out.write (frame, 0, frame.length);
		}

		return out.toByteArray ();
	}

	private static int put (byte[] frame, int bit, int value, int bits) {
		for (int i = bits - 1; i >= 0; i--, bit++) {
			frame[bit >> 3] |= (byte) ((value >>> i & 1) << (7 - (bit & 7)));
		}

		return bit;
	}
}
