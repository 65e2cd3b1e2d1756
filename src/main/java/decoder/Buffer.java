package decoder;

/**
 * One channel's Layer III side information for a frame: its scale factor selection (scfsi, MPEG-1
 * only) and the fields of its granules (two for MPEG-1, the first only for MPEG-2 and 2.5).
 */
class Buffer {

	public int[] scfsi;
	public Granule[] granules;

	public Buffer () {
		// One scfsi flag for each of the four scale factor band groups.
		scfsi = new int[4];
		// Both granules always exist, whatever the version.
		granules = new Granule[2];
		granules[0] = new Granule ();
		granules[1] = new Granule ();
	}

	/**
	 * One granule's side information for one channel.
	 */
	static class Granule {
		public int partLength;
		public int bigValues;
		public int globalGain;
		public int scalefacCompress;
		public boolean windowSwitching;
		public int blockType;
		public boolean mixed;
		/**
		 * One table per big_values region and one gain per short window.
		 */
		public int[] tableSelect = new int[3];
		public int[] subblockGain = new int[3];
		public int region0Count;
		public int region1Count;
		public int preflag;
		public int scalefacScale;
		public int count1Table;
	}
}
