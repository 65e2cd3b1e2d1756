package app.video;

/**
 * The bit reader's state over the input bytes, and the coefficients of the block being decoded.
 */
public class DctBlock {

	// look-ahead bytes: four carried over and eight refilled, read up to three beyond the last
	public byte[] iv = new byte[16];
	public byte[] data;
	// read position in data
	public int length;
	public int bitCount;
	public int bitPosition;
	/**
	 * Sixty-four coefficients, one 8 by 8 block.
	 */
	public short[] coefficients = new short[64];

}
