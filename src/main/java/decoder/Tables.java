package decoder;

/**
 * Stands in for the program's string table, which is not part of this source: every entry is
 * answered with its key, "s" followed by the index's four digits written as the letters a (0) to
 * j (9), so entry 1588 is "sbfii".
 */
public class Tables {

	public static String get (int index) {
		char[] key = new char[5];
		key[0] = 's';

		// The lowest digit goes last and only four digits are kept, so 12345 gives "scdef".
		for (int i = 4; i > 0; i--) {
			key[i] = (char) ('a' + index % 10);
			index /= 10;
		}

		return new String (key);
	}
}
