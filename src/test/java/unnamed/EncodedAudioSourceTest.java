package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Decodes MPEG-4 streams as vxmPlayer does (a StreamBufferFiller over the stream after its header,
 * an EncodedAudioSource over that), takes the frames from the slots as TimedAudioThread does and
 * compares each with ffmpeg's own decoding of the same stream, both made at test time (-threads 1
 * keeps ffmpeg from cutting pictures into video packets, which FrameDecoder does not read).
 */
public class EncodedAudioSourceTest {

	/**
	 * -bf 0 leaves out B-frames, and m4v writes the bare elementary stream.
	 */
	static final String ENCODE = " -c:v mpeg4 -threads 1 -bf 0 -strict very -f m4v";

	/** 72x40, MPEG quantisation (also read by app.video.YuvFrameConverterTest). */
	public static final String MPEG = "ffmpeg -f lavfi -i testsrc=size=72x40:rate=10 -vf scroll=h=0.05:v=0.03 "
			+ "-frames:v 6 -flags +bitexact+aic -g 3 -mpeg_quant 1" + ENCODE;

	// H.263 quantisation; four vectors, AC prediction with quantiser changes, a GOV after P-VOPs.
	@Test(timeout = 20000)
	public void decodesH263QuantisedFramesLikeFfmpeg() throws Exception {
		assertFramesMatch("ffmpeg -f lavfi -i testsrc=size=48x64:rate=10 -vf transpose=1,scroll=h=0.02:v=0.01 "
				+ "-frames:v 6 -flags +bitexact+aic+mv4 -g 3 -b:v 8k -lumi_mask 0.5 -dark_mask 0.5 -scplx_mask 0.5"
				+ ENCODE, 64, 48, 4096);
	}

	// MPEG quantisation, a size that is not a multiple of 16, vectors beyond f_code 1; a ring
	// buffer of 2048 bytes makes the decoder wait for input within frames.
	@Test(timeout = 20000)
	public void decodesMpegQuantisedFramesOfOddSizeFromSmallBuffer() throws Exception {
		assertFramesMatch(MPEG, 72, 40, 256);
	}

	// MPEG quantisation with the VOL's own intra and inter matrices, a full list of 64 values each.
	@Test(timeout = 20000)
	public void decodesFramesWithTheirOwnQuantiserMatrices() throws Exception {
		String matrix = "8";
		for (int i = 1; i < 64; i++) {
			// Each value is 8 + column + 2 * row, from 8 up to 29.
			matrix += "," + (8 + i % 8 + 2 * (i / 8));
		}
		assertFramesMatch("ffmpeg -f lavfi -i testsrc2=size=176x144:rate=25,scroll=h=0.01 -frames:v 20 -flags "
				+ "+bitexact -mpeg_quant 1 -intra_matrix " + matrix + " -inter_matrix " + matrix + ENCODE,
				176, 144, 4096);
	}

	// MPEG quantisation, an inter matrix of 255 and quantiser 31, black then white: a P-VOP's
	// coefficients dequantise past 2047 (2470) and are saturated there.
	@Test(timeout = 20000)
	public void saturatesInterCoefficientsPastTheRange() throws Exception {
		String matrix = "255";
		for (int i = 1; i < 64; i++) {
			matrix += ",255";
		}
		assertFramesMatch("ffmpeg -f lavfi -i \"color=s=32x32:r=10,geq=lum='if(lt(N,1),0,255)':cb=128:cr=128\" -frames:v "
				+ "3 -flags +bitexact -mpeg_quant 1 -qscale:v 31 -inter_matrix " + matrix
				+ " -intra_penalty 1000000 -sc_threshold 1000000000" + ENCODE, 32, 32, 4096);
	}

	// MPEG's stream with stuffing before the first macroblock of each VOP: eight codes in an I-VOP,
	// four (each after a not_coded 0) in a P-VOP, 72 and 40 bits (-r 10: 4 bits of time increment).
	@Test(timeout = 20000)
	public void skipsMacroblockStuffing() throws Exception {
		String bits = "";
		for (byte b : TestData.make(MPEG + " out")) {
			bits += Integer.toBinaryString(0x100 | b & 0xff).substring(1);
		}
		// The VOP start code in bits. Only byte-aligned matches are taken.
		String vop = "00000000000000000000000110110110";
		StringBuilder out = new StringBuilder();
		int at = 0;
		for (int i = bits.indexOf(vop); i >= 0; i = bits.indexOf(vop, i + 8)) {
			if (0 == i % 8) {
				// Of the two vop_coding_type bits after the code, a second bit of 1 marks a P-VOP
				// here.
				boolean inter = '1' == bits.charAt(i + 33);
				int p = i + 34;
				// modulo_time_base is a run of 1s ended by a 0, and p stops on that 0.
				while ('1' == bits.charAt(p)) {
					p++;
				}
				// p moves past that 0, a marker, the 4-bit increment, a marker, vop_coded,
				// intra_dc_vlc_thr and a 5-bit quantiser. A P-VOP adds rounding_type and a 3-bit
				// fcode.
				p += inter ? 20 : 16;
				out.append(bits, at, p);
				for (int n = inter ? 4 : 8; 0 < n--;) {
					// An inter code is the not_coded 0 followed by the 9-bit stuffing code.
					out.append(inter ? "0000000001" : "000000001");
				}
				at = p;
			}
		}
		out.append(bits.substring(at));
		// 72 and 40 bits are whole bytes, so later start codes stay byte-aligned.
		byte[] stream = new byte[out.length() / 8];
		for (int n = 0; n < stream.length; n++) {
			stream[n] = (byte) Integer.parseInt(out.substring(8 * n, 8 * n + 8), 2);
		}
		assertStreamMatches(MPEG + " (stuffed)", stream, 72, 40, 4096);
	}

	private static void assertFramesMatch(String command, int width, int height, int chunk) throws Exception {
		assertStreamMatches(command, TestData.make(command + " out"), width, height, chunk);
	}

	private static void assertStreamMatches(String command, byte[] stream, int width, int height, int chunk)
			throws Exception {
		byte[] reference = TestData.make("ffmpeg -f m4v -i in -f rawvideo -pix_fmt yuv420p out", stream);
		// Rounded up to 16, so 72 x 40 becomes 80 x 48.
		int paddedWidth = (width + 15) & ~15;
		int paddedHeight = (height + 15) & ~15;
		StreamBufferFiller filler = new StreamBufferFiller(
				new DataInputStream(new ByteArrayInputStream(stream)), 0, chunk);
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
				// A positive state marks a filled slot. Setting -1 and notifying lets the source
				// refill it.
				if (0 < source.states[index]) {
					frame = source.slots[index].clone();
					source.states[index] = -1;
					source.locks[index].notify();
				}
			}
			// A slot still free after the source stopped ends the stream.
			if (null == frame) {
				break;
			}
			for (int plane = 0; plane < 3; plane++) {
				int shift = (0 == plane) ? 0 : 1;
				// skip is 0, 4 or 5, so U starts at 4/4 of the luma area and V at 5/4.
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
				// max(error, 1) keeps an exact match finite.
				double psnr = 10 * Math.log10(255.0 * 255.0 * (width >> shift) * (height >> shift) / Math.max(error, 1));
				assertTrue(command + " frame " + count + " plane " + plane + ": " + psnr + " dB", psnr >= 30);
			}
			count++;
			if (source.slotCount == ++index) {
				index = 0;
			}
		}
		// Exactly as many frames as the reference holds must come out.
		assertEquals(reference.length / frameSize, count);
	}
}
