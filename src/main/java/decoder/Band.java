package decoder;

/**
 * A Layer II band of one channel (ISO 11172-3 2.4.1.6, 2.4.3.3) and the base of the two-channel
 * bands: allocation tables, scale factor selection, grouping and requantisation.
 */
class Band extends Constants {

	/*	the levels each allocation code from 1 stands for, by row of the allocation tables	*/
	private static final int[][] rows = {
		{ 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535 },
		{ 3, 5, 7, 9, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 65535 },
		{ 3, 5, 7, 9, 15, 31, 65535 },
		{ 3, 5, 65535 },
		{ 3, 5, 9, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767 },
		{ 3, 5, 9, 15, 31, 63, 127 },
		{ 3, 5, 7, 9, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383 },
		{ 3, 5, 9 }
	};

	/*	the row of each subband up to sblimit: ISO 11172-3 tables 3-B.2a to d and ISO 13818-3 table B.1	*/
	static final String[] tables = {
		"000111111112222222222223333",
		"000111111112222222222223333333",
		"44555555",
		"445555555555",
		"666655555557777777777777777777"
	};

	/*	requantised samples of the grouped codes of 3, 5 and 9 levels, three per code	*/
	private static final float[][] groups = { group (3, 5), group (5, 7), group (9, 10) };

	/*	the groups of three samples read so far, and the band's subband number	*/
	protected int 			granule;
	protected int 			position;
	protected int 			bandCode;
	protected int 			bandShift;
	protected int 			index;
	protected float 		scaleLow;
	protected float 		scaleMid;
	protected float 		scaleHigh;
	protected float[][] 	lookupTables 	= new float[2][];
	protected float[] 		levels 			= new float[3];
	protected float[] 		biases 			= new float[] { 0.0f };
	protected float[] 		gains 			= new float[] { 0.0f };
	protected float[] 		factors 		= new float[] { 0.0f };
	protected int[] 		widths 			= new int[] { 0 };

	public Band (int sbindex) {
		this.position = sbindex;
	}

	/**
	* The three samples of every code of the given bits, the first sample in the lowest digit.
	*/
	private static float[] group (int steps, int bits) {
		// Three floats for each of the 2^bits codes; codes above steps^3 still get entries, their
		// third digit taken modulo steps. Example, steps 3: code 5 has digits 2, 1, 0 and gives
		// 2/3, 0, -2/3.
		float[] table = new float[3 << bits];

		for (int code = 0, n = 0; code < 1 << bits; code++) {
			for (int v = code, k = 0; k < 3; k++, v /= steps) {
				table[n++] = (float) (2 * (v % steps) - steps + 1) / steps;
			}
		}

		return table;
	}

	/**
	* @return the bits of this band's allocation code
	*/
	protected final int bitWidth (Header header) {
		int row = tables[header.getTable ()].charAt (position) - '0';

		// With code 0 added, a row of 15 levels gives 16 codes in 4 bits; 7 levels need 3 bits and
		// 3 levels need 2.
		return 32 - Integer.numberOfLeadingZeros (rows[row].length);
	}

	/**
	* Sets how the samples of one channel's allocation are read: a table of grouped samples, or the
	* bits of each sample and the factor, bias and gain that requantise it as
	* (code * factor - 1 + bias) * gain.
	*/
	protected final void configure (Header header, int allocation, int channel, float[] factor,
			int[] width, float[] gain, float[] bias) {

		int row = tables[header.getTable ()].charAt (position) - '0';
		// allocation must be at least 1; only a band whose code is not 0 is configured.
		int steps = rows[row][allocation - 1];

		lookupTables[channel] = steps == 3 ? groups[0] : steps == 5 ? groups[1]
				: steps == 9 ? groups[2] : null;

		if (lookupTables[channel] != null) {
			// 5, 7 and 10 bits hold 3^3 = 27, 5^3 = 125 and 9^3 = 729 codes.
			width[0] = steps == 3 ? 5 : steps == 5 ? 7 : 10;
		} else {
			// Example, 7 levels: 3 bits, factor 0.25, gain 8/7; code 0 gives (0 - 1 + 0.25) × 8/7
			// = -6/7 and code 6 gives 6/7.
			width[0] = 32 - Integer.numberOfLeadingZeros (steps);
			factor[0] = 2.0f / (steps + 1);
			bias[0] = factor[0];
			gain[0] = (steps + 1.0f) / steps;
		}
	}

	public void readAllocation (Cursor2 context, Header header, Spectrum entropyState) {
		int bits = bitWidth (header);
		// A code of 0 means the band carries no scale factors and no samples in this frame.
		bandCode = context.readBits (bits);

		if (entropyState != null) {
			entropyState.record (bandCode, bits);
		}
	}

	/**
	* Reads the scale factor selection information.
	*/
	public void readBandHeader (Cursor2 context, Spectrum entropyState) {
		if (bandCode != 0) {
			// Read only for bands with an allocation, the same condition readGains uses.
			bandShift = context.readBits (2);

			if (entropyState != null) {
				entropyState.record (bandShift, 2);
			}
		}
	}

	/**
	* Reads the scale factors of the frame's three parts: three, or as the selection shares them.
	*/
	public void readGains (Cursor2 context, Header header) {
		if (bandCode != 0) {
			scaleLow = scaleFactors[context.readBits (6)];

			// All four values of the two bits are handled: 0 reads three factors, 1 and 3 read
			// two, 2 reads one.
			switch (bandShift) {
				case 0 :
					scaleMid = scaleFactors[context.readBits (6)];
					scaleHigh = scaleFactors[context.readBits (6)];
					break;
				case 1 :
					scaleMid = scaleLow;
					scaleHigh = scaleFactors[context.readBits (6)];
					break;
				case 2 :
					scaleMid = scaleLow;
					scaleHigh = scaleLow;
					break;
				case 3 :
					scaleMid = scaleFactors[context.readBits (6)];
					scaleHigh = scaleMid;
					break;
			}

			configure (header, bandCode, 0, factors, widths, gains, biases);
		}
	}

	public boolean readCoefficients (Cursor2 context) {
		if (bandCode != 0) {
			if (lookupTables[0] != null) {
				// One code yields three samples, at three times its value in the group table.
				int code = 3 * context.readBits (widths[0]);

				levels[0] = lookupTables[0][code];
				levels[1] = lookupTables[0][code + 1];
				levels[2] = lookupTables[0][code + 2];
			} else {
				// Bias and gain are applied when the sample is written.
				levels[0] = context.readBits (widths[0]) * factors[0] - 1.0f;
				levels[1] = context.readBits (widths[0]) * factors[0] - 1.0f;
				levels[2] = context.readBits (widths[0]) * factors[0] - 1.0f;
			}
		}

		index = 0;
		// granule counts the calls; a Layer II frame has 12 per band.
		return ++granule == 12;
	}

	public boolean writeSamples (int channel, Filter leftChannel, Filter rightChannel) {
		// A one-channel band writes nothing when only the right channel, 2, is asked for.
		if (bandCode != 0 && channel != 2) {
			float sample = levels[index];

			if (lookupTables[0] == null) {
				sample = (sample + biases[0]) * gains[0];
			}

			// The groups 1 to 4, 5 to 8 and 9 to 12 take the first, second and third scale factor.
			if (granule <= 4) {
				sample *= scaleLow;
			} else if (granule <= 8) {
				sample *= scaleMid;
			} else {
				sample *= scaleHigh;
			}

			leftChannel.write (sample, position);
		}

		// True after the third sample of the group.
		return ++index == 3;
	}
}
