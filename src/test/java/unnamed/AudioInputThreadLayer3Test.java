package unnamed;

import org.junit.Test;

/**
 * Layer III sound streams decoded through AudioInputThread as vxmPlayer builds it, read from its
 * slots the way a player does, against ffmpeg's decoding.
 */
public class AudioInputThreadLayer3Test {

	/*
	 * src/test/resources/audio3/NAME.mp3: ffmpeg -f lavfi -i "aevalsrc=EXPR" NAME.wav, then
	 * lame -t FLAGS NAME.wav NAME.mp3 (-t: no Info frame, so ffmpeg trims nothing and the samples
	 * line up); S = 0.3*sin(2*PI*440*t)+0.2*sin(2*PI*1250*t). NAME: EXPR; FLAGS
	 *   js44 (mid/side): S+0.02*sin(2*PI*3000*t)|S-0.02*sin(2*PI*3000*t):s=44100:d=0.15; -b 128 -m j
	 *   m48: 0.4*sin(2*PI*700*t)+0.1*sin(2*PI*5200*t):s=48000:d=0.2; -b 64 -m m
	 *   s22 (MPEG-2, mid/side in some frames): S|0.25*sin(2*PI*523*t)+0.1*sin(2*PI*2500*t):s=22050:d=0.3;
	 *     -b 48 -m j
	 *   s16 (MPEG-2): S+0.05*sin(2*PI*4000*t):s=16000:d=0.3; -b 32 -m m
	 *   m8 (MPEG-2.5): 0.5*sin(2*PI*300*t)+0.2*sin(2*PI*1100*t):s=8000:d=0.4; -b 16 -m m
	 *   vbr (32 kHz, 64 to 256 kbit/s): 0.3*sin(2*PI*440*t)*gt(t\,0.1)+0.1*(random(0)-0.5)|
	 *     0.3*sin(2*PI*660*t)+0.02*(random(1)-0.5):s=32000:d=0.2; -V 2
	 *   attack (short blocks): 0.8*(random(0)-0.5)*exp(-60*mod(t\,0.06))|
	 *     0.6*sin(2*PI*200*t)*exp(-40*mod(t\,0.05)):s=44100:d=0.15; -b 128
	 *   differ (joint stereo coded left/right): 0.4*sin(2*PI*440*t)|
	 *     0.2*(random(0)-0.5)+0.2*sin(2*PI*3520*t):s=44100:d=0.15; -b 96 -m j --resample 44.1
	 * NAME.pcm: ffmpeg -i NAME.mp3 -f s16le NAME.pcm
	 */
	private static final String[] NAMES = { "js44", "m48", "s22", "s16", "m8", "vbr", "attack", "differ" };
	private static final int[] RATES = { 44100, 48000, 22050, 16000, 8000, 32000, 44100, 44100 };

	@Test(timeout = 60000)
	public void layerThreeMatchesFfmpeg () throws Exception {
		for (int i = 0; i < NAMES.length; i++) {
			String name = "audio3/" + NAMES[i];
			AudioInputThreadDecodeTest.check (name, AudioInputThreadDecodeTest.read (name + ".mp3"), RATES[i],
					NAMES[i].startsWith ("m") || NAMES[i].equals ("s16") ? 1 : 2);
		}
	}
}
