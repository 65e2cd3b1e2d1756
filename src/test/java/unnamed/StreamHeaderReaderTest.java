package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

/** StreamHeaderReader as vxmPlayer makes it, over a stream that the test feeds. */
public class StreamHeaderReaderTest {

	// A header that fails (a first word of 3) while a thread waits on the reader wakes that thread.
	@Test(timeout = 10000)
	public void failureWakesWaiters() throws Exception {
		PipedOutputStream feed = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(feed);
		// A handler of its own lets the reader read the pipe through a URL.
		URL url = new URL(null, "feed:", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {
					}

					public InputStream getInputStream() {
						return in;
					}
				};
			}
		});
		StreamHeaderReader reader = new StreamHeaderReader(url, null);
		// Holding the reader's monitor from before the write until wait() means a notify on it can
		// only come once this thread waits.
		synchronized (reader) {
			feed.write(new byte[] { 3, 0, 0, 0 });
			long start = System.currentTimeMillis();
			reader.wait(5000);
			// wait(5000) also returns on timeout; under 4 s shows it was woken.
			assertTrue(reader.failed && System.currentTimeMillis() - start < 4000);
		}
	}
}
