/*
 * A band that can carry a stereo part besides its base samples. readAllocation reads a band code
 * and a stereo flag of equal width, and readBandHeader then reads a 2-bit shift and stereo mode
 * for whichever is nonzero. readGains sets three amplitudes, and readCoefficients reads three
 * predictor values per call. writeSamples scales one of those values by the granule's amplitude
 * and writes it to the other filter.
 */
package decoder;

class LongBlockChannel extends Band {

	protected int 			stereoFlag;
	protected int 			stereoMode;
	protected float 		ampLeft;
	protected float 		ampRight;
	protected float 		ampSide;
	/**
	 * These one-element arrays go to configure in readGains. Afterwards huffTable[0] is the bit
	 * width of each predictor read, quantScale[0] is its scale, and offsets[0] and weights[0]
	 * adjust it in writeSamples.
	 */
	protected int[] 		huffTable 		= new int[] { 0 };
	protected float[] 		quantScale 		= new float[] { 0.0f };
	protected float[] 		predictor;
	protected float[] 		weights 		= new float[] { 0.0f };
	protected float[] 		offsets 		= new float[] { 0.0f };

	public LongBlockChannel (int sbindex) {
		super (sbindex);

		this.predictor = new float[3];

	}

	public final void readAllocation (Cursor2 context, Header header,
			Spectrum entropyState) {

		// Both values use the same width. A non-null entropyState records the bits, and a null one
		// skips that.
		int bits = bitWidth (header);
		bandCode = context.readBits (bits);
		stereoFlag = context.readBits (bits);

		if (entropyState != null) {
				entropyState.record (bandCode, bits);
				entropyState.record (stereoFlag, bits);
		}

	}

	/**
	 * ExtendedBlockDecoder calls this for every band after all allocations, so each 2-bit field is
	 * read only when its code or flag is nonzero.
	 */
	public final void readBandHeader (Cursor2 context, Spectrum entropyState) {

		if (bandCode != 0) {
				bandShift = context.readBits (2);

				if (entropyState != null) {
						entropyState.record (bandShift, 2);
				}
		}

		if (stereoFlag != 0) {
				stereoMode = context.readBits (2);

				if (entropyState != null) {
						entropyState.record (stereoMode, 2);
				}
		}

	}

	public final void readGains (Cursor2 context, Header header) {

		super.readGains (context, header);

		if (stereoFlag != 0) {
				// Each 6-bit index picks one of up to 64 scale factors. Mode 0 reads three; modes
				// 1 and 3 read two and share one; mode 2 reads one for all three.
				switch (stereoMode) {
					case 0 : {
						ampLeft = Constants.scaleFactors[
								context.readBits (6)];
						ampRight = Constants.scaleFactors[
								context.readBits (6)];
						ampSide = Constants.scaleFactors[
								context.readBits (6)];
						break;
					}

					case 1 : {
						ampLeft = Constants.scaleFactors[
								context.readBits (6)];
						ampRight = ampLeft;
						ampSide = Constants.scaleFactors[
								context.readBits (6)];
						break;
					}

					case 2 : {
						ampSide = Constants.scaleFactors[
								context.readBits (6)];
						ampRight = ampSide;
						ampLeft = ampSide;
						break;
					}

					case 3 : {
						ampLeft = Constants.scaleFactors[
								context.readBits (6)];
						ampRight = Constants.scaleFactors[
								context.readBits (6)];
						ampSide = ampRight;
						break;
					}
				}

				configure (
						header, stereoFlag, 1, quantScale, huffTable, weights, offsets);
		}

	}

	public final boolean readCoefficients (Cursor2 context) {
		boolean result = super.readCoefficients (context);
		// This local hides the inherited index field, so it leaves unchanged the index that
		// writeSamples reads.
		int index = 0;

		if (stereoFlag != 0) {
			// A table entry is three floats, so a read of 5 gives entries 15, 16 and 17. Without a
			// table, each raw value is scaled and lowered by 1: 3 with scale 0.25 gives -0.25.
			if (lookupTables[1] != null) {
				index = context.readBits (huffTable[0]);
				index += index << 1; // = 3*index;

				predictor[0] = lookupTables[1][index++];
				predictor[1] = lookupTables[1][index++];
				predictor[2] = lookupTables[1][index++];
			} else {
				predictor[0] = (float)
						(context.readBits (huffTable[0]) * quantScale[0] - 1.0);
				predictor[1] = (float)
						(context.readBits (huffTable[0]) * quantScale[0] - 1.0);
				predictor[2] = (float)
						(context.readBits (huffTable[0]) * quantScale[0] - 1.0);
			}
		}

		return result;
	}

	public final boolean writeSamples (int channel, Filter leftChannel,
			Filter rightChannel) {
		boolean result = super.writeSamples (channel, leftChannel, rightChannel);

		if (stereoFlag != 0) {
			// Channel 1 writes no stereo part. Channel 0 writes to the right filter and any other
			// channel to the left, at the band's position. index here is the inherited field, read
			// after super.writeSamples has run.
			if (channel != 1) {
				float channelScale = predictor[index - 1];

				if (lookupTables[1] == null) {
					channelScale = (channelScale + offsets[0]) * weights[0];
				}

				// Granules up to 4, up to 8 and above choose ampLeft, ampRight and ampSide.
				if (granule <= 4) {
						channelScale *= ampLeft;
				} else if (granule <= 8) {
						channelScale *= ampRight;
				} else {
						channelScale *= ampSide;
				}

				if (channel == 0) {
					rightChannel.write (channelScale, this.position);
				} else {
					leftChannel.write (channelScale, this.position);
				}
			}
		}

		return result;
	}

}
