package decoder;

/**
 * A Layer I band above the intensity bound: one allocation and one sample for both channels, each
 * channel with its own scale factor.
 */
class BandB extends BandA {

	protected float 	scale2;

	public BandB (int sbindex) {
		super (sbindex);
	}

	public void readGains (Cursor2 context, Header header) {
		if (bandCode != 0) {
			scale = scaleFactors[context.readBits (6)];
			// Two scale factors follow the one shared allocation, the left channel's first.
			scale2 = scaleFactors[context.readBits (6)];
		}
	}

	public boolean writeSamples (int channel, Filter leftChannel, Filter rightChannel) {
		if (bandCode != 0) {
			if (channel == 0) {
				leftChannel.write (sample * scale, position);
				rightChannel.write (sample * scale2, position);
			} else {
				// For 1 or 2, the chosen channel's sample goes into leftChannel.
				leftChannel.write (sample * (channel == 1 ? scale : scale2), position);
			}
		}

		return true;
	}
}
