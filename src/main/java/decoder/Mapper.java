package decoder;

import java.util.Arrays;

/**
 * The Layer III decoder (ISO 11172-3, and ISO 13818-3 for the low sampling rates of MPEG-2 and
 * MPEG-2.5): side information, main data through the bit reservoir, scale factors, Huffman
 * values, requantisation, short block reordering, stereo processing, alias reduction, IMDCT with
 * overlap-add and the synthesis filters. One instance serves a whole stream, since the reservoir
 * and the overlap carry over from frame to frame.
 */
final class Mapper implements Block {

	/**	widths of the 22 long scale factor bands: 44.1, 48, 32 kHz; 22.05, 24, 16 kHz; 11.025, 12, 8 kHz */
	private static final int[][] LONG_WIDTHS;

	/**	widths of the 13 short scale factor bands, same rates */
	private static final int[][] SHORT_WIDTHS;

	static {
		// Rows 3 and 5 to 7 share this array. Every long row sums to 576 lines and every short row
		// to 192, one window's share, and the running sums in the constructor rely on that.
		int[] lsf = {6, 6, 6, 6, 6, 6, 8, 10, 12, 14, 16, 20, 24, 28, 32, 38, 46, 52, 60, 68, 58, 54};
		int[] lsfShort = {4, 4, 4, 6, 8, 10, 12, 14, 18, 24, 30, 40, 18};

		LONG_WIDTHS = new int[][] {
			{4, 4, 4, 4, 4, 4, 6, 6, 8, 8, 10, 12, 16, 20, 24, 28, 34, 42, 50, 54, 76, 158},
			{4, 4, 4, 4, 4, 4, 6, 6, 6, 8, 10, 12, 16, 18, 22, 28, 34, 40, 46, 54, 54, 192},
			{4, 4, 4, 4, 4, 4, 6, 6, 8, 10, 12, 16, 20, 24, 30, 38, 46, 56, 68, 84, 102, 26},
			lsf,
			{6, 6, 6, 6, 6, 6, 8, 10, 12, 14, 16, 18, 22, 26, 32, 38, 46, 54, 62, 70, 76, 36},
			lsf, lsf, lsf,
			{12, 12, 12, 12, 12, 12, 16, 20, 24, 28, 32, 40, 48, 56, 64, 76, 90, 2, 2, 2, 2, 2}
		};
		SHORT_WIDTHS = new int[][] {
			{4, 4, 4, 4, 6, 8, 10, 12, 14, 18, 22, 30, 56},
			{4, 4, 4, 4, 6, 6, 10, 12, 14, 16, 20, 26, 66},
			{4, 4, 4, 4, 6, 8, 12, 16, 20, 26, 34, 42, 12},
			{4, 4, 4, 6, 6, 8, 10, 14, 18, 26, 32, 42, 18},
			{4, 4, 4, 6, 8, 10, 12, 14, 18, 24, 32, 44, 12},
			lsfShort, lsfShort, lsfShort,
			{8, 8, 8, 12, 16, 20, 24, 28, 36, 2, 2, 2, 26}
		};
	}

