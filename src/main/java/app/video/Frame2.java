/*
 * Sets up a frame decoder's buffers and geometry for one width and height. The constructor first
 * calls configure with option 16384 to size a padded buffer layout and sizes yBuffer and cBuffer
 * from it. It then calls configure with option 32768, which writes the picture size into static
 * FrameDecoder fields, derives macroblock counts and padded plane sizes, rebuilds the clamp,
 * border and offset tables, and allocates FrameDecoder.outputBuffer. Those FrameDecoder fields are
 * static, so each setup replaces what another instance wrote.
 */
package app.video;

public class Frame2 implements FrameSource {

	public Layout layout;
	public StreamCursor cursor;

	public byte[] yBuffer;
	public byte[] cBuffer;

	public PictureState picture;
	public TableSet tables;
	public DctBlock state;

	public int[] planeOffsets;
	public int[] planeBases;
	public int[] rowStrides;
	public int[] colStrides;
	public int[] chromaOffsets;

	public int paddedHeight;
	public int halfWidth = -1;

	private boolean needsInit;


 	public Frame2 (int width, int height) {

		this.planeOffsets = new int[3];
		this.planeBases = new int[3];
		this.rowStrides = new int[3];
		this.colStrides = new int[3];
		this.chromaOffsets = new int[3];
		this.needsInit = true;

		this.picture = new PictureState ();
		this.tables = new TableSet ();
		this.state = new DctBlock ();

		this.layout = new Layout(this);
		// The layout must be filled before yBuffer and cBuffer are created, because their lengths
		// come from it.
		configure (16384, width, height, layout, null);

		this.yBuffer = new byte[layout.width];
		this.cBuffer = new byte[layout.height];
		this.cursor = new StreamCursor(this);

		configure (32768, width, height, null, null);

	}

	/**
	 * Returns 0 when the option ran, 2 when option 16384 gets a null layout, and 3 for any other
	 * option. The 1 that setDimensions returns is not passed on.
	 */
	public final int configure (int option, int value, int height, Layout frame_buffer_layout, byte[] decode_buffer) {

		switch (option) {

			case 16384 : {

				if (null == frame_buffer_layout) {
					return 2;
				}

				// tamaños de los planos con relleno de 64 y sin relleno
				int bufLayoutHalf = (value + 64) >> 1;
				int bufLayoutFull = value + 64;
				int bufH1 = (bufLayoutHalf * ((height >> 1) + 64));
				int bufH1Half = ((bufLayoutHalf * ((height >> 1) + 64)) + bufH1);

				int bufFull = ((value * height) >> 2);
				int bufHFull = value * height;
				int bufFullHalf = (bufHFull + (2 * bufFull));

				// For 176x144 the padded luma is 240*208 = 49920 and each chroma plane is 120*136
				// = 16320, so height and width become 82560. Stride is 25344 + 2*6336 = 38016, the
				// unpadded plane total.
				frame_buffer_layout.height = bufH1Half + (bufLayoutFull * (height + 64));
				frame_buffer_layout.width = frame_buffer_layout.height;
				frame_buffer_layout.stride = bufFullHalf;

				return 0;
			}

			case 32768 : {
				setDimensions(value, height);
				return 0;
			}

			default : {
				return 3;
			}
		}
	}

	/**
	 * set or change the current image size and pad borders
	 * @param width
	 * @param height
	 * @return
	 */
	private int setDimensions(int width, int height) {

		// These fields are static, so every Frame2 shares them with whatever reads FrameDecoder.
		FrameDecoder.videoObjectLayerWidth = width;
		FrameDecoder.videoObjectLayerHeight = height;
		FrameDecoder.quantPrecision = 0x5;
		FrameDecoder.bitsPerPixel = 0x8;
		FrameDecoder.quantType = 0x0;

		// vopTimeIncrementResolution is set only on the first call for this instance.
		if (needsInit) {
			FrameDecoder.vopTimeIncrementResolution = 0xf;
			this.needsInit = false;
		}

		FrameDecoder.complexityEstimationDisable = 0x1;
		// allocate reads the FrameDecoder fields written just above, so it must run after them.
		allocate();

		return 1;

	}

