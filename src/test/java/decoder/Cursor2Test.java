package decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Frame sync, the end of a stream and the Layer III frame sizes Mapper reads.
 */
public class Cursor2Test {

	@Test
	public void skipsBytesBeforeAHeaderAndEndsAtACutFrame () throws Exception {
		// the first two 144-byte frames of a Layer II stream, 32 kHz mono 32 kbit/s with CRC
		byte[] mpeg = unnamed.TestData.make ("sox -n -r 32000 -c 1 m.wav synth 0.1 sine 440 && "
				+ "twolame -m m -b 32 -p m.wav out");

		ByteArrayOutputStream stream = new ByteArrayOutputStream ();
		// sync words with no valid header: bitrate index 15, a reserved layer
		stream.write (new byte[] { 0, -1, -1, -1, -16, 18 });
		stream.write (mpeg, 0, 144);
		// One byte short of 144, so the second frame cannot be read whole.
		stream.write (mpeg, 144, 143);

		Cursor2 cursor = new Cursor2 (new ByteArrayInputStream (stream.toByteArray ()));
		Header header = cursor.readHeader ();

		assertEquals (2, header.getLayer ());
		assertEquals (32000, header.getSampleRate ());
		// the first bits after the CRC word: the allocation of subband 0
		assertEquals ((mpeg[6] & 255) >> 4, cursor.readBits (4));
		// Skips the rest of the first frame, so the cut second frame gives null.
		cursor.endFrame ();
		assertNull (cursor.readHeader ());
	}

	@Test
	public void layerThreeSlots () {
		Header header = new Header ();

		// MPEG-1 stereo 128 kbit/s 44.1 kHz padded: 144 * 128000 / 44100 + 1 = 418 bytes
		header.parse (0xfffb9200);
		// Slots are the frame's bytes less the 4-byte header, the CRC word and the side info: 32,
		// 9 or 17 bytes.
		assertEquals (418 - 4 - 32, header.getSlots ());
		// MPEG-2 single channel 64 kbit/s 22.05 kHz with CRC: 72 * 64000 / 22050 = 208 bytes
		header.parse (0xfff280c0);
		assertEquals (208 - 4 - 2 - 9, header.getSlots ());
		// MPEG-2.5 joint stereo 8 kbit/s 8 kHz: 72 bytes
		header.parse (0xffe3185c);
		assertEquals (8000, header.getSampleRate ());
		assertEquals (72 - 4 - 17, header.getSlots ());
	}
}
