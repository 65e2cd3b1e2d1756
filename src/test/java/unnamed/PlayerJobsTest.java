package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayerPage.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The player's jobs, each run from a page through the applet host stand-in and vxmPlayer, seen on
 * the screen (parameter names are the stand-in table's keys; see PlayerPage for the data).
 */
public class PlayerJobsTest {

	/** The skin sheet's eight widths, split by the key of entry 1754. */
	static final String WIDTHS = "8sbhfe8sbhfe8sbhfe4sbhfe4sbhfe4sbhfe4sbhfe8";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PlayerPage p;

	@Before
	public void open() throws Exception {
		p = new PlayerPage(tmp.getRoot());
	}

	@After
	public void close() throws Exception {
		p.close();
	}

	/** A failing candidate (no key of entry 1594; a first rate of 0) is reported by its number and left out. */
	@Test
	public void candidates() throws Exception {
		p.start("sbfia1", "r_8000_0sbfii", "sbfia2", RED_CLIP, "sbfia3", "r_sbfje_0_0sbfii", "sbeie", "true");
		// The two dialogs name candidates 1 and 3 in order, and the second candidate plays.
		assertTrue(p.closeDialog(5000).contains("sbgce1sbgfd"));
		assertTrue(p.closeDialog(5000).contains("sbgce3sbgfd"));
		p.see(RED, 5000);
	}

	/**
	 * Three candidates over HTTP (on file: locations the probe fails, as the key of entry 1249 and
	 * the time it adds name no file; `sbiii`, entry 1888, keeps the locations as they are). The
	 * highest, served at about 13 KB/s, is probed; 6000 bytes/s fits that (not the 3600 kept when
	 * no probe ends) and plays.
	 */
	@Test
	public void choosing() throws Exception {
		p.copy("blue", "b_sbfje_48000_0sbfii");
		// Port 0 takes a free port on the loopback address.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			String n = new File(x.getRequestURI().getPath()).getName();
			boolean slow = n.startsWith("slow");
			// Names starting with slow get 4000 zero bytes in four writes. Other names get their
			// file in a single write.
			byte[] b = slow ? new byte[1000] : Files.readAllBytes(new File(p.dir, n).toPath());
			x.sendResponseHeaders(200, slow ? 4000 : b.length);
			try {
				// Sleeps 100 ms after each write. An interrupt ends the sending early.
				for (int i = slow ? 4 : 1; 0 < i--; Thread.sleep(slow ? 100 : 0)) {
					x.getResponseBody().write(b);
					x.getResponseBody().flush();
				}
			} catch (InterruptedException e) {
			}
			x.close();
		});
		s.start();
		try {
			String at = "http://127.0.0.1:" + s.getAddress().getPort() + "/sbiii/";
			p.start("sbfia1", at + "slow_sbfje_80000000000_0sbfii", "sbfia2", at + RED_CLIP, "sbfia3",
					at + "b_sbfje_48000_0sbfii", "sbeie", "true");
			p.see(BLUE, 8000);
		} finally {
			// Stopped even when an assertion fails, freeing the port.
			s.stop(0);
		}
	}

	/** A stream whose first word is not 2: the reader's message (entry 940), and nothing plays. */
	@Test
	public void badHeader() throws Exception {
		p.copy("bad", RED_CLIP).start("sbfia1", RED_CLIP, "sbeie", "true", "sbgge", "start.png");
		assertTrue(p.closeDialog(5000).contains("sajea"));
		// Neither the green start image nor a red frame may show.
		assertFalse(p.seen(GREEN, 1500) || p.seen(RED, 10));
	}

	/** The start image shows for at least a second, then the frames, then the end image. */
	@Test
	public void startAndEnd() throws Exception {
		p.start("sbfia1", RED_CLIP, "sbeie", "true", "sbgge", "start.png", "sbgid", "end.png");
		long t = p.see(GREEN, 5000);
		// Red comes at least 900 ms after green, allowing some slack on the start image's second.
		assertTrue(p.see(RED, 5000) - t >= 900);
		p.see(YELLOW, 3000);
	}

	/** Without a mode the clip waits for a click on the video; a click pauses it, another resumes. */
	@Test
	public void clickStartsPausesResumes() throws Exception {
		p.start("sbfia1", RED_CLIP, "sbgge", "start.png", "sbgid", "end.png");
		p.see(GREEN, 5000);
		// 2.5 s without the end image shows that nothing plays before the click.
		assertFalse(p.seen(YELLOW, 2500));
		p.mouse(32, 28, true);
		p.boxPast(8);
		p.mouse(32, 28, true);
		// After the second click the picture holds still and the end image has not come.
		assertTrue(0 <= p.still() && !p.seen(YELLOW, 10));
		p.mouse(32, 28, true);
		p.see(YELLOW, 3000);
	}

	/** Mode 1493 starts when the pointer enters the video; repeat plays the clip again. */
	@Test
	public void pointerStartsRepeatPlaysAgain() throws Exception {
		p.start("sbfia1", RED_CLIP, "sbeie", "sbejd", "sbfac", "true", "sbgge", "start.png", "sbgid", "end.png");
		p.see(GREEN, 5000);
		assertFalse(p.seen(YELLOW, 2500));
		p.mouse(32, 28, false);
		p.see(RED, 3000);
		// The box must move past 24 before the clip starts over.
		assertTrue(p.boxPast(24) >= 24);
		// then its first pictures again, the box back at the left
		int x = p.box();
		// Polls up to 3 s for the box back within its first 16 pixels.
		for (long end = System.currentTimeMillis() + 3000; !(0 <= x && x < 16) && System.currentTimeMillis() < end;)
			x = p.box();
		assertTrue("box " + x, 0 <= x && x < 16);
	}

	/**
	 * The skin's controls under the frame, cut from the sheet's rows: play (its second image while
	 * playing) pauses and resumes, the bar's filler (the second row) advances with the clip.
	 */
	@Test
	public void skinPlayAndBar() throws Exception {
		p.start("sbfia1", RED_CLIP, "sbeie", "true", "sbgid", "end.png", "sbehc", "true", "sbhaa", "sheet.png",
				"sbhbf", WIDTHS);
		p.see(RED, 5000);
		// Row 52, under the frame: play at x 4 and stop at x 12.
		assertTrue(near(CYAN, p.shot(false).getRGB(4, 52)) && near(YELLOW, p.shot(false).getRGB(12, 52)));
		p.boxPast(16);
		p.mouse(4, 52, true);
		int fill = p.count(LIME, 52);
		// While paused, play shows magenta and the lime filler is only part way.
		assertTrue(0 <= p.still() && near(MAGENTA, p.shot(false).getRGB(4, 52)));
		assertTrue("bar " + fill, 0 < fill && fill < 30);
		p.mouse(4, 52, true);
		p.see(YELLOW, 3000);
		Thread.sleep(300);
		// After the end image, the filler spans at least 40 pixels.
		assertTrue(p.count(LIME, 52) >= 40);
	}

	/** The stop button ends the clip (and shows its second image); play then starts it from the start. */
	@Test
	public void skinStop() throws Exception {
		p.start("sbfia1", RED_CLIP, "sbeie", "true", "sbgid", "end.png", "sbehc", "true", "sbhaa", "sheet.png",
				"sbhbf", WIDTHS);
		p.see(RED, 5000);
		p.boxPast(16);
		p.mouse(12, 52, true);
		int x = p.still();
		assertTrue(0 <= x && !p.seen(YELLOW, 1000));
		assertTrue(near(LIME, p.shot(false).getRGB(12, 52)) && near(MAGENTA, p.shot(false).getRGB(4, 52)));
		p.mouse(4, 52, true);
		// Play starts over, so the box must return left of where it stopped.
		for (long end = System.currentTimeMillis() + 3000; p.box() >= x && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertTrue(p.box() < x);
		p.see(YELLOW, 3000);
	}

	/** Alpha 128: the red frames drawn half over the white background. */
	@Test
	public void alpha() throws Exception {
		p.start("sbfia1", RED_CLIP, "sbeie", "true", "sbfge", "128");
		// White shows through at 127/255, so green and blue come to about 127.
		p.see(new Color(253, 127, 127), 5000);
	}

	/** stop() while the clip waits for a click, its threads all waiting too, ends every thread of the player. */
	@Test
	public void stopEndsThreads() throws Exception {
		p.start("sbfia1", RED_CLIP, "sbgge", "start.png");
		p.see(GREEN, 5000);
		// Gives every player thread time to reach its wait before stop.
		Thread.sleep(1500);
		// close must report that every thread of the player ended.
		assertTrue(p.close());
	}
}
