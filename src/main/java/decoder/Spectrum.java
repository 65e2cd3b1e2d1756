package decoder;

/**
 * The CRC-16 of a frame's protected bits (ISO 11172-3 2.4.3.1: generator 0x8005, starting at
 * 0xffff).
 */
final class Spectrum {

	private int crc = 0xffff;

	/**
	* Adds the low bits of value, most significant first.
	*/
	public void record (int value, int bits) {
		for (int mask = 1 << (bits - 1); mask != 0; mask >>>= 1) {
			int carry = crc & 0x8000;

			crc = (crc << 1) & 0xffff;

			// The feedback bit is the register's old top bit XOR the input bit; when it is 1, the
			// generator is applied.
			if ((carry == 0) != ((value & mask) == 0)) {
				crc ^= 0x8005;
			}
		}
	}
}
