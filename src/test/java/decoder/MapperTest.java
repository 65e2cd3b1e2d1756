package decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * What lame does not write (intensity stereo, main data out of the reservoir's reach, a count1
 * quadruple past the granule's end): hand-made joint stereo frames decoded through Cursor2 and
 * Decoder.
 */
public class MapperTest {

	/**
	 * The left channel holds one spectral line, the right channel none, only its scale factors,
	 * which are the intensity positions: the right channel then comes out as the left one times
	 * the position's ratio, or silent where the position is the illegal one (MPEG-1: 7; MPEG-2
	 * with 3-bit factors: 7).
	 */
	@Test
	public void intensityStereoSplitsTheLeftChannel () throws Exception {
		// MPEG-1: k_l = sin / (sin + cos), k_r = cos / (sin + cos) of position * pi / 12;
		// MPEG-2, intensity_scale 0, odd position p: k_l = 2^(-(p + 1) / 8), k_r = 1.
		check (false, 2, 1.0 / Math.tan (Math.PI / 6));
		check (false, 7, 0.0);
		// p = 3 gives k_l = 2^(-4/8) and k_r = 1, so right over left is 2^0.5.
		check (true, 3, Math.sqrt (2.0));
		check (true, 7, 0.0);
	}

	/**
	 * A frame whose main data would begin before the first stored byte comes out silent, at full
	 * length; a count1 quadruple that runs past part2_3_length is dropped and the reading goes
	 * back to that end, where the right channel's scale factors start.
	 */
	@Test
	public void mainDataOutOfReachOrPastTheGranule () throws Exception {
		// A main_data_begin of 100 points before the only stored frame's data.
		short[] pcm = decode (frame (false, 2, 100, false));

		// 1152 samples of two channels.
		assertEquals (2304, pcm.length);
		for (int i = 0; i < pcm.length; i++) {
			assertEquals (0, pcm[i]);
		}
		// With overrun the left granule ends 2 bits into a 4-bit count1 code. Dropping that code
		// must give the same PCM as having no overrun.
		assertArrayEquals (decode (frame (false, 2, 0, false)), decode (frame (false, 2, 0, true)));
	}

	private static short[] decode (byte[] frame) throws Exception {
		Cursor2 cursor = new Cursor2 (new ByteArrayInputStream (frame));
		Channel out = new Decoder ().decodeFrame (cursor.readHeader (), cursor);
		short[] pcm = new short[out.getSampleCount ()];

		System.arraycopy (out.getSamples (), 0, pcm, 0, pcm.length);
		return pcm;
	}

	private static void check (boolean lsf, int position, double ratio) throws Exception {
		short[] pcm = decode (frame (lsf, position, 0, false));
		int peak = 0;

		// An MPEG-2 frame holds one granule, 576 stereo pairs, and an MPEG-1 frame holds two.
		assertEquals (lsf ? 1152 : 2304, pcm.length);

		for (int i = 0; i < pcm.length; i += 2) {
			peak = Math.max (peak, Math.abs (pcm[i]));
			// Rounding in both channels allows a difference of 2.
			assertTrue (lsf + " " + position + " at " + i + ": " + pcm[i] + ", " + pcm[i + 1],
					Math.abs (pcm[i + 1] - ratio * pcm[i]) <= 2.0);
		}
		// A quiet left channel would pass any ratio, so it must be loud.
		assertTrue ("left peak " + peak, peak > 1000);
	}

	/**
	 * MPEG-1 44.1 kHz 128 kbit/s or MPEG-2 22.05 kHz 64 kbit/s, joint stereo with intensity
	 * stereo on and mid/side off, long blocks, global gain 210. Left: big_values 1 in table 1,
	 * the pair (1, 0) = code 01, sign 0. Right: scale factors only, all equal to position;
	 * scalefac_compress 15 (MPEG-1: 4 bits for bands 0-10, 3 for 11-20) or 258 (MPEG-2: the
	 * intensity table of 3, 3 and 3 bits for 7 bands each, intensity_scale 0). With overrun the
	 * left granule is 2 bits longer, in count1 table B, whose 4-bit codes then run past its end.
	 */
	private static byte[] frame (boolean lsf, int position, int begin, boolean overrun) {
		// 72 * 64000 / 22050 = 208 and 144 * 128000 / 44100 = 417 bytes, unpadded.
		byte[] frame = new byte[lsf ? 208 : 417];
		int bit = put (frame, 0, lsf ? 0xfff38050 : 0xfffb9050, 32);
		int extra = overrun ? 2 : 0;

		// main_data_begin, private bits, scfsi
		bit = put (frame, bit, begin, lsf ? 8 : 9);
		// MPEG-2 stereo has 2 private bits. MPEG-1 has 3, plus 4 scfsi bits per channel: 11.
		bit = put (frame, bit, 0, lsf ? 2 : 11);

		for (int gr = 0; gr < (lsf ? 1 : 2); gr++) {
			for (int ch = 0; ch < 2; ch++) {
				boolean first = gr == 0;

				// Left: the 2-bit code and its sign, plus the overrun. Right: 21 * 3 = 63 or 11 *
				// 4 + 10 * 3 = 74 bits of scale factors.
				bit = put (frame, bit, !first ? 0 : ch == 0 ? 3 + extra : lsf ? 63 : 74, 12);
				// Only the left channel of the first granule has big_values.
				bit = put (frame, bit, first && ch == 0 ? 1 : 0, 9);
				bit = put (frame, bit, 210, 8);
				bit = put (frame, bit, !first || ch == 0 ? 0 : lsf ? 258 : 15, lsf ? 9 : 4);
				// no window switching; table_select 1, 0, 0 (left); region counts 0
				bit = put (frame, bit, ch == 0 ? 1 << 17 : 0, 23);
				// (preflag,) scalefac_scale, count1table_select
				bit = put (frame, bit, ch == 0 && overrun ? 1 : 0, lsf ? 2 : 3);
			}
		}

		// Left main data: 010 is code 01 and sign 0. With overrun it is 01000, whose last 2 bits
		// begin a count1 code.
		bit = put (frame, bit, 2 << extra, 3 + extra);
		for (int sfb = 0; sfb < 21; sfb++) {
			bit = put (frame, bit, position, lsf || sfb > 10 ? 3 : 4);
		}

		return frame;
	}

	private static int put (byte[] frame, int bit, int value, int bits) {
		for (int i = bits - 1; i >= 0; i--, bit++) {
			// Bits are ORed most significant first into a zeroed array, with bit 0 the top bit of
			// byte 0.
			frame[bit >> 3] |= (byte) ((value >>> i & 1) << (7 - (bit & 7)));
		}

		return bit;
	}
}
