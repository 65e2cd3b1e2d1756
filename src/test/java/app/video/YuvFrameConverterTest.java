package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * Converts ffmpeg's first frame of mpeg.m4v (see unnamed.EncodedAudioSourceTest), laid out with
 * the padded strides FrameDecoder writes, and compares it with ffmpeg's own RGB conversion:
 * ffmpeg -i mpeg.m4v -frames:v 1 -f rawvideo -pix_fmt rgb24 - | gzip -9n > mpeg0.rgb.gz
 */
public class YuvFrameConverterTest {

	@Test
	public void convertsVisiblePartOfPaddedFrameLikeFfmpegWithAlpha() throws Exception {
		byte[] yuv = read("mpeg.yuv.gz");
		byte[] rgb = read("mpeg0.rgb.gz");
		// 72 x 40 visible in a frame of 80 x 48
		byte[] frame = new byte[80 * 48 * 3 / 2];
		for (int y = 0; y < 40; y++) {
			System.arraycopy(yuv, y * 72, frame, y * 80, 72);
		}
		for (int y = 0; y < 20; y++) {
			System.arraycopy(yuv, 72 * 40 + y * 36, frame, 80 * 48 + y * 40, 36);
			System.arraycopy(yuv, 72 * 40 * 5 / 4 + y * 36, frame, 80 * 48 * 5 / 4 + y * 40, 36);
		}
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
					int d = ((pixels[i] >> (16 - 8 * c)) & 0xff) - (rgb[i * 3 + c] & 0xff);
					error += d * d;
				}
			}
			double psnr = 10 * Math.log10(255.0 * 255.0 * 72 * 40 * 3 / Math.max(error, 1));
			assertTrue(psnr + " dB", psnr >= 30);
		}
	}

	private static byte[] read(String resource) throws Exception {
		InputStream in = new GZIPInputStream(YuvFrameConverterTest.class.getResourceAsStream("/video/" + resource));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
