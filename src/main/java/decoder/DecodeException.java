package decoder;

/**
 * A failure to read or decode the MPEG audio stream.
 */
public class DecodeException extends Exception {

	public DecodeException (Throwable cause) {
		// Wraps the input stream's IOException as its cause.
		super (cause);
	}
}
