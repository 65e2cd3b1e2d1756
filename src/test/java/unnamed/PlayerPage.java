package unnamed;

import static org.junit.Assert.assertNotNull;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Test helper: writes a page into a folder of its own, runs it through the applet host stand-in
 * (host.AppletHost, as `java -jar` does), and looks at the player's window and acts on it as a
 * user would: screen pixels and the mouse, under Xvfb.
 *
 * Data in src/test/resources/player (ffmpeg 5.1; headers as README shows, in Python):
 *   red: 1 s, 15 frames 64x48, red with a 16x16 white box moving right 40 px/s at y 16..31:
 *     ffmpeg -f lavfi -i "color=c=red:s=64x48:r=15:d=1[b];color=c=white:s=16x16:r=15[w];
 *       [b][w]overlay=x=t*40:y=16:shortest=1" -c:v mpeg4 -threads 1 -bf 0 -flags +bitexact -strict very
 *       -f m4v red.m4v
 *     v = open('red.m4v','rb').read()
 *     open('red','wb').write(struct.pack('<6I',2,1000000,len(v),15000000,64|48<<16,64000)+v)
 *   blue: 0.5 s blue: ffmpeg -f lavfi -i color=c=blue:s=64x48:r=15:d=0.5 (same output options) blue.m4v,
 *     header (2,500000,len(v),15000000,64|48<<16,64000)
 *   bad, badfps: the header alone, struct.pack('<6I',3,1000000,1,15000000,64|48<<16,64000) and
 *     struct.pack('<6I',2,1000000,1,31000000,64|48<<16,64000)
 *   start.png, end.png: ffmpeg -f lavfi -i color=c=green:s=32x24 -vf format=rgb24 -frames:v 1 start.png
 *     (end.png: c=yellow)
 *   sheet.png, 48x16, widths 8 8 8 4 4 4 4 8: ffmpeg -f lavfi -i color=c=navy:s=48x16 -vf "format=rgb24,
 *     drawbox=0:8:48:8:lime:t=fill,drawbox=0:0:8:8:magenta:t=fill,drawbox=8:0:8:8:cyan:t=fill,
 *     drawbox=16:0:8:8:yellow:t=fill,drawbox=28:0:4:16:orange:t=fill" -frames:v 1 sheet.png
 */
final class PlayerPage {

	/**
	 * Matched through near(), so a screen pixel whose channels differ from these by less than 60
	 * in sum still counts.
	 */
	static final Color RED = new Color(252, 0, 0), BLUE = new Color(0, 0, 252), GREEN = new Color(0, 127, 0),
			YELLOW = new Color(255, 255, 0), WHITE = Color.white, LIME = Color.green, MAGENTA = Color.magenta,
			CYAN = Color.cyan;

	/** A candidate that plays the red clip, relative to the code base. */
	static final String RED_CLIP = "r_sbfje_8000_0sbfii";

	final File dir;
	private final Robot robot;
	/**
	 * Threads alive before this page starts, so close() counts only the threads started since.
	 */
	private final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	private vxmPlayer applet;

	PlayerPage(File dir) throws Exception {
		this.dir = dir;
		robot = new Robot();
		// Every page gets the red clip under RED_CLIP, plus the three images.
		copy("red", RED_CLIP).copy("start.png", "start.png").copy("end.png", "end.png").copy("sheet.png", "sheet.png");
	}

