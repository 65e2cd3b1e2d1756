package decoder;

/**
 * A band that carries separate left, right and side scale factors, picked by a two-bit scale mode.
 */
class ShortBlockChannel extends Band {

	protected int 			scaleMode;
	protected float 		scaleLeft;
	protected float 		scaleRight;
	protected float 		scaleSide;

	/**
	* Crea una nueva banda de modo corto.
	* @param sbindex subbanda
	*/
	public ShortBlockChannel (int sbindex) {
		super (sbindex);
	}

	/**
	* Lee los factores de escala.
	* @param context
	* @param header
	* @param entropyState
	*/
	public final void readAllocation (Cursor2 context, Header header,
			Spectrum entropyState) {

		super.readAllocation (context, header, entropyState);

	}

	/**
	* Lee la banda de cabecera.
	* @param context
	* @param entropyState
	*/
	public final void readBandHeader (Cursor2 context, Spectrum entropyState) {
		// A zero band code means the band has no data, so no header bits are read.
		if (bandCode != 0) {
			bandShift = context.readBits (2);
			scaleMode = context.readBits (2);

			if (entropyState != null) {
				entropyState.record (bandShift, 2);
				entropyState.record (scaleMode, 2);
			}
		}
	}

	/**
	* Read subband gains.
	*
	* @param context bitstream reading context
	* @param header header of current frame
	*/
	public final void readGains (Cursor2 context, Header header) {
		if (bandCode != 0) {
			super.readGains (context, header);

			// Each mode reads a different number of six-bit indices: 3, 2, 1 and 2 for modes 0 to
			// 3; the missing factors copy one that was read.
			switch (scaleMode) {
				case 0 :
					scaleLeft = Constants.scaleFactors[
							context.readBits (6)];
					scaleRight = Constants.scaleFactors[
							context.readBits (6)];
					scaleSide = Constants.scaleFactors[
							context.readBits (6)];
					break;
				case 1 :
					scaleLeft = Constants.scaleFactors[
							context.readBits (6)];
					scaleRight = scaleLeft;
					scaleSide = Constants.scaleFactors[
							context.readBits (6)];
					break;
				case 2 :
					scaleLeft = Constants.scaleFactors[
							context.readBits (6)];
					scaleSide = scaleLeft;
					scaleRight = scaleLeft;
					break;
				case 3 :
					scaleLeft = Constants.scaleFactors[
							context.readBits (6)];
					scaleRight = Constants.scaleFactors[
							context.readBits (6)];
					scaleSide = scaleRight;
					break;
			}
		}
	}

	/**
	* Lee los coeficientes de la subbanda.
	*
	* @param context
	*/
	public final boolean readCoefficients (Cursor2 context) {
		return super.readCoefficients (context);
	}

	/**
	* Reconstruye las muestras para este canal y las escribe en el búfer.
	* @param channel
	* @param leftChannel
	* @param rightChannel
	*/
	public final boolean writeSamples (int channel, Filter leftChannel,
			Filter rightChannel)  {

		float channelScale = 0.0f;
		float allChannelScale = 0.0f;

		if (bandCode != 0) {
			channelScale = levels[index];

			// Without a lookup table the raw level is rescaled with the first bias and gain.
			if (lookupTables[0] == null) {
				channelScale =
					(channelScale + biases[0]) * gains[0];
			}

			allChannelScale = channelScale;

			// Channel 0 writes both outputs, channel 1 only the band scale, others only the stereo
			// scale; granules up to 4, up to 8 and above pick low, mid and high factors.
			if (channel == 0) {
				if (granule <= 4) {
						channelScale *= scaleLow;
						allChannelScale *= scaleLeft;
				} else if (granule <= 8) {
						channelScale *= scaleMid;
						allChannelScale *= scaleRight;
				} else {
						channelScale *= scaleHigh;
						allChannelScale *= scaleSide;
				}

				leftChannel.write (channelScale, this.position);
				rightChannel.write (allChannelScale, this.position);
			} else if (channel == 1) {
				if (granule <= 4) {
						channelScale *= scaleLow;
				} else if (granule <= 8) {
						channelScale *= scaleMid;
				} else {
						channelScale *= scaleHigh;
				}

				leftChannel.write (channelScale, this.position);
			} else {
				if (granule <= 4) {
					channelScale *= scaleLeft;
				} else if (granule <= 8) {
					channelScale *= scaleRight;
				} else {
					channelScale *= scaleSide;
				}

				leftChannel.write (channelScale, this.position);
			}
	  }

	  // Each call advances one of three sample slots; true marks the third.
	  return (++index == 3);

	}

}
