package decoder;

/**
 * A decode error with its code (513: a layer other than 1, 2 or 3) and cause.
 */
public class ShortArrays extends DecodeException {

	private final int code;

	/**
	 * Only the code is kept here; the cause goes to DecodeException.
	 */
	public ShortArrays (int code, Throwable cause) {
		super (cause);
		this.code = code;
	}

	public int getCode () {
		return code;
	}
}