	/** Copies data file NAME into the folder as AS. */
	PlayerPage copy(String name, String as) throws Exception {
		// REPLACE_EXISTING lets a later copy overwrite the constructor's, as headerValues does
		// with badfps over RED_CLIP.
		Files.copy(getClass().getResourceAsStream("/player/" + name), new File(dir, as).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return this;
	}

	/** Starts page p.html with the given parameters (name, value, ...), locations joined to the code base. */
	void start(String... params) throws Exception {
		// These two go ahead of the caller's pairs, and the host keeps the last value of a name,
		// so a caller pair with the same name replaces them.
		String[] a = new String[params.length + 2];
		a[0] = "sbfcg";
		a[1] = "sbfde";
		System.arraycopy(params, 0, a, 2, params.length);
		startPage("p.html", a);
	}

	/** Writes the page and starts the host on it, the pointer away from the window. */
	void startPage(String name, String... params) throws Exception {
		final File page = new File(dir, name);
		FileWriter w = new FileWriter(page);
		w.write("<html><applet code=\"unnamed.vxmPlayer\" width=\"64\" height=\"56\">\n");
		// Params must come in name/value pairs; an odd count fails on params[i + 1].
		for (int i = 0; i < params.length; i += 2)
			w.write("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
		w.write("</applet></html>\n");
		w.close();
		robot.mouseMove(900, 900);
		// main returns once the window shows; a failure there is only printed and shows up later
		// as applet() finding no window.
		Thread t = new Thread(() -> {
			try {
				host.AppletHost.main(new String[] { page.getPath() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon, so a host thread left running does not keep the VM alive.
		t.setDaemon(true);
		t.start();
	}

	/** The applet, once the host shows its window. */
	vxmPlayer applet() throws InterruptedException {
		// Polls every 20 ms for up to 10 s; the applet found is kept, so later calls return at
		// once until close() clears it.
		for (long end = System.currentTimeMillis() + 10000; null == applet && System.currentTimeMillis() < end;) {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && 0 < f.getComponentCount() && f.getComponent(0) instanceof vxmPlayer)
					applet = (vxmPlayer) f.getComponent(0);
			Thread.sleep(20);
		}
		assertNotNull("player window", applet);
		return applet;
	}

	/** The screen's pixels over the video (the frame panel, else the whole applet) when VIDEO, else over the applet. */
	BufferedImage shot(boolean video) throws InterruptedException {
		Component c = applet();
		for (Component k : applet.getComponents())
			if (video && k instanceof DoubleBufferPanel)
				c = k;
		// Always 64x56 from the component's top-left, the page's applet size, whatever the panel's
		// own size.
		Point o = c.getLocationOnScreen();
		return robot.createScreenCapture(new Rectangle(o.x, o.y, 64, 56));
	}

	/**
	 * Sums the channel differences: (252,0,0) against (255,0,0) gives 3 and matches; a difference
	 * of 60 or more does not.
	 */
	static boolean near(Color a, int rgb) {
		Color b = new Color(rgb);
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen())
				+ Math.abs(a.getBlue() - b.getBlue()) < 60;
	}

	/** Whether the video's corner (4,4) shows C within MS milliseconds. */
	boolean seen(Color c, long ms) throws InterruptedException {
		// Captures the screen on each try; an MS of 0 or less returns false without looking.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
			if (near(c, shot(true).getRGB(4, 4)))
				return true;
		return false;
	}

	/** Waits until the video's corner shows C and returns the time it did. */
	long see(Color c, long ms) throws InterruptedException {
		if (!seen(c, ms))
			throw new AssertionError("not seen: " + c + ", shown: " + new Color(shot(true).getRGB(4, 4)));
		// The time of the match as polled, so it is late by up to one poll and one capture.
		return System.currentTimeMillis();
	}

	/** The x of the white box in the red clip's frame, -1 if none. */
	int box() throws InterruptedException {
		BufferedImage s = shot(true);
		// Row 24 lies within the box's rows 16..31; the first white pixel from the left is the
		// box's left edge.
		for (int x = 0; x < 64; x++)
			if (near(WHITE, s.getRGB(x, 24)))
				return x;
		return -1;
	}

	/** Waits until the box is at X or past it, and returns where it was seen last. */
	int boxPast(int x) throws InterruptedException {
		int b = box();
		// Gives up after 3 s and returns the last x seen, which may still be below X or -1, so
		// callers must check it.
		for (long end = System.currentTimeMillis() + 3000; b < x && System.currentTimeMillis() < end; b = box())
			Thread.sleep(10);
		return b;
	}

	/** The box's x when it stands still for half a second (after 0.3 s to settle), else -1. */
	int still() throws InterruptedException {
		Thread.sleep(300);
		int x = box();
		Thread.sleep(500);
		return x == box() ? x : -1;
	}

	/** The count of pixels of colour C along the row Y of the applet. */
	int count(Color c, int y) throws InterruptedException {
		BufferedImage s = shot(false);
		int n = 0;
		for (int x = 0; x < 64; x++)
			if (near(c, s.getRGB(x, y)))
				n++;
		return n;
	}

	/** Moves the pointer to (x, y) of the applet, and clicks there when CLICK. */
	void mouse(int x, int y, boolean click) throws InterruptedException {
		Point o = applet().getLocationOnScreen();
		robot.mouseMove(o.x + x, o.y + y);
		if (click) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
	}

	/** Waits MS for the message dialog, presses its button and returns its text (null: none). */
	String closeDialog(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			for (Window w : Window.getWindows())
				if (w instanceof MessageDialog && w.isShowing()) {
					String text = "";
					Button b = null;
					// Takes every non-label component as the button; the last one found is posted.
					for (Component c : w.getComponents())
						if (c instanceof Label)
							text += ((Label) c).getText() + "\n";
						else
							b = (Button) c;
					// The press as the button makes it (AWT's idea of the dialog's place on the
					// screen is at times stale under Xvfb, so no Robot click here), once show()
					// has surely begun its modal wait (a hide before that leaves it waiting).
					Thread.sleep(300);
					Toolkit.getDefaultToolkit().getSystemEventQueue()
							.postEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
					// Waits up to 2 s for the dialog to go, and returns the text even if it still
					// shows.
					for (int i = 0; w.isShowing() && i < 100; i++)
						Thread.sleep(20);
					return text;
				}
		// String.valueOf(closeDialog(...)) in callers turns this null into the text "null", so a
		// missing dialog fails their contains().
		return null;
	}

	/**
	 * Stops the shown players as the host does when its window closes (without ending the VM),
	 * then returns whether stop() returned and every thread the player started (named by the
	 * table's keys) has ended.
	 */
	boolean close() throws InterruptedException {
		boolean stopped = true;
		for (final Frame f : Frame.getFrames())
			if (f.isShowing() && 0 < f.getComponentCount() && f.getComponent(0) instanceof vxmPlayer) {
				// stop() and destroy() run on a thread of their own with a 5 s join, so a stop()
				// that never returns gives false here instead of hanging the test.
				Thread t = new Thread(() -> {
					((vxmPlayer) f.getComponent(0)).stop();
					((vxmPlayer) f.getComponent(0)).destroy();
				});
				t.setDaemon(true);
				t.start();
				t.join(5000);
				stopped &= !t.isAlive();
				f.dispose();
			}
		applet = null;
		// Left-over dialogs would otherwise be found by the next page's closeDialog.
		for (Window w : Window.getWindows())
			if (w instanceof MessageDialog)
				w.dispose();
		// Checks for up to 3 s, and once more after the deadline, before reporting threads still
		// alive.
		for (long end = System.currentTimeMillis() + 3000;; Thread.sleep(20)) {
			boolean alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				alive |= !before.contains(t) && t.getName().matches("(s[a-j]{4})+");
			if (!alive || System.currentTimeMillis() > end)
				return stopped && !alive;
		}
	}
}