	/**
	 * These are added to long scale factors 0 to 21 when preflag is set.
	 */
	private static final int[] PRETAB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 3, 3, 3, 2, 0};

	/**	MPEG-1 scale factor lengths slen1, slen2 by scalefac_compress */
	private static final int[][] SLEN = {
		{0, 0, 0, 0, 3, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4},
		{0, 1, 2, 3, 0, 1, 2, 3, 1, 2, 3, 1, 2, 3, 2, 3}
	};

	/**	MPEG-2 scale factors per length group, by table, then long, short, mixed blocks */
	private static final int[][][] PARTITIONS = {
		{{6, 5, 5, 5}, {9, 9, 9, 9}, {6, 9, 9, 9}},
		{{6, 5, 7, 3}, {9, 9, 12, 6}, {6, 9, 12, 6}},
		{{11, 10, 0, 0}, {18, 18, 0, 0}, {15, 18, 0, 0}},
		{{7, 7, 7, 0}, {12, 12, 12, 0}, {6, 15, 12, 0}},
		{{6, 6, 6, 3}, {12, 9, 9, 6}, {6, 12, 9, 6}},
		{{8, 8, 5, 0}, {15, 12, 9, 0}, {6, 18, 9, 0}}
	};

	/**
	 * The largest magnitude is 15 plus 13 linbits of all ones, 15 + 8191 = 8206, which is the last
	 * index.
	 */
	private static final float[] POW43 = new float[8207];

	/**
	 * cs = 1 / sqrt(1 + c^2) and ca = c / sqrt(1 + c^2) for the eight butterfly coefficients c
	 * below.
	 */
	private static final float[] ALIAS_CS = new float[8];
	private static final float[] ALIAS_CA = new float[8];

	/**	windows of block types 0 to 3; type 2 holds the 12-point short window */
	private static final float[][] WINDOWS = new float[4][36];

	private static final float[] COS_LONG = new float[36 * 18];
	private static final float[] COS_SHORT = new float[12 * 6];

	/**	MPEG-1 intensity stereo factors of the left and right channel by position 0 to 6 */
	private static final float[][] INTENSITY = new float[2][7];

	/**	MPEG-2 intensity stereo factors by intensity_scale, position 0 to 15, left and right */
	private static final float[][][] INTENSITY_LSF = new float[2][16][2];

	private static final float SQRT_HALF = (float) Math.sqrt (0.5);

	static {
		double[] c = {-0.6, -0.535, -0.33, -0.185, -0.095, -0.041, -0.0142, -0.0037};
		int i;

		for (i = 0; i < POW43.length; ++i) {
			POW43[i] = (float) Math.pow (i, 4.0 / 3.0);
		}
		for (i = 0; i < 8; ++i) {
			double root = Math.sqrt (1.0 + c[i] * c[i]);
			ALIAS_CS[i] = (float) (1.0 / root);
			ALIAS_CA[i] = (float) (c[i] / root);
		}
		for (i = 0; i < 36; ++i) {
			double sine = Math.sin (Math.PI / 36 * (i + 0.5));

			WINDOWS[0][i] = (float) sine;
			// Type 1 is the long sine rising, then flat, then the short window's falling half,
			// then zeros. Type 3 below is its mirror.
			WINDOWS[1][i] = (float) (i < 18 ? sine : i < 24 ? 1.0
					: i < 30 ? Math.sin (Math.PI / 12 * (i - 17.5)) : 0.0);
			WINDOWS[3][i] = (float) (i < 6 ? 0.0 : i < 12 ? Math.sin (Math.PI / 12 * (i - 5.5))
					: i < 18 ? 1.0 : sine);
			for (int k = 0; k < 18; ++k) {
				// This is the IMDCT of 18 lines to 36 samples, cos(pi / 72 (2i + 1 + 18)(2k + 1)).
				// The short one below has 12 samples with offset 6.
				COS_LONG[i * 18 + k] = (float) Math.cos (Math.PI / 72 * (2 * i + 19) * (2 * k + 1));
			}
		}
		for (i = 0; i < 12; ++i) {
			WINDOWS[2][i] = (float) Math.sin (Math.PI / 12 * (i + 0.5));
			for (int k = 0; k < 6; ++k) {
				COS_SHORT[i * 6 + k] = (float) Math.cos (Math.PI / 24 * (2 * i + 7) * (2 * k + 1));
			}
		}
		for (i = 0; i < 7; ++i) {
			double sine = Math.sin (Math.PI / 12 * i);
			double cosine = Math.cos (Math.PI / 12 * i);

			// sin / (sin + cos) equals tan / (1 + tan) for the ratio tan(pos pi / 12), but it
			// stays finite at position 6, where left gets 1 and right about 0.
			INTENSITY[0][i] = (float) (sine / (sine + cosine));
			INTENSITY[1][i] = (float) (cosine / (sine + cosine));
		}
		for (i = 0; i < 16; ++i) {
			for (int scale = 0; scale < 2; ++scale) {
				// Odd positions lower the left channel, even ones the right, by i0 = 2^(-1/4)
				// (intensity_scale 0) or 2^(-1/2) per step.
				double factor = Math.pow (2.0, -0.25 * (scale + 1) * ((i + 1) >> 1));

				INTENSITY_LSF[scale][i][0] = (float) ((i & 1) != 0 ? factor : 1.0);
				INTENSITY_LSF[scale][i][1] = (float) ((i & 1) != 0 ? 1.0 : factor);
			}
		}
	}

	private final Cursor2 cursor;
	private final Header header;
	private final Filter[] filters;
	private final SampleOutput output;

	private final BitReader reservoir;
	private final BufferPair sideInfo;
	private final TableHolder[] bandTables;
	private TableHolder bands;

	/**	reservoir bytes stored before the current frame's main data, less the counts dropped */
	private int frameStart;

	private final int[] values = new int[576];
	private final float[][] spectrum = new float[2][576];
	private final float[][] overlap = new float[2][576];
	private final float[] reordered = new float[576];
	private final float[] raw = new float[36];
	private final int[][] scalefacL = new int[2][22];
	private final int[][][] scalefacS = new int[2][13][3];

	/**	MPEG-2: the right channel's illegal intensity position per long and short band */
	private final int[] limitL = new int[22];
	private final int[] limitS = new int[13];

	/**	intensity position per spectral line, -1 where intensity stereo does not apply */
	private final int[] positions = new int[576];

	/**
	 * @param right		null for a single channel stream
	 * @param which		the channels to decode; Decoder passes 0, both
	 */
	public Mapper (Cursor2 cursor, Header header, Filter left, Filter right,
			SampleOutput output, int which) {

		this.cursor = cursor;
		this.header = header;
		// filters[1] is null for mono, and only filters below the channel count are used.
		this.filters = new Filter[] {left, right};
		this.output = output;
		this.reservoir = new BitReader ();
		this.sideInfo = new BufferPair ();
		this.bandTables = new TableHolder[9];

		for (int r = 0; r < 9; ++r) {
			int[] l = new int[23];
			int[] s = new int[14];

			for (int b = 0; b < 22; ++b) {
				// The running sums give the band starts. l[22] is 576 and s[13] is 192, because
				// the rows sum to those totals.
				l[b + 1] = l[b] + LONG_WIDTHS[r][b];
			}
			for (int b = 0; b < 13; ++b) {
				s[b + 1] = s[b] + SHORT_WIDTHS[r][b];
			}
			bandTables[r] = new TableHolder (this, l, s);
		}
	}

	/**
	 * Decodes the current frame: its two granules (MPEG-1) or one (MPEG-2, 2.5) go through the
	 * filters as 18 time slots each.
	 */
	public void decodeFrame () {
		int mode = header.getMode ();
		int channels = (mode == 3) ? 1 : 2;
		int version = header.getVersion ();
		boolean lsf = version != 1;
		int ch;

		// Version 1 (MPEG-1) picks rows 0 to 2, version 0 picks rows 3 to 5, and any other version
		// picks rows 6 to 8.
		bands = bandTables[header.getSampleRateIndex () + (version == 1 ? 0 : version == 0 ? 3 : 6)];

		// Side info comes right after the header and must be read before this frame's main data
		// bytes are moved into the reservoir.
		readSideInfo (channels, lsf);

		int slots = header.getSlots ();
		for (int i = 0; i < slots; ++i) {
			reservoir.writeByte (cursor.readBits (8));
		}

		// The main data begins main_data_begin bytes before this frame's bytes; what lies between
		// the last granule's end and there is skipped. When the reservoir does not reach back so
		// far (a stream cut in), the frame decodes as silence.
		int mainDataEnd = reservoir.getBitCount () >>> 3;
		// The last granule may end inside a byte. Its remaining bits are skipped and that byte
		// counts as used.
		int flush = reservoir.getBitCount () & 7;

		if (flush != 0) {
			reservoir.readBits (8 - flush);
			++mainDataEnd;
		}

		// This is the number of bytes from the read position to this frame's main data. For
		// example, frameStart 1000, main_data_begin 200 and reading up to 750 give 50.
		int discard = frameStart - mainDataEnd - sideInfo.first;
		boolean missing = discard < 0;

		// frameStart is raised only after discard is computed, because discard needs the count
		// before this frame's bytes.
		frameStart += slots;

		// Going back the whole buffer keeps the read position and lowers the counts.
		if (mainDataEnd > 4096) {
			frameStart -= 4096;
			reservoir.rewindBytes (4096);
		}
		for (; discard > 0; --discard) {
			reservoir.readBits (8);
		}

		for (int gr = 0; gr < (lsf ? 1 : 2); ++gr) {
			for (ch = 0; ch < channels; ++ch) {
				Buffer.Granule g = sideInfo.pair[ch].granules[gr];

				if (missing) {
					Arrays.fill (spectrum[ch], 0.0f);
				} else {
					// part2_3_length counts scale factor and Huffman bits together, so its end is
					// measured from before the scale factors.
					int start = reservoir.getBitCount ();

					if (lsf) {
						// The right channel is intensity coded in joint stereo (mode 1) when the
						// intensity bit of mode_extension is set.
						readScaleFactorsLsf (ch, g, mode == 1 && ch == 1
								&& (header.getModeExtension () & 1) != 0);
					} else {
						readScaleFactors (ch, gr, g);
					}
					readValues (g, start + g.partLength);
					requantize (ch, g, lsf);
				}
			}

			// This runs after both channels are requantised and before reorder, because it finds
			// the short windows in the band by band layout.
			if (mode == 1) {
				stereo (sideInfo.pair[0].granules[gr], lsf);
			}

			for (ch = 0; ch < channels; ++ch) {
				Buffer.Granule g = sideInfo.pair[ch].granules[gr];
				float[] xr = spectrum[ch];

				reorder (xr, g);
				antialias (xr, g);
				hybrid (xr, overlap[ch], g);

				for (int slot = 0; slot < 18; ++slot) {
					for (int sb = 0; sb < 32; ++sb) {
						// Each time slot feeds the filter one sample of every subband, and those
						// samples are stored 18 apart.
						filters[ch].write (xr[sb * 18 + slot], sb);
					}
					filters[ch].flush (output);
				}
			}
		}
	}

	private void readSideInfo (int channels, boolean lsf) {
		int ch;

		// main_data_begin is 9 bits in MPEG-1 and 8 in MPEG-2 and 2.5. The private bits after it
		// are read only to move on.
		sideInfo.first = cursor.readBits (lsf ? 8 : 9);
		sideInfo.second = cursor.readBits (lsf ? channels : channels == 1 ? 5 : 3);

		if (!lsf) {
			for (ch = 0; ch < channels; ++ch) {
				for (int band = 0; band < 4; ++band) {
					sideInfo.pair[ch].scfsi[band] = cursor.readBits (1);
				}
			}
		}

		for (int gr = 0; gr < (lsf ? 1 : 2); ++gr) {
			for (ch = 0; ch < channels; ++ch) {
				Buffer.Granule g = sideInfo.pair[ch].granules[gr];

				g.partLength = cursor.readBits (12);
				g.bigValues = cursor.readBits (9);
				g.globalGain = cursor.readBits (8);
				g.scalefacCompress = cursor.readBits (lsf ? 9 : 4);
				g.windowSwitching = cursor.readBits (1) != 0;

				if (g.windowSwitching) {
					g.blockType = cursor.readBits (2);
					g.mixed = cursor.readBits (1) != 0;
					g.tableSelect[0] = cursor.readBits (5);
					g.tableSelect[1] = cursor.readBits (5);
					g.tableSelect[2] = 0;
					for (int w = 0; w < 3; ++w) {
						g.subblockGain[w] = cursor.readBits (3);
					}
				} else {
					g.blockType = 0;
					g.mixed = false;
					for (int r = 0; r < 3; ++r) {
						g.tableSelect[r] = cursor.readBits (5);
						g.subblockGain[r] = 0;
					}
					g.region0Count = cursor.readBits (4);
					g.region1Count = cursor.readBits (3);
				}

				// MPEG-2 side info has no preflag. It starts at 0 each frame, and
				// readScaleFactorsLsf may set it to 1.
				g.preflag = lsf ? 0 : cursor.readBits (1);
				g.scalefacScale = cursor.readBits (1);
				g.count1Table = cursor.readBits (1);
			}
		}
	}

	/**
	 * MPEG-1 scale factors; a long block's second granule keeps the first granule's factors of
	 * the band groups whose scfsi bit is set.
	 */
	private void readScaleFactors (int ch, int gr, Buffer.Granule g) {
		int slen1 = SLEN[0][g.scalefacCompress];
		int slen2 = SLEN[1][g.scalefacCompress];
		int sfb;

		if (g.windowSwitching && g.blockType == 2) {
			sfb = 0;
			if (g.mixed) {
				for (; sfb < 8; ++sfb) {
					scalefacL[ch][sfb] = reservoir.readBits (slen1);
				}
				// A mixed block's short factors start at band 3, above its 8 long bands.
				sfb = 3;
			}
			for (; sfb < 12; ++sfb) {
				for (int w = 0; w < 3; ++w) {
					// Bands 0 to 5 use slen1 and bands 6 to 11 use slen2. Band 12 has no factor
					// and is cleared below.
					scalefacS[ch][sfb][w] = reservoir.readBits (sfb < 6 ? slen1 : slen2);
				}
			}
			Arrays.fill (scalefacS[ch][12], 0);
		} else {
			// The scfsi groups are bands 0 to 5, 6 to 10, 11 to 15 and 16 to 20, and the first two
			// use slen1. Band 21 carries no factor.
			int[] groups = {0, 6, 11, 16, 21};

			for (int group = 0; group < 4; ++group) {
				// With scfsi set, granule 1 skips the group and keeps what granule 0 left in
				// scalefacL.
				if (gr == 0 || sideInfo.pair[ch].scfsi[group] == 0) {
					for (sfb = groups[group]; sfb < groups[group + 1]; ++sfb) {
						scalefacL[ch][sfb] = reservoir.readBits (group < 2 ? slen1 : slen2);
					}
				}
			}
			scalefacL[ch][21] = 0;
		}
	}

	/**
	 * MPEG-2 scale factors: scalefac_compress gives four lengths and picks how many factors each
	 * length serves; the intensity-coded right channel has its own tables.
	 */
	private void readScaleFactorsLsf (int ch, Buffer.Granule g, boolean intensityRight) {
		int c = g.scalefacCompress;
		int[] slen;
		int table;

		if (!intensityRight) {
			if (c < 400) {
				// For example, c = 100: c >> 4 = 6 gives 1 and 1, (c & 15) >> 2 = 1 and c & 3 = 0,
				// so the lengths are {1, 1, 1, 0}.
				slen = new int[] {(c >> 4) / 5, (c >> 4) % 5, (c & 15) >> 2, c & 3};
				table = 0;
			} else if (c < 500) {
				c -= 400;
				slen = new int[] {(c >> 2) / 5, (c >> 2) % 5, c & 3, 0};
				table = 1;
			} else {
				c -= 500;
				slen = new int[] {c / 3, c % 3, 0, 0};
				table = 2;
				g.preflag = 1;
			}
		} else {
			// The low bit is intensity_scale, which stereo() reads from the same field.
			c >>= 1;
			if (c < 180) {
				slen = new int[] {c / 36, (c % 36) / 6, c % 6, 0};
				table = 3;
			} else if (c < 244) {
				c -= 180;
				slen = new int[] {(c & 63) >> 4, (c & 15) >> 2, c & 3, 0};
				table = 4;
			} else {
				c -= 244;
				slen = new int[] {c / 3, c % 3, 0, 0};
				table = 5;
			}
		}

		boolean shortBlocks = g.windowSwitching && g.blockType == 2;
		int kind = shortBlocks ? (g.mixed ? 2 : 1) : 0;
		// In a mixed block the first six factors are long bands, the rest short from band 3.
		int longCount = kind == 0 ? 22 : kind == 2 ? 6 : 0;
		int shortFirst = kind == 2 ? 3 : 0;
		int k = 0;

		scalefacL[ch][21] = 0;
		Arrays.fill (scalefacS[ch][12], 0);

		for (int group = 0; group < 4; ++group) {
			// This is the largest value the length can hold. A length of 0 gives limit 0, so such
			// a band is never marked.
			int limit = (1 << slen[group]) - 1;

			// Each row of a table sums to 21 long factors, 36 short ones (12 bands times 3), or 6
			// long plus 27 short for a mixed block.
			for (int n = 0; n < PARTITIONS[table][kind][group]; ++n, ++k) {
				int value = reservoir.readBits (slen[group]);

				if (k < longCount) {
					scalefacL[ch][k] = value;
					limitL[k] = limit;
				} else {
					// Short factors come three at a time, one per window. In a mixed block, k = 6
					// is band 3, window 0.
					int sfb = (k - longCount) / 3 + shortFirst;

					scalefacS[ch][sfb][(k - longCount) % 3] = value;
					// Channel 1 is read after channel 0, so stereo() finds the right channel's
					// limits here.
					limitS[sfb] = limit;
				}
			}
		}
	}

	/**
	 * Huffman values of a granule and channel: big values in three regions, count1 quadruples up
	 * to the end of part2_3, then zeros.
	 */
	private void readValues (Buffer.Granule g, int end) {
		int[] l = bands.l;
		// big_values counts pairs. Its 9 bits could reach 1022 lines, so the count is capped at
		// 576.
		int bigEnd = Math.min (g.bigValues * 2, 576);
		int region1;
		int region2;
		int i;

		if (g.windowSwitching) {
			region1 = (g.blockType == 2) ? 3 * bands.s[3] : l[8];
			region2 = 576;
		} else {
			region1 = l[g.region0Count + 1];
			// Region 0 has region0_count + 1 bands and region 1 has region1_count + 1. The cap
			// keeps the index inside l.
			region2 = l[Math.min (g.region0Count + g.region1Count + 2, 22)];
		}

		for (i = 0; i < bigEnd; i += 2) {
			int table = g.tableSelect[i < region1 ? 0 : i < region2 ? 1 : 2];
			int pair = HuffmanTables.decode (reservoir, table);

			values[i] = value (pair >> 4, HuffmanTables.LINBITS[table]);
			values[i + 1] = value (pair & 15, HuffmanTables.LINBITS[table]);
		}

		// i <= 572 leaves room for four values. Quadruples stop at the end of part2_3.
		while (i <= 572 && reservoir.getBitCount () < end) {
			int quad = HuffmanTables.decode (reservoir, 32 + g.count1Table);

			for (int b = 3; b >= 0; --b) {
				values[i++] = value ((quad >> b) & 1, 0);
			}
		}

		// After this step the position is exactly at end, so the next granule's scale factors
		// start in the right place.
		int over = reservoir.getBitCount () - end;

		if (over > 0) {
			// A quadruple that runs past the end is dropped.
			reservoir.rewindBits (over);
			// Only a quadruple is dropped, and its values are zeroed below. If the big values
			// themselves ran over, nothing is undone.
			if (i > bigEnd) {
				i -= 4;
			}
		} else if (over < 0) {
			reservoir.readBits (-over);
		}

		for (; i < 576; ++i) {
			values[i] = 0;
		}
	}

	private int value (int x, int linbits) {
		// The escape bits come before the sign bit, and a zero value has no sign bit.
		if (x == 15 && linbits != 0) {
			x += reservoir.readBits (linbits);
		}
		if (x != 0 && reservoir.readBit () != 0) {
			x = -x;
		}
		return x;
	}

	/**
	 * xr = sign(is) |is|^(4/3) 2^((global_gain - 210) / 4) 2^-(scale factor shift), with
	 * subblock gain for short windows and pretab for long bands.
	 */
	private void requantize (int ch, Buffer.Granule g, boolean lsf) {
		float[] xr = spectrum[ch];
		int[] l = bands.l;
		int[] s = bands.s;
		// Each scale factor step is 2^-0.5 with scalefac_scale 0 and 2^-1 with scalefac_scale 1.
		double shift = (g.scalefacScale == 0) ? 0.5 : 1.0;
		// global_gain 210 gives 2^0 = 1, and each step above it multiplies by 2^(1/4).
		double gain = 0.25 * (g.globalGain - 210);
		boolean shortBlocks = g.windowSwitching && g.blockType == 2;
		// A mixed block's long part covers 36 lines, for example l[8] = 36 at 44.1 kHz and l[6] =
		// 36 at 22.05 kHz.
		int longBands = !shortBlocks ? 22 : g.mixed ? (lsf ? 6 : 8) : 0;
		int i;

		for (int sfb = 0; sfb < longBands; ++sfb) {
			double factor = Math.pow (2.0, gain
					- shift * (scalefacL[ch][sfb] + g.preflag * PRETAB[sfb]));

			for (i = l[sfb]; i < l[sfb + 1]; ++i) {
				xr[i] = scale (values[i], factor);
			}
		}

		if (shortBlocks) {
			for (int sfb = g.mixed ? 3 : 0; sfb < 13; ++sfb) {
				int width = s[sfb + 1] - s[sfb];

				// A short band holds its three windows one after another, width lines each,
				// starting at 3 * s[sfb].
				i = 3 * s[sfb];
				for (int w = 0; w < 3; ++w) {
					// Each subblock_gain step divides by 4.
					double factor = Math.pow (2.0, gain - 2 * g.subblockGain[w]
							- shift * scalefacS[ch][sfb][w]);

					for (int j = 0; j < width; ++j, ++i) {
						xr[i] = scale (values[i], factor);
					}
				}
			}
		}
	}

	private static float scale (int value, double factor) {
		return (float) (value < 0 ? -POW43[-value] * factor : POW43[value] * factor);
	}

	/**
	 * Joint stereo: intensity stereo above the right channel's last nonzero band (long bands, or
	 * each short window), mid/side elsewhere when on.
	 */
	private void stereo (Buffer.Granule g, boolean lsf) {
		int extension = header.getModeExtension ();
		float[] left = spectrum[0];
		float[] right = spectrum[1];
		int[] l = bands.l;
		int[] s = bands.s;
		int sfb;

		// positions is reset each granule, and only the bands marked below get intensity stereo.
		Arrays.fill (positions, -1);

		if ((extension & 1) != 0) {
			int longBands = 22;

			if (g.windowSwitching && g.blockType == 2) {
				int first = g.mixed ? 3 : 0;

				longBands = g.mixed ? (lsf ? 6 : 8) : 0;
				for (int w = 0; w < 3; ++w) {
					// Each window is scanned from the top down to the right channel's highest
					// nonzero band, and every band above it is marked. If all are zero, marking
					// starts at first.
					for (sfb = 12; sfb >= first; --sfb) {
						int width = s[sfb + 1] - s[sfb];

						if (!zero (right, 3 * s[sfb] + w * width, width)) {
							// The long bands of a mixed block count only when all windows end
							// below the short part.
							longBands = 0;
							break;
						}
					}
					for (++sfb; sfb < 13; ++sfb) {
						int width = s[sfb + 1] - s[sfb];
						// The last band has no factor of its own and takes the one below.
						int band = sfb < 12 ? sfb : 11;

						// MPEG-1 positions 0 to 6 are valid, as INTENSITY holds seven.
						mark (3 * s[sfb] + w * width, width, scalefacS[1][band][w],
								lsf ? limitS[band] : 7);
					}
				}
			}

			// The loop has no body. It only moves sfb down past long bands whose right lines are
			// all zero.
			for (sfb = longBands - 1; sfb >= 0 && zero (right, l[sfb], l[sfb + 1] - l[sfb]); --sfb) {
			}
			for (++sfb; sfb < longBands; ++sfb) {
				// Band 21 has no factor and takes band 20's.
				int band = sfb < 21 ? sfb : 20;

				mark (l[sfb], l[sfb + 1] - l[sfb], scalefacL[1][band], lsf ? limitL[band] : 7);
			}
		}

		boolean midSide = (extension & 2) != 0;
		// intensity_scale is the low bit of the right channel's scalefac_compress. Only the MPEG-2
		// factors use it, and MPEG-2 has one granule.
		int scale = sideInfo.pair[1].granules[0].scalefacCompress & 1;

		for (int i = 0; i < 576; ++i) {
			float a = left[i];
			int p = positions[i];

			// Intensity lines rebuild both channels from the left one, and mid/side is never
			// applied to them.
			if (p >= 0) {
				left[i] = a * (lsf ? INTENSITY_LSF[scale][p][0] : INTENSITY[0][p]);
				right[i] = a * (lsf ? INTENSITY_LSF[scale][p][1] : INTENSITY[1][p]);
			} else if (midSide) {
				float b = right[i];

				// L = (M + S) / sqrt 2 and R = (M - S) / sqrt 2.
				left[i] = (a + b) * SQRT_HALF;
				right[i] = (a - b) * SQRT_HALF;
			}
		}
	}

	private static boolean zero (float[] xr, int from, int count) {
		for (int i = from; i < from + count; ++i) {
			if (xr[i] != 0.0f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Marks a band for intensity stereo unless its position is the illegal one (MPEG-1: 7 and
	 * above; MPEG-2: the largest its length can hold).
	 */
	private void mark (int from, int count, int position, int limit) {
		if (position < limit) {
			Arrays.fill (positions, from, from + count, position);
		}
	}

	/**
	 * Short windows are stored band by band, each window's lines together; the IMDCT wants the
	 * three windows' lines interleaved.
	 */
	private void reorder (float[] xr, Buffer.Granule g) {
		if (g.windowSwitching && g.blockType == 2) {
			int[] s = bands.s;
			int sfb = g.mixed ? 3 : 0;
			// Lines below start, a mixed block's long part, stay as they are.
			int start = 3 * s[sfb];

			for (; sfb < 13; ++sfb) {
				int width = s[sfb + 1] - s[sfb];
				int base = 3 * s[sfb];

				for (int w = 0; w < 3; ++w) {
					for (int j = 0; j < width; ++j) {
						reordered[base + 3 * j + w] = xr[base + w * width + j];
					}
				}
			}
			System.arraycopy (reordered, start, xr, start, 576 - start);
		}
	}

	/**
	 * Alias reduction butterflies between neighbouring subbands of long blocks (only the first
	 * two subbands of a mixed block).
	 */
	private void antialias (float[] xr, Buffer.Granule g) {
		int limit = 32;

		if (g.windowSwitching && g.blockType == 2) {
			limit = g.mixed ? 2 : 0;
		}

		for (int sb = 1; sb < limit; ++sb) {
			for (int i = 0; i < 8; ++i) {
				// Each butterfly pairs line i below the boundary at 18 * sb with line i above it,
				// 8 pairs per boundary. Limit 2 leaves only the boundary of subbands 0 and 1, and
				// limit 0 leaves none.
				int low = 18 * sb - 1 - i;
				int high = 18 * sb + i;
				float a = xr[low];
				float b = xr[high];

				xr[low] = a * ALIAS_CS[i] - b * ALIAS_CA[i];
				xr[high] = b * ALIAS_CS[i] + a * ALIAS_CA[i];
			}
		}
	}

	/**
	 * IMDCT of each subband by its block type, windowed and overlapped with the last granule's
	 * second half; odd time slots of odd subbands are negated (frequency inversion). The result
	 * replaces xr, 18 time slots per subband.
	 */
	private void hybrid (float[] xr, float[] previous, Buffer.Granule g) {
		for (int sb = 0; sb < 32; ++sb) {
			// The two lowest subbands of a mixed block use the normal long window.
			int type = (g.blockType == 2 && g.mixed && sb < 2) ? 0 : g.blockType;
			int base = sb * 18;
			int i;

			if (type == 2) {
				// The three short windows overlap-add at offsets 6, 12 and 18, covering samples 6
				// to 29, and the rest stays 0.
				Arrays.fill (raw, 0.0f);
				for (int w = 0; w < 3; ++w) {
					for (i = 0; i < 12; ++i) {
						float sum = 0.0f;

						for (int k = 0; k < 6; ++k) {
							// After reorder, line k of window w sits at 3k + w.
							sum += xr[base + 3 * k + w] * COS_SHORT[i * 6 + k];
						}
						raw[6 + 6 * w + i] += sum * WINDOWS[2][i];
					}
				}
			} else {
				for (i = 0; i < 36; ++i) {
					float sum = 0.0f;

					for (int k = 0; k < 18; ++k) {
						sum += xr[base + k] * COS_LONG[i * 18 + k];
					}
					raw[i] = sum * WINDOWS[type][i];
				}
			}

			// The first half is added to the kept second half of the last granule, and the new
			// second half is kept for the next granule, across frames.
			for (i = 0; i < 18; ++i) {
				float sample = raw[i] + previous[base + i];

				previous[base + i] = raw[i + 18];
				xr[base + i] = ((sb & i & 1) != 0) ? -sample : sample;
			}
		}
	}
}
