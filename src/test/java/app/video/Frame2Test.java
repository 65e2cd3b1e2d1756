package app.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Frame2's configure, as FrameDecoder's picture size is set through it. */
public class Frame2Test {

	// Setting the size again writes the clamp table (-384 to 639 clamped to 0..255) in place.
	@Test
	public void setsTheSizeAgain() {
		Frame2 frame = new Frame2(64, 32);
		assertEquals(0, frame.configure(32768, 32, 16, null, null));
		assertEquals(0, frame.picture.shortBuf[0]);
		// The table starts at -384, so index 384 + v holds v, and index 1023, value 639, is
		// clamped to 255.
		assertEquals(100, frame.picture.shortBuf[384 + 100]);
		assertEquals(255, frame.picture.shortBuf[1023]);
	}
}
