package decoder;

/**
 * One channel's polyphase synthesis filterbank (ISO 11172-3 2.4.3.2.2, figure 3-A.2): turns the 32
 * subband samples of a time slot into 32 PCM samples.
 */
final class Filter {

	/*	D[0] to D[256] of the synthesis window (ISO 11172-3 table 3-B.3) times 65536	*/
	private static final int[] halfWindow = {
		0, -1, -1, -1, -1, -1, -1, -2, -2, -2, -2, -3,
		-3, -4, -4, -5, -5, -6, -7, -7, -8, -9, -10, -11,
		-13, -14, -16, -17, -19, -21, -24, -26, -29, -31, -35, -38,
		-41, -45, -49, -53, -58, -63, -68, -73, -79, -85, -91, -97,
		-104, -111, -117, -125, -132, -139, -147, -154, -161, -169, -176, -183,
		-190, -196, -202, -208, 213, 218, 222, 225, 227, 228, 228, 227,
		224, 221, 215, 208, 200, 189, 177, 163, 146, 127, 106, 83,
		57, 29, -2, -36, -72, -111, -153, -197, -244, -294, -347, -401,
		-459, -519, -581, -645, -711, -779, -848, -919, -991, -1064, -1137, -1210,
		-1283, -1356, -1428, -1498, -1567, -1634, -1698, -1759, -1817, -1870, -1919, -1962,
		-2001, -2032, -2057, -2075, -2085, -2087, -2080, -2063, 2037, 2000, 1952, 1893,
		1822, 1739, 1644, 1535, 1414, 1280, 1131, 970, 794, 605, 402, 185,
		-45, -288, -545, -814, -1095, -1388, -1692, -2006, -2330, -2663, -3004, -3351,
		-3705, -4063, -4425, -4788, -5153, -5517, -5879, -6237, -6589, -6935, -7271, -7597,
		-7910, -8209, -8491, -8755, -8998, -9219, -9416, -9585, -9727, -9838, -9916, -9959,
		-9966, -9935, -9863, -9750, -9592, -9389, -9139, -8840, -8492, -8092, -7640, -7134,
		6574, 5959, 5288, 4561, 3776, 2935, 2037, 1082, 70, -998, -2122, -3300,
		-4533, -5818, -7154, -8540, -9975, -11455, -12980, -14548, -16155, -17799, -19478, -21189,
		-22929, -24694, -26482, -28289, -30112, -31947, -33791, -35640, -37489, -39336, -41176, -43006,
		-44821, -46617, -48390, -50137, -51853, -53534, -55178, -56778, -58333, -59838, -61289, -62684,
		-64019, -65290, -66494, -67629, -68692, -69679, -70590, -71420, -72169, -72835, -73415, -73908,
		-74313, -74630, -74856, -74992, 75038
	};

	/*	the window D[0..511] and the matrixing coefficients N[i][k] = cos ((16 + i) (2k + 1) pi / 64)	*/
	private static final float[] window = new float[512];
	private static final float[][] cosines = new float[64][32];

	static {
		for (int i = 0; i <= 256; i++) {
			window[i] = halfWindow[i] / 65536.0f;

			// D[512 - i] mirrors D[i], with the sign changed off the multiples of 64.
			if (i > 0) {
				// Example: i = 1 sets D[511] = -D[1]; i = 64 sets D[448] = D[64].
				window[512 - i] = (i & 63) == 0 ? window[i] : -window[i];
			}
		}

		for (int i = 0; i < 64; i++) {
			for (int k = 0; k < 32; k++) {
				cosines[i][k] = (float) Math.cos ((16 + i) * (2 * k + 1) * Math.PI / 64);
			}
		}
	}

	private final int 		channel;
	private final float 	scale;
	private final float[] 	samples = new float[32];

	/*	the vector V as a ring of 1024 values; V[0] is at offset	*/
	private final float[] 	v = new float[1024];
	private int 			offset;

	/**
	* @param channel the output channel this filter writes
	* @param scale the factor from nominal -1 to 1 to 16-bit samples
	* @param sampleRate the stream's sample rate (the filterbank is the same for all)
	*/
	public Filter (int channel, float scale, int sampleRate) {
		this.channel 	= channel;
		this.scale 		= scale;
	}

	/**
	* Sets one subband sample of the current time slot.
	*/
	public void write (float sample, int subband) {
		samples[subband] = sample;
	}

	/**
	* Appends the time slot's 32 PCM samples to out and clears the subband samples.
	*/
	public void flush (SampleOutput out) {
		// Moving the start back 64 shifts V by 64 without copying; the ring holds 16 time slots of
		// 64.
		offset = (offset - 64) & 1023;

		for (int i = 0; i < 64; i++) {
			float sum = 0.0f;

			for (int k = 0; k < 32; k++) {
				sum += cosines[i][k] * samples[k];
			}

			// offset is a multiple of 64 no greater than 960, so offset + i stays below 1024
			// without a mask.
			v[offset + i] = sum;
		}

		// U takes V[128i + j] and V[128i + 96 + j]; each PCM sample sums 16 windowed values of U.
		for (int j = 0; j < 32; j++) {
			float sum = 0.0f;

			for (int i = 0; i < 8; i++) {
				// The window index runs up to 511; the V indices wrap around the ring with the
				// mask.
				sum += v[(offset + 128 * i + j) & 1023] * window[64 * i + j];
				sum += v[(offset + 128 * i + 96 + j) & 1023] * window[64 * i + 32 + j];
			}

			// Sums that scale beyond 16 bits are clamped, not wrapped.
			int pcm = Math.round (sum * scale);

			out.append (channel, (short) (pcm > 32767 ? 32767 : pcm < -32768 ? -32768 : pcm));
			// Cleared so that a subband not written in the next slot counts as 0.
			samples[j] = 0.0f;
		}
	}
}
