package app.video;

/**
 * DC and AC prediction stores of the intra blocks, one row and column of border on top and left,
 * for pictures of up to 36 by 45 macroblocks.
 */
public class MacroblockState {

	// DC values of the luma blocks; Frame2 initialises them as blockModes
	public int[][] width = new int[73][91];
	/**
	 * 73 by 91 is 2 × 36 + 1 by 2 × 45 + 1: two luma blocks per macroblock each way plus the
	 * border. blockModes is the same array, not a copy.
	 */
	public int[][] blockModes = width;

	// DC values of the two chroma blocks; Frame2 initialises them as macroblockCodes
	public int[][][] frame = new int[2][37][46];
	/**
	 * 37 by 46 is one block per macroblock each way plus the border; macroblockCodes is the same
	 * array, not a copy.
	 */
	public int[][][] macroblockCodes = frame;

	// first row (A) and first column (B) of AC levels of the luma and chroma blocks
	public int[][][] predCoefA = new int[73][91][7];
	/**
	 * Seven levels per block: the AC terms of the row or column, without DC.
	 */
	public int[][][] predCoefB = new int[73][91][7];
	public int[][][][] chromaCoefA = new int[2][37][46][7];
	public int[][][][] chromaCoefB = new int[2][37][46][7];

	// 1 when the last block was predicted from above, 0 from the left
	public int sideFlag;

}
