/*
 * Decodes the subbands of one audio frame. init stores the bit source, header, two filters, sample
 * output and channel selector. Each decodeFrame call rebuilds the band objects by mode, reads
 * every band's allocation, runs the onBandsReady hook, then reads gains and loops over
 * coefficients and samples. Subclasses replace createBands and onBandsReady.
 */
package decoder;

/**
 * Contiene el decodificador de bloques de datos
 */

class BlockDecoder implements Block {

	protected Cursor2 			context;
	protected Header 			input;

	/*	búferes de salida	*/
	protected Filter 			leftChannel;
	protected Filter 			rightChannel;
	protected SampleOutput 		output;

	/*	información de subbanda	*/
	protected Constants[] 	bands;
	protected int 				whichChannels;
	protected int 				subbandCount;
	protected Spectrum 			entropyState;

	protected int 				mode;

	/**
	* Construya el decodificador de bloques.
	*/

	public BlockDecoder () {
		this.entropyState = new Spectrum ();
	}

	public final void init (Cursor2 context, Header header, Filter leftChannel,
			Filter rightChannel, SampleOutput output, int which) {

		this.context 		= context;
		this.input 			= header;
		this.leftChannel 	= leftChannel;
		this.rightChannel 	= rightChannel;
		this.output 		= output;
		// The last init argument becomes whichChannels, which decodeSamples passes as the channel
		// selector; the callers here always pass 0.
		this.whichChannels 	= which;
	}

	/**
	* Decodifica el cuadro de audio actual.
	*/
	public final void decodeFrame () {

		this.subbandCount 	= input.getSubbandCount ();
		// A new 32-slot array is made for each frame, so subbandCount must not exceed 32.
		this.bands 			= new Constants[32];
		this.mode 			= input.getMode ();

		createBands ();
		readAllocation ();
		onBandsReady ();

		if (entropyState != null || input.isJointStereo ()) {
			readGains ();
			decodeSamples ();
		}
	}

	protected void createBands () {

		int b = 0;

		// Mode 3 uses one band kind throughout. Mode 1 switches kind at the header's intensity
		// bound: a bound of 4 gives BandC for 0..3 and BandB from 4 up. Other modes use BandC for
		// all bands.
		if (mode == 3) {
			for (b = 0; b < subbandCount; ++b) {
				bands[b] = new BandA (b);
			}
		} else if (mode == 1) {
			for (b = 0; b < input.getIntensityBound (); ++b) {
				bands[b] = new BandC (b);
			}

			for (; b < subbandCount; ++b) {
				bands[b] = new BandB (b);
			}
		} else {
			for (b = 0; b < subbandCount; ++b) {
				bands[b] = new BandC (b);
			}
		}
	}

	protected final void readAllocation () {
		for (int b = 0; b < subbandCount; ++b) {
			bands[b].readAllocation (context, input, entropyState);
		}
	}

	protected void onBandsReady () {}

	protected final void readGains () {
		for (int b = 0; b < subbandCount; ++b) {
			bands[b].readGains (context, input);
		}
	}

	protected final void decodeSamples () {
		boolean running = false;
		boolean started = false;
		int ploop = input.getMode ();

		do {
			for (int b = 0; b < subbandCount; ++b) {
				// Only the last band's result is kept, so the outer loop ends when band
				// subbandCount-1 returns true.
				running = bands[b].readCoefficients (context);
			}

			do {
				for (int b = 0; b < subbandCount; ++b) {
					started = bands[b].writeSamples (
							whichChannels, leftChannel, rightChannel);
				}

				leftChannel.flush (output);

				// The right filter is flushed only for selector 0 outside mode 3; in mode 3
				// Decoder leaves rightFilter null.
				if (whichChannels == 0 && ploop != 3) {
						rightChannel.flush (output);
				}
			} while (!started);
		} while (!running);
	}


}
