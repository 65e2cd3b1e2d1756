/*
 * Opens a primary stream and an optional second stream, then reads and checks their binary headers
 * on a named background thread. Each header field is a little-endian unsigned 32-bit value, except
 * width and height, which share one word as two 16-bit halves. On success, the parsed timing, size
 * and rate fields are filled and initialized is set. On a check failure or I/O error, failed and
 * error are set instead. In both cases the worker notifies threads waiting on this object, and
 * shutdown() interrupts the worker and waits for its handshake.
 */
package unnamed;

import decoder.Tables;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class StreamHeaderReader implements Runnable
{
	private static String threadName = Tables.get(1094);
	private Thread thread;
	/**
	 * Set by shutdown() while it waits; run() clears it to signal that its exit path has finished.
	 */
	private boolean closing;
	
    public StreamHeaderReader( URL url, /*@MaybeNull*/ URL cAudioUrl ) throws IOException
	{		
		// primary stream initialization
		{
			URLConnection c = url.openConnection();
			c.setUseCaches (true);
		    source   = new DataInputStream( c.getInputStream() );
			sourceUrl= url.toExternalForm();
		}
	    // Counts open streams; toString() uses a count of 2 to decide whether to report the second
	    // one.
	    streams = 1;
		
		// second stream initialization
		if ( null != cAudioUrl ) 
		{
			cAudioSourceUrl = cAudioUrl.toExternalForm();
			URLConnection c = cAudioUrl.openConnection();
			c.setUseCaches(true);
			try {
				source2  = new DataInputStream( c.getInputStream() );
			} catch (IOException ioe) {
				// If the second stream cannot be opened, the already-open primary stream is closed
				// before the error propagates.
				source.close();
				throw ioe;
			}
		    ++streams;
		}
		
		// launch
		thread = new Thread(this, threadName);
		thread.start();
	}
	
    public final void run() 
	{
   	    final String cur = Thread.currentThread().getName();
	    try 
		{
			// validate the header
			{
				byte[] h = new byte[4];
				source.readFully(h);
				// Masking with 0xff stops sign extension of each byte, and the top byte is widened
				// to long before its 24-bit shift, so values at or above 2^31 stay positive. The
				// first word must equal 2.
				if ( 2L != (   (long)  (h[0]&0xff)
							 + (long) ((h[1]&0xff) << 8)
							 + (long) ((h[2]&0xff) << 16)
							 + ((long) (h[3]&0xff) << 24) 
						 ) ) {
					error =  Tables.get(940);
					failed = true;
					// Thrown only to jump to the common exit; the catch ignores it because error
					// and failed are already set.
					throw new InterruptedException();
				}
			}
			
		    byte[] header = new byte[4];
			{
		        source.readFully( header );
		
		        // The read order is fixed: duration, sample count, frame rate, then width and
		        // height, then bit rate.
		        durationMicros =     (long)  (header[0]&0xff)
									   + (long) ((header[1]&0xff) << 8)
									   + (long) ((header[2]&0xff) << 16)
									   + ((long) (header[3]&0xff) << 24);				
		        source.readFully( header );
				
		        sampleCount =     (long)  (header[0]&0xff)
								   + (long) ((header[1]&0xff) << 8)
								   + (long) ((header[2]&0xff) << 16)
								   + ((long) (header[3]&0xff) << 24);
		
				source.readFully( header );
				
				// Stored times 1000000, e.g. 25000000 becomes 25 frames per second.
				framesPerSecond =    (double) 
							         (
						 				(long)  (header[0]&0xff)
									   + (long) ((header[1]&0xff) << 8)
									   + (long) ((header[2]&0xff) << 16)
									   + ((long) (header[3]&0xff) << 24)
						 			 ) / 1000000.0d;				
				source.readFully(header);
				// Each is a 16-bit little-endian value from 0 to 65535; for example, the bytes
				// 0x80 0x02 give a width of 640.
				width  = (header[0]&0xff) + ((header[1]&0xff) << 8);
				height = (header[2]&0xff) + ((header[3]&0xff) << 8);
	
				source.readFully(header);
		        long bitRate =   (long)  (header[0]&0xff)
							   + (long) ((header[1]&0xff) << 8)
							   + (long) ((header[2]&0xff) << 16)
							   + ((long) (header[3]&0xff) << 24);
				
				// check header
				if ( 0.0d == framesPerSecond || framesPerSecond > 30.0d || 0L >= sampleCount ||
						 0 > width   || 1024 < width   ||
						 0 > height  || 1024 < height  || 0L >= bitRate   )
				{  
					// Reached when the frame rate is zero or above 30, the sample count or bit
					// rate is zero, or the width or height exceeds 1024.
					error =  Tables.get(985);
					failed = true;
					throw new InterruptedException();
				}				
				// Converts bits to bytes per second; for example, 128000 gives 16000.0.
				sourceByteRate  = bitRate / 8D;
			}
			
			// The second header holds its own check word, which must also be 2, then its bit rate,
			// then its sample count.
			if ( null != source2 ) 
			{
				source2.readFully(header);
				if ( 2L != 
					(   (long)  (header[0]&0xff)
					  + (long) ((header[1]&0xff) << 8)
					  + (long) ((header[2]&0xff) << 16)
					  + ((long) (header[3]&0xff) << 24) 
					) ) {
					error =  Tables.get(1017);
					failed = true;
					throw new InterruptedException();
				}			

				source2.readFully(header);
		        long cAudioBitRate =   (long)  (header[0]&0xff)
							   + (long) ((header[1]&0xff) << 8)
							   + (long) ((header[2]&0xff) << 16)
							   + ((long) (header[3]&0xff) << 24);
				
				// check header
				if ( 0L >= cAudioBitRate ) {
					error =  Tables.get(1062);
					failed = true;
					throw new InterruptedException();
				}		
				
				cAudioSourceByteRate = cAudioBitRate / 8D;
				
				source2.readFully(header);
		        
				cAudioSampleCount =   (long)  (header[0]&0xff)
								   + (long) ((header[1]&0xff) << 8)
								   + (long) ((header[2]&0xff) << 16)
								   + ((long) (header[3]&0xff) << 24);
				
			}
			
			// compute buffer size
			{
				// buffer size
				chunkSize = 4096;
		
				// scale the buffer size by the second stream's sample ratio
				long scaledSize = (long) chunkSize * cAudioSampleCount / sampleCount;
				// The product is computed in long and stays far below overflow, since both counts
				// are below 2^32, and sampleCount was already checked to be positive. For example,
				// 4096 * 22050 / 44100 = 2048. With no second stream, cAudioSampleCount is 0, so
				// the result is 0.
				if ( 0L > scaledSize || Integer.MAX_VALUE < scaledSize )
				{
					error =  Tables.get(985);
					failed = true;
					throw new InterruptedException();
				}
				cAudioChunkSize = (int) scaledSize;
			}
			// The common exit below wakes threads waiting on this object for the header result.
			synchronized(this) { initialized = true; }
		} catch (IOException ioe) {
			// I/O errors are stored as text, including a header that ends early, which readFully
			// reports as EOFException.
			error = ioe.toString();
			failed = true;
		} catch (InterruptedException ie) {} 
	    		
		// Wakes threads waiting on this object for the header result, whether read or failed. When
		// shutdown is waiting, hand back control by clearing closing; otherwise clean up here.
		synchronized(this)
		{ 
			notifyAll();
			if (closing) 
			{
				closing = false;
				notify();
			} else { 
				thread = null;
				// With no shutdown pending, the worker clears its own reference first, so
				// shutdown() skips the interrupt and the join.
				shutdown(); 
			}
		}
	}
	
	protected final void finalize() throws Throwable
	{
		try {
			shutdown();
		} finally {
			super.finalize();
		}
	}
	public final synchronized void shutdown()
	{
		closing = true;
		if ( null != thread && thread.isAlive() ) 
		{			
			thread.interrupt();
			// wait() releases this object's lock, which run() needs for its final block; the loop
			// ends only when run() clears closing.
			while (closing) 
			{
				try {
					wait();
				}catch (InterruptedException ie) {}
			}
			try {
				thread.join();
			}catch (InterruptedException ie) {}

		}
		thread = null;
	}
	
	/**
	 * Rates and timing are reported only after a successful header read. The duration is split
	 * into whole seconds and the remaining microseconds; for example, 2500000 gives 2 and 500000.
	 */
	public final String toString()
	{
		String s = Tables.get(1106) + sourceUrl + Tables.get(1120);
		if (2 == streams) s+= Tables.get(1122) + cAudioSourceUrl + Tables.get(1120);
        if ( initialized ) 
		{
	        s += Tables.get(1136) +
	             Tables.get(1141) +
	             (long) sourceByteRate 
	           + Tables.get(1158);
	
	        if ( 2 == streams )
	        {
	 	        s += Tables.get(1168) +
			         (long) cAudioSourceByteRate  
			       + Tables.get(1158);
	        }
	
	        s += Tables.get(1185) + durationMicros/1000000
				+ Tables.get(1200) + durationMicros%1000000
		   		+ Tables.get(1202) + width
     	   		+ Tables.get(189) + height
	           + Tables.get(1207) + framesPerSecond
	           + Tables.get(1211);
			   
            s += Tables.get(1136);
		}
	
        if ( failed ) 
        {
            s += Tables.get(1217) + error + Tables.get(1234);
        }
	
	    return s;
	}
	
	// fields
		public volatile DataInputStream source      ;
		public volatile DataInputStream source2     ;  // second stream -- if present
		
		public volatile String error;
		public volatile long   durationMicros;
		public volatile double framesPerSecond;
		public volatile int    width     ;
		public volatile int    height    ;
		
		public volatile int    streams;
		
		public volatile double sourceByteRate;
		public volatile double cAudioSourceByteRate;
	
		public volatile long sampleCount;
		public volatile long cAudioSampleCount;
		public volatile int chunkSize;
		/**
		 * The second stream's counterpart of chunkSize, scaled by the ratio of the two sample
		 * counts.
		 */
		public volatile int cAudioChunkSize;
		  	
	    /**
	     * Set under this object's lock just before waiters are notified. A finished read sets at
	     * most one of initialized and failed, so waiters should test both.
	     */
	    public volatile boolean initialized;
	    public volatile boolean failed;
	
		private String sourceUrl;
		private String cAudioSourceUrl;
		
			
}
