/*
 * Provides four fixed modes numbered 0 to 3. The private constructor rejects any other number, and
 * hashCode returns the number.
 */
package decoder;

public class ModeFlag {
	public static final ModeFlag		MODE_ONE		= new ModeFlag (1);
	public static final ModeFlag 		MODE_TWO		= new ModeFlag (2);
	public static final ModeFlag		MODE_ZERO		= new ModeFlag (0);
	public static final ModeFlag		MODE_THREE		= new ModeFlag (3);

	private int value;

	private ModeFlag (int mode) {
		this.value = mode;

		if (mode < 0 || mode > 3)
			throw new IllegalArgumentException (Tables.get (243));
	}

	/**
	* @return un valor hash basado en el modo.
	*/
	public final int hashCode() {
		return value;
	}
}
