package decoder;

/**
 * The header of one MPEG audio frame (ISO 11172-3 2.4.2.3, ISO 13818-3 for the low sample rates);
 * Cursor2 fills the same object again for every frame.
 */
public final class Header {

	/*	bit rates in kbit/s by MPEG-1 or not, layer and bitrate_index	*/
	private static final int[][][] bitrates = {
		{
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }
		}, {
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }
		}
	};

	/*	sample rates by version (0 MPEG-2, 1 MPEG-1, 2 MPEG-2.5) and sampling_frequency	*/
	private static final int[][] sampleRates = {
		{ 22050, 24000, 16000 }, { 44100, 48000, 32000 }, { 11025, 12000, 8000 }
	};

	private int version;
	private int layer;
	private boolean crc;
	private int bitrateIndex;
	private int sampleRateIndex;
	private int padding;
	private int mode;
	private int modeExtension;

	/**
	* Reads the 32 header bits; false, leaving the fields undefined, when they hold no sync word or a
	* reserved or free format value.
	*/
	boolean parse (int word) {
		int id = (word >>> 19) & 3;

		// Rejects a word without the 11-bit sync, with version id 1, layer bits 0, bitrate index 0
		// (free format) or 15, or sample rate index 3.
		if ((word >>> 21) != 0x7ff || id == 1 || (word & 0x60000) == 0
				|| ((word >>> 12) & 15) == 0 || ((word >>> 12) & 15) == 15
				|| ((word >>> 10) & 3) == 3) {
			return false;
		}

		// id 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5.
		version 		= id == 3 ? 1 : id == 2 ? 0 : 2;
		// Layer bits 3, 2 and 1 stand for Layers I, II and III.
		layer 			= 4 - ((word >>> 17) & 3);
		// A protection bit of 0 means a CRC word follows.
		crc 			= (word & 0x10000) == 0;
		bitrateIndex 	= (word >>> 12) & 15;
		sampleRateIndex = (word >>> 10) & 3;
		padding 		= (word >>> 9) & 1;
		mode 			= (word >>> 6) & 3;
		modeExtension 	= (word >>> 4) & 3;
		return true;
	}

	/**
	* @return the frame's length in bytes, header and padding included
	*/
	int getFrameLength () {
		int bits = getBitrate () * 1000;

		if (layer == 1) {
			return (12 * bits / getSampleRate () + padding) * 4;
		}

		// 128 kbit/s at 44100 Hz gives 144 × 128000 / 44100 = 417 bytes, 418 with padding; Layer
		// III outside MPEG-1 uses 72.
		return (layer == 3 && version != 1 ? 72 : 144) * bits / getSampleRate () + padding;
	}

	/**
	* @return the Layer II allocation table: 0 to 3 for ISO 11172-3 tables 3-B.2a to d, 4 for the
	* table of ISO 13818-3
	*/
	int getTable () {
		if (version != 1) {
			return 4;
		}

		// The rate per channel: halved except in single channel mode.
		int rate = mode == 3 ? getBitrate () : getBitrate () / 2;

		if (rate <= 48) {
			return getSampleRate () == 32000 ? 3 : 2;
		}

		return rate <= 80 || getSampleRate () == 48000 ? 0 : 1;
	}

	public int getLayer () {
		return layer;
	}

	/**
	* @return 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	*/
	public int getMode () {
		return mode;
	}

	public int getModeExtension () {
		return modeExtension;
	}

	/**
	* @return 1 for MPEG-1, 0 for MPEG-2 at the low sample rates, 2 for MPEG-2.5
	*/
	public int getVersion () {
		return version;
	}

	public int getSampleRateIndex () {
		return sampleRateIndex;
	}

	public int getSampleRate () {
		return sampleRates[version][sampleRateIndex];
	}

	/**
	* @return the bit rate in kbit/s
	*/
	int getBitrate () {
		// version & 1 is 1 only for MPEG-1; MPEG-2 and 2.5 share the low-rate row.
		return bitrates[version & 1][layer - 1][bitrateIndex];
	}

	public boolean hasCrc () {
		return crc;
	}

	public boolean isJointStereo () {
		return mode == 1;
	}

	/**
	* @return the subbands that carry data: 32, or for Layer II the sblimit of its table
	*/
	public int getSubbandCount () {
		return layer == 2 ? Band.tables[getTable ()].length () : 32;
	}

	/**
	* @return the first subband of joint stereo coded as intensity stereo in Layers I and II
	*/
	public int getIntensityBound () {
		// Mode extension 0 to 3 gives bound 4, 8, 12 or 16.
		return (modeExtension << 2) + 4;
	}

	/**
	* @return the Layer III main data bytes of this frame: its length less header, CRC and side
	* information
	*/
	public int getSlots () {
		// Side information bytes: 17 for mono and 32 otherwise in MPEG-1, 9 and 17 in the others.
		int side = version == 1 ? (mode == 3 ? 17 : 32) : (mode == 3 ? 9 : 17);

		// Example: an MPEG-1 stereo frame of 417 bytes without CRC has 417 - 4 - 32 = 381.
		return getFrameLength () - 4 - (crc ? 2 : 0) - side;
	}
}
