package unnamed;

import org.junit.Test;

/**
 * Layer III sound streams decoded through AudioInputThread as vxmPlayer builds it, read from its
 * slots the way a player does, against mpg123's decoding of the same file.
 */
public class AudioInputThreadLayer3Test {

	/*
	 * ffmpeg -f lavfi -i "aevalsrc=EXPR" a.wav, then lame -t FLAGS a.wav (-t: no Info frame, so
	 * mpg123 trims nothing and the samples line up); S = 0.3*sin(2*PI*440*t)+0.2*sin(2*PI*1250*t).
	 * SOURCES: EXPR; FLAGS for each NAME:
	 *   js44 (mid/side), m48, s22 (MPEG-2, mid/side in some frames), s16 (MPEG-2), m8 (MPEG-2.5),
	 *   vbr (32 kHz, 64 to 256 kbit/s), attack (short blocks), differ (joint stereo coded left/right)
	 */
	private static final String S = "0.3*sin(2*PI*440*t)+0.2*sin(2*PI*1250*t)";
	private static final String[] NAMES = { "js44", "m48", "s22", "s16", "m8", "vbr", "attack", "differ" };
	/**
	 * RATES and SOURCES follow NAMES in order.
	 */
	private static final int[] RATES = { 44100, 48000, 22050, 16000, 8000, 32000, 44100, 44100 };
	private static final String[] SOURCES = {
		S + "+0.02*sin(2*PI*3000*t)|" + S + "-0.02*sin(2*PI*3000*t):s=44100:d=0.15; -b 128 -m j",
		"0.4*sin(2*PI*700*t)+0.1*sin(2*PI*5200*t):s=48000:d=0.2; -b 64 -m m",
		S + "|0.25*sin(2*PI*523*t)+0.1*sin(2*PI*2500*t):s=22050:d=0.3; -b 48 -m j",
		S + "+0.05*sin(2*PI*4000*t):s=16000:d=0.3; -b 32 -m m",
		"0.5*sin(2*PI*300*t)+0.2*sin(2*PI*1100*t):s=8000:d=0.4; -b 16 -m m",
		"0.3*sin(2*PI*440*t)*gt(t\\,0.1)+0.1*(random(0)-0.5)|0.3*sin(2*PI*660*t)+0.02*(random(1)-0.5)"
				+ ":s=32000:d=0.2; -V 2",
		"0.8*(random(0)-0.5)*exp(-60*mod(t\\,0.06))|0.6*sin(2*PI*200*t)*exp(-40*mod(t\\,0.05))"
				+ ":s=44100:d=0.15; -b 128",
		"0.4*sin(2*PI*440*t)|0.2*(random(0)-0.5)+0.2*sin(2*PI*3520*t):s=44100:d=0.15; -b 96 -m j --resample 44.1"
	};

	@Test(timeout = 60000)
	public void layerThreeMatchesMpg123 () throws Exception {
		for (int i = 0; i < NAMES.length; i++) {
			// Splits at "; " into the aevalsrc expression and the lame flags.
			String[] source = SOURCES[i].split ("; ");
			byte[] mpeg = TestData.make ("ffmpeg -f lavfi -i 'aevalsrc=" + source[0] + "' a.wav && lame -t "
					+ source[1] + " a.wav out");
			AudioInputThreadDecodeTest.check (NAMES[i], mpeg, RATES[i],
					NAMES[i].startsWith ("m") || NAMES[i].equals ("s16") ? 1 : 2);
		}
	}
}
