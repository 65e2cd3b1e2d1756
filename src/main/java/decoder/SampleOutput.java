package decoder;

/**
 * Where the filters put a frame's 16-bit PCM samples, channel by channel.
 */
public abstract class SampleOutput {

	/**
	* Adds the next sample of the given channel (0 left or single, 1 right).
	*/
	public abstract void append (int channel, short value);

	/**
	* Empties the output before a frame is decoded.
	*/
	public abstract void clear ();

	/**
	* Ends the frame just decoded.
	*/
	public abstract void finish (int count);
}
