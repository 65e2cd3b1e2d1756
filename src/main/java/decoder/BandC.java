package decoder;

/**
 * A Layer I band of two channels, each with its own allocation, scale factor and samples.
 */
class BandC extends BandA {

	protected int 		bandCode2;
	protected float 	scale2;
	protected float 	sample2;

	public BandC (int sbindex) {
		super (sbindex);
	}

	public void readAllocation (Cursor2 context, Header header, Spectrum entropyState) {
		super.readAllocation (context, header, entropyState);
		bandCode2 = context.readBits (4);

		if (entropyState != null) {
			entropyState.record (bandCode2, 4);
		}
	}

	public void readGains (Cursor2 context, Header header) {
		super.readGains (context, header);

		if (bandCode2 != 0) {
			scale2 = scaleFactors[context.readBits (6)];
		}
	}

	public boolean readCoefficients (Cursor2 context) {
		// BandA advances the slot count once per call, so both channels' samples share one of the
		// frame's 12 slots.
		boolean last = super.readCoefficients (context);

		if (bandCode2 != 0) {
			sample2 = requantise (context.readBits (bandCode2 + 1), bandCode2 + 1);
		}

		return last;
	}

	public boolean writeSamples (int channel, Filter leftChannel, Filter rightChannel) {
		super.writeSamples (channel, leftChannel, rightChannel);

		// With channel 2, BandA writes nothing, so only this sample reaches leftChannel.
		if (bandCode2 != 0 && channel != 1) {
			(channel == 0 ? rightChannel : leftChannel).write (sample2 * scale2, position);
		}

		return true;
	}
}
