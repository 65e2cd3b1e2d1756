package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.util.Arrays;

import org.junit.Test;

import unnamed.EncodedAudioSourceTest;
import unnamed.TestData;

/**
 * Converts ffmpeg's first frame of the MPEG-quantised stream of unnamed.EncodedAudioSourceTest,
 * laid out with the padded strides FrameDecoder writes, and compares it with ffmpeg's own RGB
 * conversion, both made at test time.
 */
public class YuvFrameConverterTest {

	@Test
	public void convertsVisiblePartOfPaddedFrameLikeFfmpegWithAlpha() throws Exception {
		// the frame's 72 x 40 x 3 / 2 bytes of YUV, then its RGB
		byte[] yuv = TestData.make(EncodedAudioSourceTest.MPEG + " v.m4v && ffmpeg -i v.m4v -frames:v 1 -f rawvideo "
				+ "-pix_fmt yuv420p y && ffmpeg -i v.m4v -frames:v 1 -f rawvideo -pix_fmt rgb24 r && cat y r > out");
		// The RGB bytes follow the 72 * 40 * 3 / 2 = 4320 bytes of YUV in the same output.
		byte[] rgb = Arrays.copyOfRange(yuv, 72 * 40 * 3 / 2, yuv.length);
		// 72 x 40 visible in a frame of 80 x 48
		byte[] frame = new byte[80 * 48 * 3 / 2];
		// Luma rows of 72 bytes go to a stride of 80, and the padding stays zero.
		for (int y = 0; y < 40; y++) {
			System.arraycopy(yuv, y * 72, frame, y * 80, 72);
		}
		// Chroma planes are 36 x 20 with a stride of 40. U starts at 80 * 48 = 3840 and V at 4800,
		// or 2880 and 3600 in the source.
		for (int y = 0; y < 20; y++) {
			System.arraycopy(yuv, 72 * 40 + y * 36, frame, 80 * 48 + y * 40, 36);
			System.arraycopy(yuv, 72 * 40 * 5 / 4 + y * 36, frame, 80 * 48 * 5 / 4 + y * 40, 36);
		}
		// Runs twice, with 0x80 and then 0xff. For 0xff the constructor without alpha must give
		// opaque pixels.
		for (int alpha = 0x80; alpha <= 0xff; alpha += 0x7f) {
			YuvFrameConverter converter = (0xff == alpha) ? new YuvFrameConverter(72, 40, 80, 48)
					: new YuvFrameConverter(72, 40, 80, 48, alpha);
			PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(
					converter.createImageProducer(frame, new int[80 * 48])), 0, 0, -1, -1, false);
			assertTrue(grabber.grabPixels(1000));
			assertEquals(72, grabber.getWidth());
			assertEquals(40, grabber.getHeight());
			int[] pixels = (int[]) grabber.getPixels();
			double error = 0;
			for (int i = 0; i < 72 * 40; i++) {
				assertEquals(alpha, pixels[i] >>> 24);
				for (int c = 0; c < 3; c++) {
					// Shifts of 16, 8 and 0 pick the red, green and blue of the ARGB pixel.
					int d = ((pixels[i] >> (16 - 8 * c)) & 0xff) - (rgb[i * 3 + c] & 0xff);
					error += d * d;
				}
			}
			// PSNR over all 8640 samples. Taking max(error, 1) keeps an exact match finite.
			double psnr = 10 * Math.log10(255.0 * 255.0 * 72 * 40 * 3 / Math.max(error, 1));
			assertTrue(psnr + " dB", psnr >= 30);
		}
	}
}
