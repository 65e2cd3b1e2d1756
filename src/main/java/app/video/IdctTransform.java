/*
 * Performs an in-place 8x8 inverse DCT in floating point. Each of the eight rows goes through a 1D
 * transform into a shared block, then each column of that block is transformed again and rounded
 * back into the caller's array. All working storage is static and reused by every call, and the
 * tables are built on the first call.
 */
package app.video;

/**
 * IDCT 8x8 separable: un pase de IDCT 1D sobre las filas y otro sobre las columnas.
 */

public class IdctTransform {

	/**
	 * invSqrt2 is 1/√2 and each halfCos k is half of cos(k·π/16). buildTables sets them on first
	 * use, so they stay zero until then.
	 */
	private static double invSqrt2;
	private static double halfCos1;
	private static double halfCos2;
	private static double halfCos3;
	private static double halfCos4;
	private static double halfCos5;
	private static double halfCos6;
	private static double halfCos7;

	private static byte[] clipTable;

	private static double[] row = new double[0x8];
	private static double[] out = new double[0x8];
	private static double[] tmp = new double[0x8];
	private static double[][] block = new double[0x8][0x8];
	private static int initFlag;

	private static short[] target;


	//assigns values to the clip and coefficient arrays.
	private static void buildTables() {

		int bits = 0x8;

		// Shift binds looser than +, so size is 1 << 10 = 1024. Indexes 512..767 hold 0..255,
		// 768..1023 hold 255, and 0..511 stay 0.
		int size = 1 << bits + 0x2;
		int half = size / 0x2;

		int mask = (1 << bits) - 1;
		clipTable = new byte[size];

		for (int i = 0x0; i < half; i++) {
			if (i <= mask) {
				clipTable[i + half] = (byte) i;
			} else { 
				clipTable[i + half] = (byte) mask;
			}
		}
		
		invSqrt2 = 0.7071068; 
		halfCos1 = 0.4903926;
		halfCos2 = 0.4619398;
		halfCos3 = 0.4157348;
		halfCos4 = 0.3535534;
		halfCos5 = 0.2777851;
		halfCos6 = 0.1913417;
		halfCos7 = 0.0975452;
	
	}
	
	/**
	 * Reads row[0..7] and leaves the result in tmp[0..7], overwriting row and out along the way.
	 * Even inputs 0, 2, 4, 6 and odd inputs 1, 3, 5, 7 are combined separately, then joined by the
	 * final butterfly.
	 */
	private static void transform1D() {

		double s0 = row[0x1] * halfCos7;
		double s1 = row[0x7] * halfCos1;
		double s2 = row[0x7] * halfCos7;
		double s3 = row[0x1] * halfCos1;
		double s4 = row[0x5] * halfCos3;
		double s5 = row[0x3] * halfCos5;
		double s6 = row[0x3] * halfCos3;
		double s7 = row[0x5] * halfCos5;
		
		out[0x0] = (row[0x0] + row[0x4]) * halfCos4;
		out[0x1] = (row[0x0] - row[0x4]) * halfCos4;
		out[0x2] = (row[0x2] * halfCos6) - (row[0x6] * halfCos2);
		out[0x3] = (row[0x6] * halfCos6) + (row[0x2] * halfCos2);
		
		// Every s term was taken from the original inputs above, so row[4..7] can now be reused
		// for the odd results.
		row[0x4] = (s0 - s1) + (s4 - s5);
		out[0x5] = (s0 - s1) - (s4 - s5);
		out[0x6] = (s2 + s3) - (s6 + s7);
		row[0x7] = (s2 + s3) + (s6 + s7);

		row[0x5] = (out[0x6] - out[0x5]) * invSqrt2;
		row[0x6] = (out[0x6] + out[0x5]) * invSqrt2;

		row[0x0] = out[0x0] + out[0x3];
		row[0x1] = out[0x1] + out[0x2];
		row[0x2] = out[0x1] - out[0x2];
		row[0x3] = out[0x0] - out[0x3];

		for (int i = 0x0; i < 0x8 / 0x2; i++) {
			tmp[i] = row[i] + row[0x7 - i];
			tmp[0x7 - i] = row[i] - row[0x7 - i];
		}
	
	}
	
	/**
	 * Transforms the eight consecutive shorts that start at offset and stores them as row rowNo of
	 * block.
	 */
	private static void loadRow(short[] data, int rowNo, int offset) {
		for (int i = 0x0; i < 0x8; i++) {
			row[i] = data[offset++];
		}
		transform1D();
		for (int i = 0x0; i < 0x8; i++) {
			block[rowNo][i] = tmp[i];
		}
	}
	
	private static void storeColumn(int colNo, int offset, int nextRowOffset) {
			for (int i = 0x0; i < 0x8; i++) {
				row[i] = block[i][colNo];
			}
			transform1D();
			for (int i = 0x0; i < 0x8; i++) {
				// Casting truncates toward zero, so adding or subtracting 0.5 first rounds halves
				// away from zero: 2.5 gives 3 and -2.5 gives -3.
				target[offset] = (tmp[i] < 0.0) ? (short) (tmp[i] - 0.5) : (short) (tmp[i] + 0.5);
				offset += nextRowOffset;
			}
	}
	/**
	 * performs IDCT on array data and results are placed in the original
	 * short[] array.
	 * @param data short[]
	 */
	public static final void transform (short[] data) {
		int index = 0x0;
		target = data;

		if (initFlag == 0x0) {
			buildTables();
			initFlag = 0x1;
		}

		// data must hold at least 64 row-major values. Every row goes into block before any column
		// is read, and the columns write back into data, so the input is overwritten.
		for (int rowNo = 0x0; rowNo < 0x8; rowNo++) {
			loadRow(data, rowNo, index);
			index += 0x8;
		}
		
		index = 0x0;
		for (int colNo = 0x0; colNo < 0x8; colNo++) {
			storeColumn(colNo, index, 0x8);
			index++;
		}

	}
	
}
