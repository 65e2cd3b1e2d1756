package app.video;

import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

/**
 * Turns a decoded frame (the Y plane, stride by rows, then U and V at half size each way) into
 * the RGB pixels of its visible part, opaque or with a fixed alpha.
 */
public class YuvFrameConverter {

	private int width;
	private int height;
	private int horizontalStride;
	private int verticalStride;
	private int alpha;

	public YuvFrameConverter (int width, int height, int horizontalStride, int verticalStride) {
		this(width, height, horizontalStride, verticalStride, 0xff);
	}

	public YuvFrameConverter (int width, int height, int horizontalStride, int verticalStride, int alpha) {
		this.width = width;
		this.height = height;
		this.horizontalStride = horizontalStride;
		this.verticalStride = verticalStride;
		// Only the low 8 bits of alpha survive the shift into the top byte.
		this.alpha = alpha << 24;
	}

	/**
	 * Converts the frame into pixels (rows of horizontalStride) with the ITU-R BT.601 equations
	 * and returns the image of its visible width and height.
	 */
	public ImageProducer createImageProducer (byte[] frame, int[] pixels) {

		int chromaStride = horizontalStride >> 1;
		int uBase = horizontalStride * verticalStride;
		// U and V are each a quarter of the Y plane: with strides 352 by 288, U starts at 101376
		// and V at 126720.
		int vBase = uBase + (uBase >> 2);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// One chroma sample serves a 2 by 2 square of luma pixels.
				int c = (y >> 1) * chromaStride + (x >> 1);
				// Fixed point with 8 fraction bits: 298 / 256 is about 1.164, and the 128 rounds
				// the shift in clamp.
				int l = 298 * ((frame[y * horizontalStride + x] & 0xff) - 16) + 128;
				int u = (frame[uBase + c] & 0xff) - 128;
				int v = (frame[vBase + c] & 0xff) - 128;
				// pixels uses the frame's row stride, so it needs at least (height - 1) ×
				// horizontalStride + width entries.
				pixels[y * horizontalStride + x] = alpha | (clamp(l + 409 * v) << 16)
						| (clamp(l - 100 * u - 208 * v) << 8) | clamp(l + 516 * u);
			}
		}
		return new MemoryImageSource (width, height, pixels, 0, horizontalStride);
	}

	private static int clamp (int value) {
		// The arithmetic shift drops the fraction bits and keeps negative sums negative, so the
		// clamp sends them to 0.
		value >>= 8;
		return value < 0 ? 0 : value > 255 ? 255 : value;
	}

}
