package app.video;

/**
 * The decoder's tables: bit masks, the default quantiser matrices, the scans and the VLC tables of
 * ISO/IEC 14496-2 Annex B, each laid out as FrameDecoder looks it up.
 */
public class TableSet {

	// Table B-16 (intra) and B-17 (inter) codes without their sign bit, in order of level, run
	// (after each comma) and last (after the semicolon).
	private static final String INTRA_CODES =
		"10 110 1111 01101 01100 010101 010011 010010 0010111 00011111 00011110 00011101 " +
		"000100101 000100100 000100011 000100001 0000100001 0000100000 0000001111 0000001110 " +
		"00000000111 00000000110 00000100000 00000100001 000001010000 000001010001 000001010010, " +
		"1110 010100 0010110 00011100 000100000 000011111 0000001101 00000100010 000001010011 " +
		"000001010101, 01011 0010101 000011110 0000001100 000001010110, 010001 00011011 " +
		"000011101 0000001011, 010000 000100010 0000001010, 001101 000011100 0000001000, 0010010 " +
		"000011011 000001010100, 0010100 000011010 000001010111, 00011001 0000001001, 00011000 " +
		"00000100011, 00010111, 000011001, 000011000, 0000000111, 000001011000; 0111 001100 " +
		"00010110 000010111 0000000110 00000000101 00000000100 000001011001, 001111 000010110 " +
		"0000000101, 001110 0000000100, 0010001 00000100100, 0010000 00000100101, 0010011 " +
		"000001011010, 00010101 000001011011, 00010100, 00010011, 00011010, 000010101, " +
		"000010100, 000010011, 000010010, 000010001, 00000100110, 00000100111, 000001011100, " +
		"000001011101, 000001011110, 000001011111";

	/**
	 * Same layout as INTRA_CODES; levels here reach only 12, so they fit below a run shifted by 4.
	 */
	private static final String INTER_CODES =
		"10 1111 010101 0010111 00011111 000100101 000100100 0000100001 0000100000 00000000111 " +
		"00000000110 00000100000, 110 010100 00011110 0000001111 00000100001 000001010000, 1110 " +
		"00011101 0000001110 000001010001, 01101 000100011 0000001101, 01100 000100010 " +
		"000001010010, 01011 0000001100 000001010011, 010011 0000001011 000001010100, 010010 " +
		"0000001010, 010001 0000001001, 010000 0000001000, 0010110 000001010101, 0010101, " +
		"0010100, 00011100, 00011011, 000100001, 000100000, 000011111, 000011110, 000011101, " +
		"000011100, 000011011, 000011010, 00000100010, 00000100011, 000001010110, 000001010111; " +
		"0111 000011001 00000000101, 001111 00000000100, 001110, 001101, 001100, 0010011, " +
		"0010010, 0010001, 0010000, 00011010, 00011001, 00011000, 00010111, 00010110, 00010101, " +
		"00010100, 00010011, 000011000, 000010111, 000010110, 000010101, 000010100, 000010011, " +
		"000010010, 000010001, 0000000111, 0000000110, 0000000101, 0000000100, 00000100100, " +
		"00000100101, 00000100110, 00000100111, 000001011000, 000001011001, 000001011010, " +
		"000001011011, 000001011100, 000001011101, 000001011110, 000001011111";

	// Table B-12 codes of the motion vector magnitudes 1 to 32, without their sign bit.
	private static final String MV_CODES =
		"01 001 0001 000011 0000101 0000100 0000011 000001011 000001010 000001001 0000010001 " +
		"0000010000 0000001111 0000001110 0000001101 0000001100 0000001011 0000001010 0000001001 " +
		"0000001000 0000000111 0000000110 0000000101 0000000100 00000000111 00000000110 " +
		"00000000101 00000000100 00000000011 00000000010 000000000011 000000000010";

	// Tables B-6 and B-7 (MCBPC) by macroblock type and chroma pattern, B-8 (CBPY) by intra
	// pattern; a dash is a code FrameDecoder reads without a table.
	private static final String MCBPC_I_CODES = "- 001 010 011 0001 000001 000010 000011";
	private static final String MCBPC_P_CODES = "- 0011 0010 000101 011 0000111 0000110 000000101 " +
		"010 0000101 0000100 00000101 00011 00000100 00000011 0000011 000100 000000100 000000011 000000010";
	private static final String CBPY_CODES =
		"0011 00101 00100 1001 00011 0111 000010 1011 00010 000011 0101 1010 0100 1000 0110";

