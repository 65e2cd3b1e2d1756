package app.video;

/**
 * One VLC table entry: the decoded value and the length of its code in bits.
 */
public class Size {

	public int width;
	public int height;

	/**
	 * width holds the decoded value and height the code length in bits, as TableSet fills them.
	 */
	public Size (int width, int height) {
		this.width = width;
		this.height = height;
	}

}
