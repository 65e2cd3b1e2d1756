package unnamed;

import decoder.Tables;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads input in fixed chunks on a worker thread and appends them to ringBuffer, blocking while
 * the buffer is full.
 */
public class StreamBufferFiller implements Runnable
{
    private static String threadName = Tables.get(927);
	private Thread worker;
	private boolean closing;
	private DataInputStream input;

	// unsynchronized fields
	public volatile boolean eof;        // indicates end of stream
	public volatile boolean failed;     // indicates error
	public volatile String error;       // stored error message
    public volatile byte[] ringBuffer;  // ring buffer


	public volatile int capacity;	    // total buffer capacity
	public volatile int writePos;	

    // immutable
	// internal transfer array	
	private byte[] temp;
	// chunk size
	private int    tempSize;
	
	// constructor
	public StreamBufferFiller( DataInputStream input, int bufferCapacity, int tempArraySize )
	{
		this.input = input;
		// allocate temp
		tempSize = tempArraySize;
		temp = new byte[tempSize];

		// allocate buffer
		capacity = Math.max(
                        bufferCapacity,
		                tempSize << 3  );
			
		
		ringBuffer = new byte[ capacity ];
		
		// launch worker
		worker = new Thread(this, threadName);
		worker.start();
	}
	
    public final void run()
	{
        final String cur = Thread.currentThread().getName();
			
		try {
			// loop
			while (!closing && !eof) 
			{				
	            try { 
				    // fill temp
					int ofs = 0;
					boolean ended = false;
					// Fills the whole chunk unless end of stream arrives first; ofs then holds
					// only the bytes actually read.
					for ( int read = 0; 
					          tempSize - ofs > 0;
							  ofs += read
					    ) 
					{
						 read = input.read(temp, ofs, tempSize-ofs);
						 if ( -1 == read ) {
							ended = true;
							break;
						 }
					}
					
					synchronized (ringBuffer) 
					{
						// wait for enough space in the ring buffer
						while ( capacity < writePos + ofs ) 
						{						
							// Interrupt from shutdown ends the loop here through the outer catch.
							ringBuffer.wait();
						}
                        // write temp to ring buffer
						System.arraycopy( temp, 0, ringBuffer, writePos, ofs );
						// move
						writePos+= ofs;
						// set only with the last bytes in the buffer, so a reader that sees it has them all
						eof = ended;
						// notify
						ringBuffer.notifyAll();
					}					
	            } catch (IOException ioe) {
	                // store error 
					error = ioe.toString();
	                failed = true;
	                break;
				}
		    } // while 
		} catch (InterruptedException ie) {}
   
		synchronized(this) 
		{
			if (closing) 
			{
				closing = false;
				notify();
			} else { 	
				worker = null;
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

	/**
	 * Blocks until the worker acknowledges, then closes input. Calling it a second time only
	 * repeats the close check, because input is already null.
	 */
	public final synchronized void shutdown()
	{
		synchronized(this)
		{ 
			closing = true;
			if ( null != worker && worker.isAlive() )
			{				
				worker.interrupt();
				while (closing) 
				{
					try {
						wait();
					}catch (InterruptedException ie) {}
				}
				try {
					worker.join();
				}catch (InterruptedException ie) {}
			}		
			worker = null;
			if (null != input) { 
                try {
					input.close();
				} catch (IOException ioe) {}
			    input = null;
			}
		}
	}	
}