	/**
	 * Index n holds n low one bits, for n from 0 to 32.
	 */
	public int[] bitMasks = new int[33];

	// default intra and non-intra matrices, in raster order
	public int[] quantA = {
		8, 17, 18, 19, 21, 23, 25, 27, 17, 18, 19, 21, 23, 25, 27, 28,
		20, 21, 22, 23, 24, 26, 28, 30, 21, 22, 23, 24, 26, 28, 30, 32,
		22, 23, 24, 26, 28, 30, 32, 35, 23, 24, 26, 28, 30, 32, 35, 38,
		25, 26, 28, 30, 32, 35, 38, 41, 27, 28, 30, 32, 35, 38, 41, 45 };
	public int[] quantB = {
		16, 17, 18, 19, 20, 21, 22, 23, 17, 18, 19, 20, 21, 22, 23, 24,
		18, 19, 20, 21, 22, 23, 24, 25, 19, 20, 21, 22, 23, 24, 26, 27,
		20, 21, 22, 23, 25, 26, 27, 28, 21, 22, 23, 24, 26, 27, 28, 30,
		22, 23, 24, 26, 27, 28, 30, 31, 23, 24, 25, 27, 28, 30, 31, 33 };

	// zigzag scan
	public int[] scan = {
		0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
		12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };
	// alternate vertical scan, for AC prediction from the left
	public int[] scanH = {
		0, 8, 16, 24, 1, 9, 2, 10, 17, 25, 32, 40, 48, 56, 57, 49,
		41, 33, 26, 18, 3, 11, 4, 12, 19, 27, 34, 42, 50, 58, 35, 43,
		51, 59, 20, 28, 5, 13, 6, 14, 21, 29, 36, 44, 52, 60, 37, 45,
		53, 61, 22, 30, 7, 15, 23, 31, 38, 46, 54, 62, 39, 47, 55, 63 };
	// alternate horizontal scan, for AC prediction from above
	public int[] scanV = {
		0, 1, 2, 3, 8, 9, 16, 17, 10, 11, 4, 5, 6, 7, 15, 14,
		13, 12, 19, 18, 24, 25, 32, 33, 26, 27, 20, 21, 22, 23, 28, 29,
		30, 31, 34, 35, 40, 41, 48, 49, 42, 43, 36, 37, 38, 39, 44, 45,
		46, 47, 50, 51, 56, 57, 58, 59, 52, 53, 54, 55, 60, 61, 62, 63 };
	// raster index of the i-th coefficient of the first column
	public int[] permute = { 0, 8, 16, 24, 32, 40, 48, 56 };
	// chroma vector of four luma vectors: the sixteenths of their sum, rounded (Table 7-9)
	public int[] coefSumTable = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2 };

	public Size[] tableE = new Size[32];
	public Size[] tableG = new Size[256];
	public Size[] tableH = new Size[48];
	public Size[] tableK = new Size[14];
	public Size[] tableL = new Size[96];
	public Size[] tableM = new Size[124];
	public Size[] tableN = new Size[112];
	public Size[] tableO = new Size[96];
	public Size[] tableP = new Size[120];
	public Size[] tableQ = new Size[112];
	public Size[] tableR = new Size[96];
	public Size[] tableT = new Size[120];

	public TableSet () {

		for (int n = 0; n < 33; n++) {
			// Shifting a long lets n = 32 give all ones; an int shift by 32 would shift by 0 and
			// leave 0.
			bitMasks[n] = (int) ((1L << n) - 1);
		}

		String[] codes = MCBPC_I_CODES.split(" ");
		for (int i = 1; i < codes.length; i++) {
			// Entry i packs type 3 + i / 4 in the low bits and chroma pattern i % 4 from bit 4; i
			// = 5 gives 4 | 16 = 20. The dash at index 0 is left out.
			put(tableE, 6, 0, codes[i], (3 + (i >> 2)) | ((i & 3) << 4));
		}
		codes = MCBPC_P_CODES.split(" ");
		for (int i = 1; i < codes.length; i++) {
			// As for tableE, with types from 0: i = 9 gives 2 | 16 = 18. With 256 entries, only
			// 9-bit look-aheads below 256 land here.
			put(tableG, 9, 0, codes[i], (i >> 2) | ((i & 3) << 4));
		}
		codes = CBPY_CODES.split(" ");
		for (int i = 0; i < codes.length; i++) {
			// Only 48 entries: 6-bit look-aheads from 48, those starting with 11, fall outside
			// this table.
			put(tableH, 6, 0, codes[i], i);
		}

		// the leading zero is read before the lookup, so a code's look-ahead starts at its second bit
		codes = MV_CODES.split(" ");
		for (int i = 0; i < codes.length; i++) {
			for (int sign = 0; sign < 2; sign++) {
				// The stored length counts the sign bit but not the leading zero: magnitude 1,
				// code 01, becomes 10 for +1 and 11 for -1.
				String code = codes[i].substring(1) + sign;
				int value = (sign == 0) ? i + 1 : -(i + 1);
				// With these bases the high table covers look-aheads 512 to 4095 in 14 entries (4
				// bits less 2), and the low table 4 to 127 in 124 entries.
				putSplit(tableK, 4, 2, tableL, tableM, 4, code, value);
			}
		}

		// Intra levels reach 27 and need runShift 6; inter levels reach 12 and fit under 4. The
		// high tables cover look-aheads 512 to 4095 in 112 entries, the middle 128 to 511 in 96,
		// the low 8 to 127 in 120.
		putCoefficients(INTRA_CODES, 6, tableN, tableO, tableP);
		putCoefficients(INTER_CODES, 4, tableQ, tableR, tableT);
	}

	// Enters the codes of a list of last, run and level, packed last << 12 | run << runShift | level,
	// and the escape code.
	private static void putCoefficients (String list, int runShift, Size[] high, Size[] middle, Size[] low) {
		// The list must hold exactly one "; ", giving the entries for last 0 and for last 1.
		String[] lasts = list.split("; ");
		for (int last = 0; last < 2; last++) {
			String[] runs = lasts[last].split(", ");
			for (int run = 0; run < runs.length; run++) {
				String[] levels = runs[run].split(" ");
				for (int level = 1; level <= levels.length; level++) {
					// Example: the first intra code of last 1, run 1 (001111) packs to 4096 | 64 |
					// 1 = 4161.
					putSplit(high, 7, 16, middle, low, 8, levels[level - 1], (last << 12) | (run << runShift) | level);
				}
			}
		}
		// 7167 is above the largest packed value of either list, 4096 | 20 << 6 | 1 = 5377, so the
		// escape cannot be taken for a coefficient.
		putSplit(high, 7, 16, middle, low, 8, "0000011", 7167);
	}

	// Enters a code into the table FrameDecoder looks it up in by its 12-bit look-ahead: from 512
	// the high table by its first highBits bits, from 128 the middle table by its first 10 bits
	// less 32, below that the low table by all 12 bits less lowBase.
	private static void putSplit (Size[] high, int highBits, int highBase, Size[] middle, Size[] low, int lowBase, String code, int value) {
		// The code left-aligned in 12 bits: 110 gives 6 << 9 = 3072.
		int ahead = Integer.parseInt(code, 2) << (12 - code.length());
		if (ahead >= 512) {
			// Each code must fit in the bits of the table it lands in; a longer one would make the
			// shift in put negative.
			put(high, highBits, highBase, code, value);
		} else if (ahead >= 128) {
			put(middle, 10, 32, code, value);
		} else {
			put(low, 12, lowBase, code, value);
		}
	}

	// Fills every entry of a table indexed by a look-ahead of the given bits, less base, that begins
	// with the code.
	private static void put (Size[] table, int bits, int base, String code, int value) {
		// Example: code 110 in a 7-bit table less 16 starts at (6 << 4) - 16 = 80 and fills the 16
		// entries 80 to 95.
		int first = (Integer.parseInt(code, 2) << (bits - code.length())) - base;
		// One entry object is shared by every slot the code fills.
		Size entry = new Size (value, code.length());
		for (int i = 0; i < (1 << (bits - code.length())); i++) {
			table[first + i] = entry;
		}
	}

}
