/*
 * Plays a stream chosen from numbered applet parameters and shows its frames in a double-buffered
 * panel, with an optional control bar cut from a sprite sheet. init() reads the parameters, ranks
 * the candidate URLs, loads the images and builds the buttons. start() launches run() on a worker
 * thread; it picks a candidate, reads each stream header, sizes the buffers, lays out the controls
 * on the first pass, then drives a frame thread and an optional secondary worker, repeating passes
 * until stopped. The pause state is guarded by the playButton monitor and the mute state by the
 * playerButton monitor. stop() waits on the applet's own monitor for run() to clean up.
 */
package unnamed;

import decoder.Tables;
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public final class vxmPlayer extends Applet implements Runnable {

	/**
	 * Also names the worker thread created in start().
	 */
	public static String userAgent = Tables.get(1412);

	/**
	 * Any mode other than START_ON_CLICK allows repeat. AUTO_START clears waiting when the first
	 * layout is built. START_ON_ENTER is set only from the mode parameter.
	 */
	private static final byte START_ON_CLICK = 0;
	private static final byte AUTO_START = 1;
	private static final byte START_ON_ENTER = 2;
	private byte mode = START_ON_CLICK;
	private Color backgroundColor = Color.white;
	/**
	 * Shared between the secondary worker and the frame thread; the frame thread gets it only when
	 * backendReady, and null otherwise.
	 */
	private Object lock;
	private final double scaleFactor = 3.0;
	private final double halfFactor = 0.5;

	/**
	 * Both sizes are computed once, on the first pass, from the header's byte rates.
	 */
	private int bufferSize;
	private int secondaryBuffer;

	private Thread worker;
	private URL primaryUrl;
	private URL secondaryUrl;
	private DoubleBufferPanel panel;

	private StreamHeaderReader headerReader;
	private StreamBufferFiller secondaryFiller;
	private StreamBufferFiller primaryFiller;
	private AudioInputThread secondaryInput;
	private EncodedAudioSource primarySource;
	private Class pausableClass;
	/**
	 * Parallel vectors: each candidates element is a URL[2] of primary and secondary (or null),
	 * and the matching candidateStats element is a long[3] of primary rate, secondary rate and
	 * their sum. Both are set to null once one candidate is chosen.
	 */
	private Vector candidates;
	private Vector candidateStats;
	private MediaTracker tracker;

	private QuadImageButton playButton;
	private TripleImageButton tripleButton;
	private PlayerImageButton playerButton;
	private ContainerImagePanel containerPanel;

	private int halfHeight;
	/**
	 * Indexed [segment][row]: eight sprite-sheet segments, each in two rows.
	 */
	private Image[][] buttonImages;
	private int[] segmentWidths;
	private double frameMillis;
	private TimedAudioThread audioThread;
	private PausableWorker pausableWorker;
	/**
	 * Frame size from the header, and that size rounded up to a multiple of 16.
	 */
	int paddedWidth;
	int paddedHeight;
	int frameWidth;
	int frameHeight;
	private int offsetX;
	private int offsetY;

	private volatile Image startImage;
	private volatile Image endImage;
	private volatile Image sheetImage;
	private volatile Image logoImage;
	/**
	 * Set only when detectBackend finds a class, and cleared for good when a header reports fewer
	 * than two streams.
	 */
	private volatile boolean backendReady;
	private volatile boolean muted;
	private boolean useFirstBackend;
	private boolean repeatEnabled;
	private boolean segmented;
	/**
	 * The start image is shown and its time recorded only on the first pass, not on repeats.
	 */
	private boolean firstFrame = true;
	private boolean useCodeBase;
	private boolean stopRequested;
	private boolean cancelled;
	/**
	 * Starts true, so playback holds until setWaiting clears it.
	 */
	private boolean waiting = true;
	/**
	 * Stays -1 when the parameter is missing, not a number, or outside 0..255.
	 */
	private int alphaValue = -1;
	private int defaultSlot = -1;
	private int segmentTotal = 0;
	private int sheetWidth = -1;

	/**
	 * Keeps this starting value when the probe fails, and becomes -1 when there is only one
	 * candidate.
	 */
	private long bandwidthEstimate = 3600L;
	/**
	 * Time the start image went up; run() later reuses it to hold the time still left to wait.
	 */
	private long lastStartMillis;

	public vxmPlayer() {
		super();
	}

	public final String[][] getParameterInfo() {
		return new String[][] { { "", "", "" } };
	}

	public final String getAppletInfo() {
		return Tables.get(1950);
	}

	/**
	 * Builds an image i pixels wide at the height of the first image. The left cap goes at x 0,
	 * the right cap at i minus its width, and the middle tile repeats between them. Example:
	 * i=100, left 10, right 12, tile 5: tiles land at 10, 15 … 85, and the right cap drawn at 88
	 * covers the last tile's overhang, so it must be drawn last.
	 */
	private Image tileImage(final int i, final Image image, final Image image1,
			final Image image2) {
		final Image image3 = createImage(i, image.getHeight(null));
		final Graphics graphics = image3.getGraphics();
		graphics.drawImage(image, 0, 0, null);
		final int j = i - image1.getWidth(null);
		final int k = image2.getWidth(null);
		for (int l = image.getWidth(null); l < j; l += k)
			graphics.drawImage(image2, l, 0, null);

		graphics.drawImage(image1, j, 0, null);
		graphics.dispose();
		return image3;
	}

	/**
	 * Adds the component at its current size and returns that width, so callers can advance x
	 * along a row.
	 */
	private int placeComponent(final Component component, final int x,
			final int y) {
		final Dimension dimension = component.getSize();
		add(component);
		component.setBounds(x, y, dimension.width, dimension.height);
		component.repaint();
		return dimension.width;
	}

	// scales the image to fit, keeping its aspect ratio, centred on a filled background
	private Image fitImage(final Image image, final Color color, final int i,
			final int j, final float f) throws InterruptedException {
		final Image image1 = createImage(i, j);
		final Graphics graphics = image1.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, i, j);
		final int k = image.getWidth(null);
		final int l = image.getHeight(null);
		int width;
		int height;
		// The dimension with the smaller ratio limits the scale. Example: target 200x100, image
		// 400x100: 0.5 < 1, so width = f*200 and height = 100*width/400; with f=1 that gives
		// 200x50 at offset (0,25).
		if ((float) i / k < (float) j / l) {
			width = (int) (f * i);
			height = l * width / k;
		} else {
			height = (int) (f * j);
			width = k * height / l;
		}
		// Minus binds tighter than >>, so this is half of the spare width.
		final int i1 = i - width >> 1;
		final int j1 = j - height >> 1;
		// Hint 4 is Image.SCALE_SMOOTH; the scaled copy is loaded through the tracker under its
		// own ID.
		final Image image2 = image.getScaledInstance(width, height, 4);
		tracker.addImage(image2, 0x63);
		tracker.waitForAll();
		// If loading fails, the result holds only the filled background.
		if (!tracker.isErrorID(0x63))
			graphics.drawImage(image2, i1, j1, null);
		tracker.removeImage(image2, 0x63);
		graphics.dispose();
		return image1;
	}

	/**
	 * Returns 0 if the first class loads, 1 if only the second does, and -1 if neither does.
	 */
	private byte detectBackend() {
		try {
			Class.forName(Tables.get(1896));
			return 0;
		} catch (final Exception exception) {
			try {
				Class.forName(Tables.get(1928));
				return 1;
			} catch (final Exception exception1) {
				return -1;
			}
		}
	}

	public final void init() {
		System.out.println(new StringBuffer().append(userAgent).append(
				Tables.get(1454)).toString());
		final byte byte0 = detectBackend();
		if (-1 != byte0) {
			backendReady = true;
			useFirstBackend = 0 == byte0;
		}
		if (backendReady) {
			try {
				if (useFirstBackend)
					pausableClass = SoundPlayer.class;
				else
					pausableClass = LegacyAudioPlayer.class;
			} catch (final Exception exception) {
				backendReady = false;
			}
		}
		lock = new Object();
		// Boolean.valueOf(null) is false, so a missing parameter means false.
		segmented = Boolean.valueOf(getParameter(Tables.get(1472))).booleanValue();
		final String s;
		// A match with the special value gives START_ON_ENTER, "true" gives AUTO_START, and
		// anything else gives START_ON_CLICK.
		if (null != (s = getParameter(Tables.get(1484)))) {
			if (s.equalsIgnoreCase(Tables.get(1493)))
				mode = START_ON_ENTER;
			else
				mode = Boolean.valueOf(s).booleanValue()	?	AUTO_START	: START_ON_CLICK;
		}
		// Repeat needs both a mode other than START_ON_CLICK and a true parameter.
		repeatEnabled = 0 != mode
				&& Boolean.valueOf(getParameter(Tables.get(1502)))
				.booleanValue();
		muted = Boolean.valueOf(getParameter(Tables.get(
				1516))).booleanValue();
		final String s1;
		if (null != (s1 = getParameter(Tables.get(1526)))) {
			if (s1.equalsIgnoreCase(Tables.get(1534)))
				useCodeBase = true;
		}
		// A missing parameter throws inside the try, and so does a value Color.decode rejects;
		// either way the background stays white. One leading marker character is dropped before
		// the prefix is added.
		try {
			String s2 = getParameter(Tables.get(1543));
			if (Tables.get(1559).equals(s2.substring(0, 1)))
				s2 = s2.substring(1);
			backgroundColor = Color.decode(new StringBuffer().append(
					Tables.get(1561)).append(s2).toString());
		} catch (final Exception exception1) {
		}
		setBackground(backgroundColor);
		// parseInt(null) throws NumberFormatException, which is caught, leaving -1.
		try {
			alphaValue = Integer.parseInt(getParameter(Tables.get(
					1564)));
			if (0 > alphaValue || 255 < alphaValue)
				alphaValue = -1;
		} catch (final Exception exception2) {
		}
		candidates = new Vector();
		candidateStats = new Vector();
		// Parameters are read with index 1, 2 and up, until the first missing one; any after a gap
		// are ignored.
		int i = 1;
		for (String value; null != (value = getParameter(new StringBuffer().append(
				Tables.get(1580)).append(i).toString())); i++) {
			final String location = resolveUrl(value);
			int secondUnderscore = -1;
			int firstUnderscore = 0;
			int separatorIndex = 0;
			// The suffix is the last five characters.
			int suffixStart = location.length() - 5;
			boolean	rejected = true;
			// the location must end with the expected suffix and carry two numbers separated by underscores
			if (location.substring(suffixStart).equals(Tables.get(1588)) && 0 < (secondUnderscore = location.lastIndexOf('_', suffixStart)) && 0 < (firstUnderscore = location.lastIndexOf('_', secondUnderscore - 1))	&& 0 < (separatorIndex = location.lastIndexOf(Tables.get(1594), firstUnderscore)))
				try {
					long primaryRate = -1L;
					long secondaryRate = -1L;
					// The two numbers lie between the last two underscores before the suffix.
					// Example: a location ending "_300_64" plus the suffix gives primaryRate 300
					// and secondaryRate 64.
					primaryRate = Long.parseLong(location.substring(firstUnderscore + 1, secondUnderscore));
					secondaryRate = Long.parseLong(location.substring(secondUnderscore + 1, suffixStart));
					if (0 < primaryRate && 0 <= secondaryRate) {
						
						// The secondary stream is dropped when its rate is 0 or no backend exists.
						// With the second backend, the rate is fixed at 16000 for ranking.
						boolean noSecondary = 0 == secondaryRate || !backendReady;
						if (!useFirstBackend)
							secondaryRate = 16000L;
						if (noSecondary)
							secondaryRate = 0L;
						// The secondary URL depends on the backend. For the first, the same
						// location gets a new suffix; for the second, the location is cut two
						// characters past the separator and a fixed name is appended.
						final URL urls[] = {
								new URL(location),
								noSecondary	? null :	useFirstBackend	? new URL(new StringBuffer().append(location.substring(0, suffixStart)).append(Tables.get(1597)).toString())	: new URL(new StringBuffer()
										.append(location.substring(0, 2 + separatorIndex))
										.append(Tables.get(1609)).toString()) };
						final long rates[] = new long[3];
						rates[0] = primaryRate;
						rates[1] = secondaryRate;
						// The combined rate in rates[2] is what selectBestIndex ranks by.
						rates[2] = primaryRate + secondaryRate;
						candidates.addElement(urls);
						candidateStats.addElement(rates);
						rejected = false;
					}
				} catch (final Exception exception3) {}
			// Any failed check, number parse or URL construction leaves rejected true, and a
			// dialog names the parameter index.
			if (rejected) {
				MessageDialog.show(new StringBuffer().append(
						Tables.get(1624)).append(i).append(
								Tables.get(1653)).toString());
			}
		}
		// Counts the widths parsed; later it bounds the segment-cutting loop.
		int k1 = 0;
		tracker = new MediaTracker(this);
		final String s5;
		if (null != (s5 = getParameter(Tables.get(1664)))) {
			// Start, end and logo images use tracker ID 0 and the sheet uses ID 1, so a sheet
			// error can be checked on its own.
			startImage = getImage(getCodeBase(), resolveUrl(s5));
			tracker.addImage(startImage, 0);
		}
		final String s6;
		if (null != (s6 = getParameter(Tables.get(1683)))) {
			endImage = getImage(getCodeBase(), resolveUrl(s6));
			tracker.addImage(endImage, 0);
		}

		if (segmented) {
			final String s7 = getParameter(Tables.get(1700));
			if (null == s7) {
				segmented = false;
			} else {
				sheetImage = getImage(getCodeBase(), resolveUrl(s7));
				tracker.addImage(sheetImage, 1);
				String s8;
				// A fixed width list is used when the parameter is missing.
				if (null == (s8 = getParameter(Tables.get(1715))))
					s8 = Tables.get(1734);
				final StringTokenizer stringtokenizer = new StringTokenizer(s8,
						Tables.get(1754));
				segmentWidths = new int[8];
				try {
					// The loop reads eight tokens at the most; one left over after them gives the
					// message below, as too few do.
					while (stringtokenizer.hasMoreTokens()
							&& k1 < 8) {
						segmentWidths[k1] = Integer
								.parseInt(stringtokenizer.nextToken());
						// After eight widths segmentTotal is their sum; a sum equal to the sheet
						// width still passes the check against sheetWidth.
						segmentTotal += segmentWidths[k1++];
					}
				} catch (final Exception exception4) {}
				if (8 != k1 || stringtokenizer.hasMoreTokens()) {
					MessageDialog.show(Tables.get(1756));
					segmented = false;
				}
			}
		}
		final URL url1;
		// The logo comes from the class's resources; without it run() returns at once.
		if (null != (url1 = getClass().getResource(Tables.get(1814)))) {
			logoImage = getImage(url1);
			tracker.addImage(logoImage, 0);
		}
		try {
			tracker.waitForAll();
		} catch (final InterruptedException interruptedexception) {}
		if (segmented) {
			if (tracker.isErrorID(1)) {
				System.err.println(Tables.get(1828));
				segmented = false;
			} else {
				// The sheet holds two rows of equal height.
				halfHeight = sheetImage.getHeight(null) >> 1;
				sheetWidth = sheetImage.getWidth(null);
				if (segmentTotal > sheetWidth) {
					MessageDialog.show(Tables.get(1756));
					segmented = false;
				}
			}
		}
		if (segmented) {
			buttonImages = new Image[8][2];
			final int[] ai = new int[sheetWidth * (halfHeight << 1)];
			final PixelGrabber pixelgrabber = new PixelGrabber(sheetImage, 0, 0,
					sheetWidth, halfHeight << 1, ai, 0, sheetWidth);
			try {
				pixelgrabber.grabPixels();
			} catch (final InterruptedException interruptedexception1) {
				segmented = false;
			}
			// the sheet holds two rows of segments, cut each one into its own image
			for (int j1 = 0; j1 < 2; j1++) {
				int l1 = 0;
				for (int k2 = 0; k2 < k1; k2++) {
					// The offset selects the column l1 and, for the second row, skips
					// sheetWidth*halfHeight pixels; the scan is the full sheet width. Example:
					// widths 20,30: segment 1 in row 1 starts at 20 + sheetWidth*halfHeight.
					buttonImages[k2][j1] = createImage(new MemoryImageSource(
							segmentWidths[k2], halfHeight, ai, l1 + j1
							* sheetWidth * halfHeight, sheetWidth));
					l1 += segmentWidths[k2];
				}

			}

			// Segments 0–1 feed the play button, 2 the triple button and 7 the player button.
			// Segments 3, 5 and 6 are tiled into the bar and 4 is passed to the bar panel.
			playButton = new QuadImageButton(this, buttonImages[0][0],
					buttonImages[1][0], buttonImages[0][0], buttonImages[1][0]);
			tripleButton = new TripleImageButton(this, buttonImages[2][0],
					buttonImages[2][1], buttonImages[2][0]);
			playerButton = new PlayerImageButton(this, buttonImages[7][0],
					buttonImages[7][1], buttonImages[7][0]);
		} else {
			// Without a sheet, 1x1 placeholders keep playButton and playerButton non-null;
			// setWaiting and applyMute synchronize on them.
			final Image image = createImage(1, 1);
			playButton = new QuadImageButton(this, image);
			playerButton = new PlayerImageButton(this, image);
		}
		// With a null layout, every child is placed by setBounds.
		setLayout(null);
		panel = new DoubleBufferPanel(backgroundColor, null);
	}

	public final void start() {
		// A new worker is created on each start().
		worker = new Thread(this, userAgent);
		worker.start();
	}

	public final void run() {
		Thread currentThread = Thread.currentThread();
		currentThread.getName();
		try {
		// An early return still passes the finally block, which signals stop().
		if (null == logoImage)
			return;
		if (candidates.isEmpty()) {
			MessageDialog.show(Tables.get(1));
			return;
		}
		Dimension d = getSize();
		add(panel);
		panel.setBounds(0, 0, d.width, d.height);
			// May block while the bandwidth probe runs.
			final int i = selectBestIndex(candidates, candidateStats);
			primaryUrl = ((URL[]) candidates.elementAt(i))[0];
			secondaryUrl = ((URL[]) candidates.elementAt(i))[1];
			candidateStats = null;
			candidates = null;
			// Each iteration is one full playback pass; only stopRequested or an exception ends
			// the loop.
			while (!stopRequested) {
				headerReader = null;
				boolean aborted = false;
				try {
					System.gc();
					headerReader = new StreamHeaderReader(primaryUrl,	secondaryUrl);
					// Polls every 50 ms under the reader's monitor. A stop or a header failure
					// becomes an InterruptedException, which is handled below.
					synchronized (headerReader) {
						while (!headerReader.initialized) {
							if (stopRequested||headerReader.failed) {
								throw new InterruptedException();
							}
							headerReader.wait(50L);
						}
					}
					// the layout is built only once, on the first pass
					if (0 == frameWidth) {
						String s2 = new StringBuffer().append(Tables.get(56))
								.append(System.getProperty(Tables.get(71))).toString();
						if (backendReady)
							s2 = new StringBuffer()
									.append(s2)
									.append(Tables.get(84))
									.append(
											useFirstBackend	? Tables.get(98)	: Tables.get(110))
											.toString();
						if (-1L != bandwidthEstimate)
							s2 = new StringBuffer().append(s2)
									.append(Tables.get(120)).append(
											bandwidthEstimate).append(
													Tables.get(147)).toString();
						final String s3 = new StringBuffer().append(s2)
								.append(Tables.get(156)).append(primaryUrl.toString())
								.append(Tables.get(168)).append(d.width).append(
										Tables.get(189)).append(d.height).toString();
						double d1 = 1.0;

						// With fewer than two streams, the secondary path stays off for the rest
						// of the run.
						if (headerReader.streams < 2) {
							backendReady = false;
						} else {
							// The secondary buffer is three times the secondary byte rate, at
							// least 16384. When raised, d1 scales the primary buffer by the same
							// ratio. Example: rate 4000 gives 12000, raised to 16384, so d1 ≈
							// 1.365.
							secondaryBuffer = (int) (3.0
									* headerReader.cAudioSourceByteRate);
							if (16384 > secondaryBuffer) {
								d1 = 16384.0 / secondaryBuffer;
								secondaryBuffer = 16384;
							}
						}
						this.bufferSize = (int) (d1 * 3.0 * headerReader.sourceByteRate);
						// frameMillis is the delay between frames: 25 frames per second give 40 ms.
						frameMillis = 1000.0 / headerReader.framesPerSecond;
						frameWidth = headerReader.width;
						frameHeight = headerReader.height;
						// A logo badge goes in the bottom-right corner. Example: frame 320x240,
						// k=64, logo 128x32 gives i1=16. The black rect is 68x20 at (251,219), the
						// white one 66x18 at (252,220), and the logo sits at (253,221).
						if (null != startImage && 1 <= startImage.getWidth(null)) {
							startImage = fitImage(startImage, backgroundColor,
									frameWidth, frameHeight, 1.0F);
							int k = (int) (startImage.getWidth(null) * 0.2F);
							if (20 > k)
								k = 20;
							int i1 = k * logoImage.getHeight(null)
									/ logoImage.getWidth(null);
							final Image image = fitImage(logoImage, Color.white, k,
									i1, 1.0F);
							final Graphics graphics1 = startImage.getGraphics();
							k += 4;
							i1 += 4;
							int i2 = frameWidth - k - 1;
							int k2 = frameHeight - i1 - 1;
							graphics1.setColor(Color.black);
							graphics1.fillRect(i2++, k2++, k, i1);
							k -= 2;
							i1 -= 2;
							graphics1.setColor(Color.white);
							graphics1.fillRect(i2++, k2++, k, i1);
							graphics1.drawImage(image, i2, k2, null);
							graphics1.dispose();
						} else {
							// With no usable start image, the logo fills 80% of the frame on
							// white.
							startImage = fitImage(logoImage, Color.white, frameWidth,
									frameHeight, 0.8F);
						}
						if (null != endImage
								&& 0 < endImage.getWidth(null)) {
							endImage = fitImage(endImage, backgroundColor,
									frameWidth, frameHeight, 1.0F);
						} else {
							// A missing end image, or one with no width, becomes null.
							endImage = null;
						}
						// Centres the frame plus one control row in the applet; halfHeight stays 0
						// if no sheet was read.
						final int totalHeight = frameHeight + halfHeight;
						final int left = d.width - frameWidth >> 1;
						final int top = d.height - totalHeight >> 1;
						offsetX = left;
						offsetY = top;
						panel.setBounds(offsetX, offsetY, frameWidth, frameHeight);
						if (firstFrame) {
							panel.setSourceImage(startImage);
							lastStartMillis = System.currentTimeMillis();
							firstFrame = false;
						}
						// With AUTO_START, flag is true, which equals the initial waiting, so
						// waiting flips to false and play begins. Otherwise nothing changes and
						// play holds.
						setWaiting(mode == AUTO_START);
						// Passing !muted never matches muted, so no flip happens; the call only
						// pushes the current mute state to the worker and button.
						applyMute(!muted);
						if (segmented) {
							int controlsY = top + frameHeight;
							// The bar takes the width left after buttons 0 and 2, and button 7
							// when present, but never less than both caps plus one tile.
							int barWidth = frameWidth
									- (
											segmentWidths[0]
													+ segmentWidths
															[2]
																	+ (backendReady	? segmentWidths[7]	: 0));
							final int minBarWidth = segmentWidths[3]
									+ segmentWidths[6]
											+ segmentWidths[5];
							if (minBarWidth > barWidth)
								barWidth = minBarWidth;

							final Image barBackground = tileImage(barWidth, buttonImages[3][0],
									buttonImages[6][0], buttonImages[5][0]);
							final Image barFiller = tileImage(barWidth, buttonImages[3][1],
									buttonImages[6][1], buttonImages[5][1]);
							// The last two arguments are the left cap width and the bar width less
							// the right cap width.
							containerPanel = new ContainerImagePanel(
									this,
									barBackground,
									barFiller,
									buttonImages[4][0],
									buttonImages[4][1],
									this,
									segmentWidths[3], barWidth - segmentWidths[6]);
							tripleButton.setEnabled(true);
							containerPanel.setEnabled(true);
							// the controls are laid out left to right below the frame
							int x = left;
							x += placeComponent(playButton, x, controlsY);
							x += placeComponent(tripleButton, x, controlsY);
							x += placeComponent(containerPanel, x, controlsY);
							if (backendReady)
								placeComponent(playerButton, x, controlsY);
							// Each control is its own mouse listener.
							playButton.addMouseListener(playButton);
							tripleButton.addMouseListener(tripleButton);
							containerPanel.addMouseListener(containerPanel);
							if (backendReady)
								playerButton.addMouseListener(playerButton);
						}
						panel.addMouseListener(new PlayerMouseListener(this));
						// sizes rounded up to a multiple of 16
						paddedWidth = 0 < frameWidth % 16 ? (1 + (frameWidth >> 4)) << 4
								: frameWidth;
								paddedHeight = 0 < frameHeight % 16	? (1 + (frameHeight >> 4)) << 4
										: frameHeight;
					}

					// Fillers and sources are rebuilt on every pass from the new header reader.
					primaryFiller = new StreamBufferFiller(
							headerReader.source,
							bufferSize, headerReader.chunkSize);
					primarySource = new EncodedAudioSource(
							primaryFiller,
							paddedWidth, paddedHeight, headerReader.framesPerSecond, halfFactor);
					if (backendReady) {
						secondaryFiller = new StreamBufferFiller(
								headerReader.source2,
								secondaryBuffer, headerReader.cAudioChunkSize);
						secondaryInput = new AudioInputThread(secondaryFiller,	halfFactor, !useFirstBackend);
					}
				} catch (final FileNotFoundException filenotfoundexception) {
					MessageDialog.show(new StringBuffer().append(Tables.get(191))
							.append(primaryUrl.toExternalForm()).toString());
					aborted = true;
				} catch (final InterruptedException interruptedexception) {
					// a header that failed, or a stop while it loads: nothing is left to play
					if (null != headerReader && headerReader.failed) {
						MessageDialog.show(headerReader.error);
					}
					aborted = true;
				} catch (final Exception exception) {
					exception.printStackTrace();
					aborted = true;
				}
				// On abort, the reader is shut down here; the finally block releases the rest.
				if (aborted) {
					if (null != headerReader)
						headerReader.shutdown();
					return;
				}
				// Blocks until the primary source leaves state -1 or stops running.
				synchronized (primarySource.locks[0]) {
					while (!stopRequested && primarySource.running
							&& -1 == primarySource.states[0])
						primarySource.locks[0].wait();
				}
				if (backendReady) {
					synchronized (secondaryInput) {
						// Waits until the secondary input reports a frame duration.
						while (0.0 == secondaryInput.microsPerFrame)
							secondaryInput.wait();
					}
					synchronized (secondaryInput.locks[0]) {
						while (!stopRequested && secondaryInput.running
								&& -1 == secondaryInput.states[0])
							secondaryInput.locks[0].wait();
					}
				}
				// keep the start image on screen for at least a second
				if (0L < lastStartMillis) {
					// Holds back the remaining time. Example: shown at 10000, now 10400, so it
					// sleeps 600 ms. The value is then reset to 0 so later passes skip this.
					lastStartMillis = lastStartMillis + 1000L
							- System.currentTimeMillis();
					if (0L < lastStartMillis)
						Thread.sleep(lastStartMillis);
					lastStartMillis = 0L;
				}
				if (backendReady) {
					try {
						// Built by reflection from the class chosen in init(); a failure is
						// printed and the pass goes on.
						pausableWorker = (PausableWorker) pausableClass
								.newInstance();
						pausableWorker.start(secondaryInput, lock, muted);
					} catch (final Exception exception5) {
						exception5.printStackTrace();
					}
				}
				audioThread = new TimedAudioThread(
						primarySource,
						frameMillis, panel, backendReady ? lock	: null,	pausableWorker,
						alphaValue, frameWidth, frameHeight,
						paddedWidth, paddedHeight, endImage);
				// flag5 is true only on the first inner iteration: that one clears the panel and
				// opens, while later wake-ups after a pause restart.
				boolean flag5 = true;
				do {
					if (stopRequested)
						break;
					// setWaiting uses the same monitor; wait() releases it so a control can change
					// waiting.
					synchronized (playButton) {
						if (waiting) {
							// A cancel while waiting turns off repeat, releases everything and
							// leaves the pass.
							if (cancelled) {
								repeatEnabled = false;
								releaseResources();
								break;
							}
							haltAll();
							playButton.wait();
							if (!flag5)
								restartAll();
						}
						if (flag5) {
							panel.clearImage();
							openAll();
						}
						if (segmented)
							containerPanel.setProgress((float) audioThread.lastPlayedPosition
									/ headerReader.durationMicros);
						// Polls every 250 ms; progress is lastPlayedPosition divided by
						// durationMicros.
						playButton.wait(250L);
						// The pass ends when the frame thread or the secondary worker stops.
						if (audioThread.stopped
								|| backendReady && pausableWorker.stopped) {
							if (segmented)
								containerPanel.setProgress(1.0F);
							break;
						}
					}
					flag5 = false;
				} while (true);
				headerReader.shutdown();

				// setWaiting(false) with waiting false flips it to true, then blocks until a
				// control clears it, which starts the next pass.
				if (!repeatEnabled) {
					setWaiting(false);
					synchronized (playButton) {
						while (waiting)
							playButton.wait();
					}
				}
			}
		} catch (final InterruptedException interruptedexception) {
		} finally {
		// stop() waits on this monitor until stopRequested is cleared here; every way out of run(),
		// the early returns too, passes this block and lets stop() continue.
		synchronized (this) {
			releaseResources();
			if (null != headerReader)
				headerReader.shutdown();
			stopRequested = false;
			notifyAll();
		}
		}
	}

	/**
	 * Sets the flag, interrupts the worker, then waits on this monitor, which wait() releases,
	 * until run()'s finally clears the flag. After that it joins the worker.
	 */
	public final void stop() {
		synchronized (this) {
			stopRequested = true;
			if (null != worker && worker.isAlive()) {
				worker.interrupt();
				do
					try {
						if (!stopRequested) {
							break;
						}
						wait();
					} catch (final InterruptedException interruptedexception2) {
					}
				while (true);
				try {
					worker.join();
				} catch (final InterruptedException interruptedexception3) {
				}
			}
			worker = null;
		}
		System.out.println(Tables.get(1445));
	}

	/**
	 * A location that has no marker and is not absolute is prefixed with the code or document
	 * base, cut after its last separator.
	 */
	private String resolveUrl(final String location) {
		String s = location;
		if (-1 == s.indexOf(Tables.get(1888))
				&& !LocationUtil.isAbsoluteLocation(s)) {
			String s3 = useCodeBase	? getCodeBase().toExternalForm()
					: getDocumentBase().toExternalForm();
					final int i = s3.lastIndexOf(Tables.get(1892));
					if (i != -1)
						s3 = s3.substring(0, i + 1);
					s = new StringBuffer().append(s3).append(s).toString();
		}
		return s;
	}

	/**
	 * Candidates are ranked by combined rate divided by eight; the highest-rate one is probed and
	 * the highest whose rate fits within the probe's estimate is chosen. With a single candidate
	 * no probe runs and bandwidthEstimate becomes -1, which drops it from the info line.
	 */
	private int selectBestIndex(final Vector urls, final Vector stats)
			throws InterruptedException {
		final int j = urls.size();
		if (1 == j) {
			bandwidthEstimate = -1L;
			return 0;
		}
		final long[] al = new long[j];
		final int[] ai = new int[j];
		for (int i = j - 1; -1 < i; i--) {
			ai[i] = i;
			// Dividing by eight with >>3 is applied to the combined rate before sorting.
			al[i] = ((long[])stats.elementAt(i))[2] >> 3;
		}

		// sort the candidates by their combined rate, ascending
		for (int k = 1; k < j; k++) {
			for (int l = 1; l < j; l++)
				if (al[l - 1] > al[l]) {
					final long al1[] = al;
					final long l2 = al1[l];
					al1[l] = al[l - 1];
					al[l - 1] = l2;
					final int ai1[] = ai;
					final int i4 = ai1[l];
					ai1[l] = ai[l - 1];
					ai[l - 1] = i4;
				}

		}
		
		Object obj = null;
		try {
			// Probes the primary URL of the highest-rate candidate, polling every 15 ms until the
			// probe finishes. Example: sorted rates 100, 200, 400 and estimate 250 pick the
			// candidate at 200.
			final BandwidthProbe bandwidthprobe = new BandwidthProbe(
					((URL[])urls.elementAt(ai[j - 1]))[0]
								.toExternalForm(), 3);
			synchronized (bandwidthprobe) {
				while (bandwidthprobe.isRunning())
					bandwidthprobe.wait(15L);
			}
			bandwidthEstimate = bandwidthprobe.getEstimatedRate();
		} catch (final IOException exception) { }
		int i1 = 0;
		// The scan stops at the first rate above the estimate; if even the second lowest fails,
		// index 0 is used. A failed probe leaves bandwidthEstimate at its previous value.
		for (int j1 = 1; j1 < j && bandwidthEstimate >= al[j1]; j1++)
			i1 = j1;

		return ai[i1];
	}

	/**
	 * Flips waiting only when it equals flag, and notifies the run loop. Clearing waiting also
	 * clears cancelled. With a sheet, the play button is enabled only while waiting.
	 */
	private void setWaiting(final boolean flag) {
		synchronized (playButton) {
			boolean flag1 = !flag;
			if (waiting == flag) {
				waiting = flag1;
				playButton.notifyAll();
				if (!waiting)
					cancelled = false;
			} 
			if (segmented) {
				playButton.setEnabled(waiting);
				if (!waiting)
					tripleButton.setEnabled(true);
			}
		}
	}

	private void togglePlayback() {
		// Passing the current value always flips waiting.
		setWaiting(waiting);
	}

	/**
	 * Disables the triple button and marks the pass cancelled before updating waiting.
	 */
	private void cancelPlayback() {
		synchronized (tripleButton) {
			tripleButton.setEnabled(false);
			cancelled = true;
			setWaiting(false);
		}
	}

	/**
	 * Like setWaiting, this flips muted only when the argument matches it, and then pauses
	 * or resumes the worker to match the new value.
	 */
	private void applyMute(final boolean flag) {
		// The worker is muted or unmuted only with a sheet; the player button is enabled only
		// while not muted.
		synchronized (playerButton) {
			boolean flag1 = !flag;
			if (muted == flag) {
				muted = flag1;
				playerButton.notifyAll();
			} 
			if (segmented) {
				if (null != pausableWorker)
					if (muted)
						pausableWorker.mute();
					else
						pausableWorker.unmute();
				flag1 = !muted;
				playerButton.setEnabled(flag1);
			}
		}
	}

	private void toggleMute() {
		// Passing the current value always flips muted.
		applyMute(muted);
	}

	/**
	 * Each check allows this to run before any part was created, such as after an early return.
	 */
	private void releaseResources() {
		if (null != audioThread)
			audioThread.dispose();
		if (null != pausableWorker)
			pausableWorker.dispose();
		if (null != primarySource)
			primarySource.stop();
		if (null != primaryFiller)
			primaryFiller.shutdown();
		if (null != secondaryInput)
			secondaryInput.stop();
		if (null != secondaryFiller)
			secondaryFiller.shutdown();
	}

	/**
	 * The secondary worker is halted, restarted and opened only when backendReady.
	 */
	private void haltAll() throws InterruptedException {
		audioThread.halt();
		if (backendReady)
			pausableWorker.halt();
	}

	private void restartAll() throws InterruptedException {
		audioThread.restart();
		if (backendReady)
			pausableWorker.restart();
	}

	private void openAll() throws InterruptedException {
		audioThread.open();
		if (backendReady)
			pausableWorker.open();
	}
	/**
	 * These static methods let other classes in the package read and set the mode, pause, cancel
	 * and mute state.
	 */
	static final byte getMode(vxmPlayer vxmplayer) {
		return vxmplayer.mode;
	}

	static final byte setMode(vxmPlayer vxmplayer, byte byte0) {
		vxmplayer.mode = byte0;
		return byte0;
	}

	static final void applyPaused(vxmPlayer vxmplayer, boolean flag) {
		vxmplayer.setWaiting(flag);
	}

	static final void reapplyPauseOf(vxmPlayer vxmplayer) {
		vxmplayer.togglePlayback();
	}

	static final void endPlaybackOf(vxmPlayer vxmplayer) {
		vxmplayer.cancelPlayback();
	}

	static final void refreshPlaybackOf(vxmPlayer vxmplayer) {
		vxmplayer.toggleMute();
	}

}
