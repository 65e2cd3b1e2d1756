package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * Decodes MPEG-4 streams as vxmPlayer does (a StreamBufferFiller over the stream after its header,
 * an EncodedAudioSource over that), takes the frames from the slots as TimedAudioThread does and
 * compares each with ffmpeg's own decoding of the stream. Made with ffmpeg 5.1 (-threads 1 keeps
 * ffmpeg from cutting pictures into video packets, which FrameDecoder does not read):
 *
 * ffmpeg -f lavfi -i testsrc=size=48x64:rate=10 -vf transpose=1,scroll=h=0.02:v=0.01 -frames:v 6
 *   -c:v mpeg4 -threads 1 -bf 0 -flags +bitexact+aic+mv4 -strict very -g 3 -b:v 8k -lumi_mask 0.5
 *   -dark_mask 0.5 -scplx_mask 0.5 -f m4v h263.m4v
 * ffmpeg -f lavfi -i testsrc=size=72x40:rate=10 -vf scroll=h=0.05:v=0.03 -frames:v 6 -c:v mpeg4
 *   -threads 1 -bf 0 -flags +bitexact+aic -strict very -g 3 -mpeg_quant 1 -f m4v mpeg.m4v
 * ffmpeg -i NAME.m4v -f rawvideo -pix_fmt yuv420p - | gzip -9n > NAME.yuv.gz
 */
public class EncodedAudioSourceTest {

	// H.263 quantisation; four vectors, AC prediction with quantiser changes, a GOV after P-VOPs.
	@Test(timeout = 20000)
	public void decodesH263QuantisedFramesLikeFfmpeg() throws Exception {
		assertFramesMatch("h263", 64, 48, 4096);
	}

	// MPEG quantisation, a size that is not a multiple of 16, vectors beyond f_code 1; a ring
	// buffer of 2048 bytes makes the decoder wait for input within frames.
	@Test(timeout = 20000)
	public void decodesMpegQuantisedFramesOfOddSizeFromSmallBuffer() throws Exception {
		assertFramesMatch("mpeg", 72, 40, 256);
	}

	private static void assertFramesMatch(String name, int width, int height, int chunk) throws Exception {
		byte[] reference = read(name + ".yuv.gz");
		int paddedWidth = (width + 15) & ~15;
		int paddedHeight = (height + 15) & ~15;
		StreamBufferFiller filler = new StreamBufferFiller(
				new DataInputStream(EncodedAudioSourceTest.class.getResourceAsStream("/video/" + name + ".m4v")), 0, chunk);
		EncodedAudioSource source = new EncodedAudioSource(filler, paddedWidth, paddedHeight, 10.0, 0.5);
		int frameSize = width * height * 3 / 2;
		int count = 0;
		int index = 0;
		while (true) {
			byte[] frame = null;
			synchronized (source.locks[index]) {
				while (-1 == source.states[index] && source.running) {
					source.locks[index].wait();
				}
				if (0 < source.states[index]) {
					frame = source.slots[index].clone();
					source.states[index] = -1;
					source.locks[index].notify();
				}
			}
			if (null == frame) {
				break;
			}
			for (int plane = 0; plane < 3; plane++) {
				int shift = (0 == plane) ? 0 : 1;
				int skip = (0 == plane) ? 0 : (plane + 3);
				int base = paddedWidth * paddedHeight * skip / 4;
				int referenceBase = count * frameSize + width * height * skip / 4;
				double error = 0;
				for (int y = 0; y < height >> shift; y++) {
					for (int x = 0; x < width >> shift; x++) {
						int d = (frame[base + y * (paddedWidth >> shift) + x] & 0xff)
								- (reference[referenceBase + y * (width >> shift) + x] & 0xff);
						error += d * d;
					}
				}
				double psnr = 10 * Math.log10(255.0 * 255.0 * (width >> shift) * (height >> shift) / Math.max(error, 1));
				assertTrue(name + " frame " + count + " plane " + plane + ": " + psnr + " dB", psnr >= 30);
			}
			count++;
			if (source.slotCount == ++index) {
				index = 0;
			}
		}
		assertEquals(reference.length / frameSize, count);
	}

	static byte[] read(String resource) throws Exception {
		InputStream in = new GZIPInputStream(EncodedAudioSourceTest.class.getResourceAsStream("/video/" + resource));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
