package decoder;

/**
 * A Layer I band of one channel (ISO 11172-3 2.4.1.5, 2.4.3.2).
 */
class BandA extends Constants {

	protected int 		position;
	protected int 		bandCode;
	protected float 	scale;
	protected float 	sample;
	protected int 		slot;

	public BandA (int sbindex) {
		this.position = sbindex;
	}

	/**
	* Requantises a sample of the given bits: the code v of 2^bits - 1 levels gives
	* (2v - 2^bits + 2) / (2^bits - 1).
	*/
	static float requantise (int code, int bits) {
		// Example, 2 bits: codes 0, 1 and 2 give -2/3, 0 and 2/3.
		return (float) (2 * code - (1 << bits) + 2) / ((1 << bits) - 1);
	}

	public void readAllocation (Cursor2 context, Header header, Spectrum entropyState) {
		bandCode = context.readBits (4);

		if (entropyState != null) {
			entropyState.record (bandCode, 4);
		}
	}

	public void readGains (Cursor2 context, Header header) {
		if (bandCode != 0) {
			scale = scaleFactors[context.readBits (6)];
		}
	}

	public boolean readCoefficients (Cursor2 context) {
		// An allocation of a gives samples of a + 1 bits.
		if (bandCode != 0) {
			sample = requantise (context.readBits (bandCode + 1), bandCode + 1);
		}

		return ++slot == 12;
	}

	public boolean writeSamples (int channel, Filter leftChannel, Filter rightChannel) {
		if (bandCode != 0 && channel != 2) {
			leftChannel.write (sample * scale, position);
		}

		// One sample per read, so writing is done after a single call.
		return true;
	}
}
