package sun.audio;

import java.io.InputStream;
import java.io.InterruptedIOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Stands in for sun.audio.AudioPlayer, which the JDK dropped in version 9: start(InputStream)
 * plays the stream, 8 kHz mu-law mono, through Java Sound on a thread of its own until the stream
 * ends or is closed.
 */
public final class AudioPlayer
{
	public static final AudioPlayer player = new AudioPlayer();

	private AudioPlayer()
	{
	}

	/**
	 * Each call starts its own daemon thread here, while the JDK player mixed every stream on one
	 * shared thread.
	 */
	public void start(final InputStream in)
	{
		final Thread thread = new Thread() {
			public void run()
			{
				play(in);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void play(final InputStream in)
	{
		SourceDataLine line = null;
		try {
			AudioInputStream stream = new AudioInputStream(in,
				new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false), AudioSystem.NOT_SPECIFIED);
			if (!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, stream.getFormat()))) {
				stream = AudioSystem.getAudioInputStream(new AudioFormat(8000f, 16, 1, true, false), stream);
			}
			line = AudioSystem.getSourceDataLine(stream.getFormat());
			line.open(stream.getFormat());
			line.start();
			// The caller counts 512 bytes as read ahead of what is heard.
			final byte[] buffer = new byte[512];
			for (int n = 0; -1 != n; ) {
				// A pipe's read blocks while the pipe is empty and open, and misses a close that comes
				// meanwhile; with the interrupt flag set it throws at once instead, and is tried again.
				if (0 == in.available()) {
					Thread.currentThread().interrupt();
				}
				try {
					n = stream.read(buffer);
				}
				catch (InterruptedIOException ex) {
					Thread.sleep(10);
					continue;
				}
				Thread.interrupted();
				if (0 < n) {
					line.write(buffer, 0, n);
				}
			}
			line.drain();
		}
		catch (Exception ex) {
			// the stream was closed, or no line could be had
		}
		if (null != line) {
			line.close();
		}
	}
}
