package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayerPage.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the player's jobs rest on: candidates' locations, header values and skin widths, run
 * from pages through the host stand-in as in PlayerJobsTest.
 */
public class PlayerRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PlayerPage p;

	/**
	 * Runs after every test, so each test must set p; the result is ignored here, and tests that
	 * need it assert it themselves.
	 */
	@After
	public void close() throws Exception {
		p.close();
	}

	/** No candidate at all: the message (entry 1), and nothing else. */
	@Test
	public void noCandidate() throws Exception {
		p = new PlayerPage(tmp.getRoot());
		p.start("sbeie", "true", "sbgge", "start.png");
		assertTrue(p.closeDialog(5000).contains("saaab"));
		// A second dialog within 1.5 s would fail the test.
		assertNull(p.closeDialog(1500));
		// Row 28 white across all 64 pixels.
		assertEquals(64, p.count(WHITE, 28));
	}

	/** stop() while the message for no candidate shows returns, and the player's threads end. */
	@Test
	public void stopDuringMessage() throws Exception {
		p = new PlayerPage(tmp.getRoot());
		// Only start()'s two leading params, so the page names no candidate.
		p.start();
		p.applet();
		Thread.sleep(500);
		assertTrue(p.close());
	}

	/** stop() while the stream's header is on its way returns, the player's threads end, and none fails. */
	@Test
	public void stopWhileHeaderLoads() throws Exception {
		// Port 0 takes a free port. The answer promises 24 bytes, then sends none for 1 s before
		// closing, so the header read is still waiting when close() runs.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			x.sendResponseHeaders(200, 24);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			x.close();
		});
		s.start();
		final Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Catches an exception that escapes any player thread; the old handler is put back in
		// finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		try {
			p = new PlayerPage(tmp.getRoot());
			p.start("sbfia1", "http://127.0.0.1:" + s.getAddress().getPort() + "/sbiii/" + RED_CLIP, "sbeie", "true");
			p.applet();
			Thread.sleep(500);
			assertTrue(p.close());
			assertNull(thrown[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			s.stop(0);
		}
	}

	/**
	 * A relative location is joined to the document base as it stands (it holds no key of entry
	 * 1892 to cut it back at), or to the code base when parameter 1526 is the key of entry 1534.
	 */
	@Test
	public void relativeLocations() throws Exception {
		for (String base : new String[] { "sbfdf", "sbfde" }) {
			p = new PlayerPage(tmp.newFolder());
			// The red copy is named after the page, the blue one is not, so the colour seen tells
			// which base the location was joined to.
			p.copy("red", "d.html_sbfje_8000_0sbfii").copy("blue", "_sbfje_8000_0sbfii");
			p.startPage("d.html", "sbfcg", base, "sbfia1", "_sbfje_8000_0sbfii", "sbeie", "true");
			p.see("sbfde".equals(base) ? BLUE : RED, 5000);
			assertTrue(p.close());
		}
	}

	/** A header value out of range (31 frames a second): the reader's message (entry 985). */
	@Test
	public void headerValues() throws Exception {
		p = new PlayerPage(tmp.getRoot());
		p.copy("badfps", RED_CLIP).start("sbfia1", RED_CLIP, "sbeie", "true");
		assertTrue(p.closeDialog(5000).contains("sajif"));
	}

	/** Seven widths, nine, or eight whose sum passes the sheet's width (49 of 48): the message and no skin. */
	@Test
	public void skinWidths() throws Exception {
		String w = PlayerJobsTest.WIDTHS;
		for (String widths : new String[] { w.substring(0, 37), w + "sbhfe8", "9" + w.substring(1) }) {
			p = new PlayerPage(tmp.newFolder());
			p.start("sbfia1", RED_CLIP, "sbeie", "true", "sbehc", "true", "sbhaa", "sheet.png", "sbhbf", widths);
			assertTrue(widths, String.valueOf(p.closeDialog(5000)).contains("sbhfg"));
			p.see(RED, 5000);
			// Row 54 stays white across, so no skin is drawn.
			assertEquals(64, p.count(WHITE, 54));
			assertTrue(p.close());
		}
	}
}
