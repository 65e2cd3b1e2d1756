package decoder;

/**
 * Keeps one frame's samples in memory, the channels interleaved.
 */
public class Channel extends SampleOutput {

	private final short[] 	samples;
	private final int[] 	positions;
	private final int 		channels;
	private final int 		sampleRate;

	public Channel (int sampleRate, int channels) {
		// 1152 samples per channel, the most a frame has
		this.samples 	= new short[1152 * channels];
		this.positions 	= new int[channels];
		this.channels 	= channels;
		this.sampleRate = sampleRate;
		clear ();
	}

	public void append (int channel, short value) {
		// More than 1152 samples for one channel between clears runs past the array.
		samples[positions[channel]] = value;
		// Each channel steps by the channel count: with 2 channels the left takes 0, 2, 4 and the
		// right 1, 3, 5.
		positions[channel] += channels;
	}

	public void clear () {
		for (int c = 0; c < channels; c++) {
			// Only the positions go back; old samples stay until overwritten.
			positions[c] = c;
		}
	}

	/**
	* The samples stay here for getSamples, so there is nothing to hand on.
	*/
	public void finish (int count) {
	}

	public short[] getSamples () {
		return samples;
	}

	/**
	* @return the samples of the frame, all channels together
	*/
	public int getSampleCount () {
		// After n samples on channel 0 this is n × channels; it counts every channel only when
		// each got n.
		return positions[0];
	}

	public int getSampleRate () {
		return sampleRate;
	}
}
