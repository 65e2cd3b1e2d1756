package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a browser's applet runtime, gone from current JDKs: reads the first applet tag of
 * an HTML page (a path or URL given as the argument) and its params, and hosts that applet in a
 * window of the tag's size, giving it its parameters, document base (the page), code base (the
 * page's folder) and images through the Toolkit; closing the window stops and destroys it.
 */
public final class AppletHost implements AppletStub, AppletContext {
	private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private final URL page;
	private final URL codeBase;
	private final Hashtable params = new Hashtable();

	private AppletHost(final URL page) throws MalformedURLException {
		this.page = page;
		codeBase = new URL(page, ".");
	}

	public static void main(final String[] args) throws Exception {
		URL page;
		try {
			page = new URL(args[0]);
		} catch (final MalformedURLException ex) {
			page = new File(args[0]).getAbsoluteFile().toURI().toURL();
		}
		final Scanner in = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\z");
		final Matcher tag = APPLET.matcher(in.next());
		in.close();
		if (!tag.find())
			throw new IllegalArgumentException("no applet tag in " + page);
		final Hashtable attributes = attributes(tag.group(1));
		final AppletHost host = new AppletHost(page);
		for (final Matcher param = PARAM.matcher(tag.group(2)); param.find();) {
			final Hashtable a = attributes(param.group(1));
			host.params.put(((String) a.get("name")).toLowerCase(), a.get("value"));
		}
		String code = ((String) attributes.get("code")).replace('/', '.');
		if (code.endsWith(".class"))
			code = code.substring(0, code.length() - 6);
		final Applet applet = (Applet) Class.forName(code).newInstance();
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(Integer.parseInt((String) attributes.get("width")),
				Integer.parseInt((String) attributes.get("height"))));
		final Frame frame = new Frame(code);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	/** The attributes of a tag, by lower-case name. */
	private static Hashtable attributes(final String s) {
		final Hashtable a = new Hashtable();
		for (final Matcher m = ATTRIBUTE.matcher(s); m.find();)
			a.put(m.group(1).toLowerCase(), null != m.group(2) ? m.group(2) : null != m.group(3) ? m.group(3) : m.group(4));
		return a;
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return page; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(final String name) { return (String) params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	/**
	 * The size asked for is ignored here; a browser's stub resizes the applet.
	 */
	public void appletResize(final int width, final int height) { }

	// AppletContext: images only; the rest does nothing
	public Image getImage(final URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Null here, where a browser loads the clip; getApplet, getApplets, getStream and
	 * getStreamKeys also give null, and showDocument and showStatus do nothing.
	 */
	public AudioClip getAudioClip(final URL url) { return null; }
	public Applet getApplet(final String name) { return null; }
	public Enumeration getApplets() { return null; }
	public void showDocument(final URL url) { }
	public void showDocument(final URL url, final String target) { }
	public void showStatus(final String status) { }
	public void setStream(final String key, final InputStream stream) { }
	public InputStream getStream(final String key) { return null; }
	public Iterator getStreamKeys() { return null; }
}
