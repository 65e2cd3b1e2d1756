package decoder;

/**
 * The base of every Layer I and Layer II band: the scale factors and the steps BlockDecoder takes
 * through a band in bitstream order.
 */
abstract class Constants {

	/*	the 63 scale factors 2^(1 - i/3) of ISO 11172-3 table 3-B.1; index 63 is not allowed	*/
	public static final float[] scaleFactors = new float[64];

	static {
		for (int i = 0; i < 63; i++) {
			// i = 0 gives 2.0 and i = 3 gives 1.0; every 3 steps halve it. Index 63 keeps Java's
			// default 0, so it scales to silence.
			scaleFactors[i] = (float) Math.pow (2.0, 1.0 - i / 3.0);
		}
	}

	/**
	* Reads the band's bit allocation and adds it to the frame's CRC.
	*/
	public abstract void readAllocation (Cursor2 context, Header header, Spectrum entropyState);

	/**
	* Reads the band's scale factors.
	*/
	public abstract void readGains (Cursor2 context, Header header);

	/**
	* Reads the band's next samples: one (Layer I) or three (Layer II) per channel.
	* @return true after the frame's last
	*/
	public abstract boolean readCoefficients (Cursor2 context);

	/**
	* Writes the next sample read to the filters: channel 0 both channels, 1 the left only, 2 the
	* right only, into leftChannel.
	* @return true when the samples read are all written
	*/
	public abstract boolean writeSamples (int channel, Filter leftChannel, Filter rightChannel);
}
