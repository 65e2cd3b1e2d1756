/*
 * Measures download throughput from a URL. The constructor opens an uncached connection to a URL
 * made unique for each call, then starts a named worker thread that runs run(). The worker reads
 * the response in 2048-byte chunks and keeps a smoothed bytes-per-second figure. It stops at end
 * of stream, on a read error, once the elapsed time reaches the limit, or when the figure settles.
 * Callers poll isRunning() or wait on the object, which the worker notifies as it ends, and then
 * read getEstimatedRate().
 */
package unnamed;

import decoder.Tables;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class BandwidthProbe implements Runnable 
{
	private String threadName = Tables.get(1237);

	public BandwidthProbe(String url, int seconds) throws IOException
	{
	    // The long cast happens before the multiply, so large second counts cannot overflow int;
	    // for example, 5 seconds gives 5000.
	    timeoutMillis = 1000 * (long) seconds;
	
	    URLConnection c;
		try {	
			// Appends one of two table strings, chosen by whether the URL already contains the
			// first, and then the current time in milliseconds, so each probe requests a different
			// URL.
			URL u = new URL(url + (-1 != url.indexOf(Tables.get(1249)) ? Tables.get(1251) : Tables.get(1249)) + System.currentTimeMillis() );
			probeUrl = u.toExternalForm();
			c = u.openConnection();
			c.setRequestProperty(Tables.get(1253), "\u0441lose");
			c.setUseCaches(false);
		} catch(MalformedURLException pe) {
	        throw new MalformedURLException(Tables.get(1264) + url +  Tables.get(1289) + pe.getMessage().trim() + Tables.get(1301));
		} catch(IOException pe) {
	        throw new IOException(Tables.get(1303) + probeUrl + Tables.get(1331) + pe.getMessage().trim() + Tables.get(1301));
		}

		// The request is made when the stream is opened, and a failure here gets its own message,
		// which leaves out the URL.
		try {
			input = c.getInputStream();
		} catch(IOException pe) {
	        throw new IOException(Tables.get(1335) + pe.toString().trim() + Tables.get(1301));
		}
	
	    // running is set before the thread starts, so isRunning() is already true when the
	    // constructor returns.
	    running = true;
	    thread = new Thread(this, threadName);
	    thread.start();
	}
	
	public final boolean isRunning() { return running; }
	
	/**
	 * Holds the initial 3600 until the worker leaves its read loop without an I/O error.
	 */
	public final long getEstimatedRate() { return reducedEstimate; }
	
	public final void run() 
	{
	    int len, totalBytes=0;
	    byte[] buffer = new byte[2048];
	    double avgEstimate = 3600.0;
	    double avgTime     = 3600.0;
	    long   startTime   = System.currentTimeMillis();
		
	    try 
	    {
			while (-1 != (len = input.read(buffer)))
	        {
				long now = System.currentTimeMillis();
				totalBytes += len;
				
		        // The rate update is skipped while no millisecond has passed, which also keeps the
		        // division below from dividing by zero.
		        if (now > startTime)
				{
					elapsedTime = now - startTime;
	        
					// Bytes per second over everything read so far; for example, 8192 bytes after
					// 500 ms gives 16384.
					double estimate = 1000.0d * (double) totalBytes / (double) elapsedTime;
					double avgEstimateNew = avgEstimate + (estimate - avgEstimate / Math.exp( 2.0d/(avgEstimate) ) );
					double deltaNew       = avgEstimateNew - avgEstimate;
					avgEstimate = avgEstimateNew;
					probeEstimate = (long) avgEstimate;
					
					// stop once the estimate falls by less than 0.5%
					if ( 0.0d > deltaNew && 0.005 > Math.abs(deltaNew) / avgEstimate )
						break;
				}
				// elapsedTime changes only inside the branch above, so this compares the last
				// measured time with the limit.
				if ( elapsedTime >= timeoutMillis )
					break;
			}
			// For example, a final estimate of 20000 gives 19000; multiplying before dividing
			// keeps the precision of the long arithmetic.
			reducedEstimate = 19L * probeEstimate / 20L; // 95% rule
	
	    } catch(IOException pe) {}
	    try {
	        input.close();
	    } catch(IOException pe) {}
	
	    // Waiters blocked on this object are woken once running is false.
	    synchronized(this) { running = false; notifyAll(); thread = null; }
	}
	
	/**
	 * If the worker is still alive when the probe is collected, it is interrupted and joined
	 * before the superclass finalizer runs.
	 */
	protected final void finalize() throws Throwable
	{
		try {
			synchronized(this) { 
				if ( null != thread && thread.isAlive() ) {
					thread.interrupt(); 
					try {
						thread.join();
					} catch (InterruptedException ie) {}
				}
			    thread = null;
			}
		} finally {
			super.finalize();
		}
	}

    // read time limit
	private long   timeoutMillis;

    // elapsed time
	private long   elapsedTime;

    // URL to check
	private String probeUrl;
	
    // input stream 
	private InputStream input;
	
    // worker thread
	private Thread thread;
	
    // work flag
	private boolean running;

	// results

	// estimate ( throughput )
	private long   probeEstimate = 3600L;
	
    // 95% of the final estimate
	private long   reducedEstimate = probeEstimate;
}