	/**
	 * Prepare managed structural structures
	 * @return flag OK
	 */
	private int allocate() {

		FrameDecoder.frameNumber = 0;
		// Shifting by 4 counts whole 16-pixel macroblocks and drops any remainder: 176x144 gives
		// 11 by 9, 99 in all.
		FrameDecoder.mbWidth = FrameDecoder.videoObjectLayerWidth >> 0x4;
		FrameDecoder.mbHeight = FrameDecoder.videoObjectLayerHeight >> 0x4;
		FrameDecoder.mbCount = FrameDecoder.mbWidth * FrameDecoder.mbHeight;
		this.picture.width = FrameDecoder.videoObjectLayerWidth;
		this.picture.height = FrameDecoder.videoObjectLayerHeight;
		// stride and flagsG hold macroblock columns and rows. flagsH and flagsK are the sizes
		// padded by 64, and flagsL and flagsM are half of those. initTables reads all of them, so
		// they are set first.
		this.picture.stride = this.picture.width >> 0x4;
		this.picture.flagsG = this.picture.height >> 0x4;
		this.picture.flagsH = this.picture.width + 0x40;
		this.picture.flagsK = this.picture.height + 0x40;
		this.picture.flagsL = this.picture.flagsH >> 0x1;
		this.picture.flagsM = this.picture.flagsK >> 0x1;

		initTables();

		// Holds one full plane plus half as much again: 25344 + 12672 = 38016 for 176x144.
		FrameDecoder.outputBuffer = new byte[this.picture.width * this.picture.height +
				((this.picture.width * this.picture.height) >> 1)];

		return 1;

	}

	/**
	 * initialize limit table
	 */
	private void initTables() {

		// Writes 1024 clamp entries from -384 to 639 into shortBuf from its start, so a later size
		// change writes them again in place.
		this.picture.pos = 0;
		for (int i = -0x180; i < 0x280; i++) {

			// A value v is clamped by reading shortBuf[v + 384], so -10 maps to 0 and 300 maps to
			// 255.
			this.picture.shortBuf[this.picture.pos++] = i >= 0 ? i <= 0xff ? (short) i : (short) 0xff : (short) 0x0;

		}

		// Sets indexes 90 down to 0 of row 0 of blockModes, then rows 72 down to 1 of column 0
		// below, all to 0x400.
		for (int i = 0x5a; i >= 0x0; i--) {

			this.picture.stateTable.blockModes[0x0][i] = 0x400;

		}

		for (int i = 0x48; i > 0x0; i--) {

			this.picture.stateTable.blockModes[i][0x0] = 0x400;

		}

		// Both macroblockCodes tables get the same first row, indexes 0..45, and the same first
		// column, rows 1..36.
		for (int i = 0x2d; i >= 0x0; i--) {

			int[] _tmp = this.picture.stateTable.macroblockCodes[0x0][0x0];
			this.picture.stateTable.macroblockCodes[0x1][0x0][i] = 0x400;
			_tmp[i] = 0x400;

		}

		for (int i = 0x24; i > 0x0; i--) {

			int[] _tmp = this.picture.stateTable.macroblockCodes[0x0][i];
			this.picture.stateTable.macroblockCodes[0x1][i][0x0] = 0x400;
			_tmp[0x0] = 0x400;

		}

		// Marks row 0 across columns 0..stride, then column 0 and column stride+1 of rows
		// 0..flagsG. mvRows is 37 by 47, so width>>4 must not exceed 45 and height>>4 must not
		// exceed 36. For 176x144 this touches columns 0 and 12 and rows 0..9.
		for (int i = 0x0; i < this.picture.stride + 0x1; i++) {

			this.picture.mvRows[0x0][i] = 0x3;

		}

		for (int i = 0x0; i < this.picture.flagsG + 0x1; i++) {

			this.picture.mvRows[i][0x0] = 0x3;
			this.picture.mvRows[i][this.picture.stride + 0x1] = 0x3;

		}

		// planeOffsets[0] and planeBases[0] keep their default 0, and the chroma bases follow the
		// padded luma plane. rowStrides and colStrides get the same value: the offset of row 32,
		// column 32 in luma and of row 16, column 16 in chroma. For 176x144 that is 7712, 51856
		// and 64336.
		for (int i = 0x0; i < 0x3; i++) {

			if (i == 0x0) {

				this.rowStrides[i] = (this.picture.flagsH * 0x20) + 0x20;
				this.colStrides[i] = (this.picture.flagsH * 0x20) + 0x20;

			} else {

				int _tmp = this.picture.flagsH * this.picture.flagsK;
				if (i != 0x1) {

					_tmp += this.picture.flagsL * this.picture.flagsM;

				}

				this.planeOffsets[i] = this.planeBases[i] = _tmp;

				this.rowStrides[i] = this.planeOffsets[i] + (this.picture.flagsL * 0x10) + 0x10;
				this.colStrides[i] = this.planeBases[i] + (this.picture.flagsL * 0x10) + 0x10;

			}

		}

		// Start offsets of one full plane and two quarter planes in outputBuffer: 0, 25344 and
		// 31680 for 176x144.
		for (int i = 0x0; i < 0x3; i++) {

			int offset = 0x0;

			switch (i) {
				case 0x1 : {
					offset = this.picture.width * this.picture.height;
					break;
				}
				case 0x2 : {
					offset = (this.picture.width * this.picture.height) +  ((this.picture.width * this.picture.height) >> 2);
					break;
				}
			}

			this.chromaOffsets[i] = offset;

		}

	}
	
	
}
