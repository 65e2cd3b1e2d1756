package decoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * The MPEG audio bitstream over an input stream: finds each frame's sync word, fills the one
 * Header and holds the frame's body for reading bit by bit.
 */
public final class Cursor2 {

	private final InputStream 	input;
	private final Header 		header;

	/*	the frame after its header, CRC word included	*/
	private byte[] 				frame;
	private int 				length;
	private int 				position;

	public Cursor2 (InputStream input) {
		this.input 	= input;
		this.header = new Header ();
		// Grown when needed in readHeader, then reused.
		this.frame 	= new byte[0];
	}

	/**
	* Reads the next frame, skipping any bytes before a valid header.
	* @return the header, or null at the end of the stream (a cut last frame included)
	*/
	public Header readHeader () throws DecodeException {
		try {
			int word = 0;
			int count = 0;

			do {
				int b = input.read ();

				if (b < 0) {
					return null;
				}

				// The last four bytes read form the candidate header; after a failed parse the
				// window slides on by one byte.
				word = (word << 8) | b;
			} while (++count < 4 || !header.parse (word));

			// The four header bytes are already read. Example: Layer III at 128 kbit/s and 44100
			// Hz gives 417 bytes, a body of 413.
			length = header.getFrameLength () - 4;

			// The buffer only grows; bytes beyond length from an older frame are never read, as
			// readBits checks length.
			if (frame.length < length) {
				frame = new byte[length];
			}

			for (int n = 0; n < length; ) {
				int read = input.read (frame, n, length - n);

				// A frame cut short by the end of the stream is dropped.
				if (read < 0) {
					return null;
				}

				n += read;
			}

			// The CRC word stands right after the header; reading starts behind it.
			position = header.hasCrc () ? 16 : 0;
			return header;
		} catch (IOException ex) {
			throw new DecodeException (ex);
		}
	}

	/**
	* Reads the next n bits (0 to 32) of the frame, most significant first; past its end they are 0.
	*/
	public int readBits (int n) {
		int value = 0;

		// position advances past the end too, so every later read there yields 0.
		for (; n > 0; n--, position++) {
			int b = position >> 3;

			value <<= 1;

			if (b < length) {
				value |= (frame[b] >> (7 - (position & 7))) & 1;
			}
		}

		return value;
	}

	/**
	* Ends the current frame; its body is no longer read.
	*/
	public void endFrame () {
		// With length 0, every further readBits returns 0.
		length = 0;
		position = 0;
	}
}
