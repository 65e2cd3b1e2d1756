package decoder;

/**
 * A circular bit buffer of 32768 entries, one bit per int; write and read positions wrap with the
 * mask 0x7fff.
 */
final class BitReader {

	private int writePosition;

	private int bitCount;

	private int readPosition;

	private final int[] historyBuffer;

	public BitReader() {
		this.historyBuffer = new int[32768];
	}

	/**
	 * Devuelve el número de bits leídos.
	 * 
	 * @return el número de bits leídos.
	 */

	public final int getBitCount() {
		return bitCount;
	}

	/**
	 * Leer el número dado de bits.
	 * 
	 * @param count
	 *            el número de bits a leer
	 * 
	 * @return el valor leído
	 */

	public final int readBits (int count) {
		bitCount += count;

		int position = readPosition;
		int value = 0;

		// The fast path runs only when the read cannot cross the end; otherwise each step wraps.
		if (position + count < 32768) {
			while (count-- > 0) {
				value <<= 1;
				// Stored entries are masked bits like 0x40, so any nonzero entry counts as 1.
				value |= (historyBuffer[position++] != 0) ? 1 : 0;
			}
		} else {
			while (count-- > 0) {
				value <<= 1;
				value |= (historyBuffer[position] != 0) ? 1 : 0;
				position = (position + 1) & 0x7fff;
			}
		}

		readPosition = position;


		return value;
	}

	/**
	 * Lea el siguiente bit.
	 * 
	 * @return el bit leído
	 */

	public final int readBit () {
		++bitCount;

		// Returns the stored masked value, which may be something like 0x80 rather than 1.
		int bit = historyBuffer[readPosition];
		readPosition = (readPosition + 1) & 0x7fff;

		return bit;
	}

	/**
	 * Escribe un byte de bits en el bitstream.
	 * 
	 * @param b
	 *            el byte
	 */


	public final void writeByte(int b) {

		int position = writePosition;

		// Eight entries per byte, most significant bit first; the write position wraps at 32768
		// only when it lands exactly there.
		historyBuffer[position++] = b & 0x80;
		historyBuffer[position++] = b & 0x40;
		historyBuffer[position++] = b & 0x20;
		historyBuffer[position++] = b & 0x10;
		historyBuffer[position++] = b & 0x08;
		historyBuffer[position++] = b & 0x04;
		historyBuffer[position++] = b & 0x02;
		historyBuffer[position++] = b & 0x01;

		if (position == 32768) {
			writePosition = 0;
		} else {
			writePosition = position;
		}
	}

	/**
	 * Salta hacia atrás dentro del flujo de bits en el número especificado de bits.
	 * 
	 * @param backSize
	 *            número de bits para devolver
	 */

	public final void rewindBits(int backSize) {
		// Moves backward and rewinds the bit count too; one wrap handles going back less than the
		// buffer size.
		bitCount -= backSize;
		readPosition -= backSize;

		if (readPosition < 0) {
			readPosition += 32768;
		}
	}

	/**
	 * Salta hacia atrás dentro del flujo de bits en la cantidad especificada de bytes.
	 * 
	 * @param backSize
	 *            número de bytes para devolver
	 */

	public final void rewindBytes(int backSize) {
		// Bytes are turned into bits, so 4 bytes rewind 32 bits.
		int bits = backSize << 3;

		bitCount -= bits;
		readPosition -= bits;

		if (readPosition < 0) {
			readPosition += 32768;
		}
	}
}
