/*
 * Decoder uses this for layer 2. It builds Band, LongBlockChannel or ShortBlockChannel objects by
 * mode, and through onBandsReady reads each band's header between allocation and gains.
 */
package decoder;

class ExtendedBlockDecoder extends BlockDecoder implements Block {

	public ExtendedBlockDecoder () {
		super ();
	}

	protected final void createBands () {
		int b = 0;

		if (mode == 3) {
			for (b = 0; b < subbandCount; ++b) {
				bands[b] = new Band (b);
			}
		} else if (mode == 1) {
			for (b = 0; b < input.getIntensityBound (); ++b) {
				bands[b] = new LongBlockChannel (b);
			}

			for (; b < subbandCount; ++b) {
				bands[b] = new ShortBlockChannel (b);
			}
		} else {
			for (b = 0; b < subbandCount; ++b) {
				bands[b] = new LongBlockChannel (b);
			}
		}
	}

	protected final void onBandsReady () {
		// Every entry createBands stored is a Band, so the cast holds.
		for (int b = 0; b < subbandCount; ++b) {
			((Band) bands[b]).readBandHeader (context, entropyState);
		}
	}

}
