package unnamed;

import decoder.Tables;

public abstract class BackgroundWorker
             implements  Runnable {

//   Thread names and threads:
//
	String threadName  = Tables.get( 530 );
	String   auxName   = Tables.get( 539 );
	Thread primaryThread;
	Thread   auxThread;


//   Class runtime flags:
	boolean    stopPending;
	boolean         auxStopPending;
	public volatile  boolean running = true;


//   Class primitive fields:
//
//   Source buffer data:
	StreamBufferFiller source;
	int  sourceLength;
	int  halfLength;
	int  sequence;
	public  byte[][] slots;
	public volatile int slotCount;
	public  int                    [] states;
	public  long                   [] timestamps;
	public  Object                 [] locks;
//   misc:
//
	double bufferSeconds;
	byte[] buffer;


	public  BackgroundWorker( StreamBufferFiller filler, double seconds,
	                         String threadNamePrefix ) {
		// Both threads are null here, so primaryThread starts out null.
		primaryThread = auxThread;
		bufferSeconds = seconds;
		threadName  = new StringBuffer().append( threadNamePrefix )
		                                .append( threadName       ).toString();
		  auxName   = new StringBuffer().append( threadNamePrefix )  
		                                .append(   auxName        ).toString();
		synchronized ( filler ) {
			source = filler;
			// Length is read under the buffer's lock; the buffer array matches it, e.g. 8192
			// gives halfLength 4096.
			sourceLength = source.ringBuffer.length;
			halfLength = sourceLength >> 1;
		}
		this.buffer = new byte[ sourceLength ];
	}


//   obligatory services interface:
	public abstract void doWork();
	public abstract  int selectSlot();


//   protected finalize method override:
	protected final void finalize() throws Throwable {
		try {
			stop();
		} finally {
			super.finalize();
		}
	}


//   mandatory interface as Runnable instantiation:
//
//   Threads enter the top of the method:
	public final void run() {
		// Both threads share this Runnable; the aux thread is told apart only by its name, so the
		// two names must differ.
		if ( Thread.currentThread().getName().equals( auxName ) ) {
			doWork();
			// When stop() set auxStopPending, it is waiting for this thread; clearing auxStopPending and notifying
			// lets it go on to join.
			synchronized( this ) {
				if ( auxStopPending ) {
					auxStopPending = false;
					notify();
				} else {
					auxThread = null;
				}
			}
		} else {
			int slot = selectSlot();
			synchronized ( this ) {
				running = false;
				// Waiters on the chosen slot's lock are woken after running turns false, so they
				// see the worker has ended.
				synchronized ( locks[ slot ] ) {
					locks[ slot ].notify();
				}
				// When stop() is already waiting it is only notified; otherwise the thread ends
				// itself by calling stop().
				if ( stopPending ) {
					stopPending = false;
					notify();
				} else {
					primaryThread = null;
					stop();
				}
			}
		}
	}


//   termination method:
//
//   Interrupts both threads and waits until each of them has finished.
	public final synchronized void stop() {
		synchronized( this ) {

			auxStopPending = true;
			stopPending = true;

			if ( null != auxThread ) {
				if ( auxThread.isAlive() ) {
					try {
						auxThread.interrupt();
					} catch ( SecurityException e ) {
						// Intentionally ignored.
					}
					// Polls every 50 ms until the aux thread clears auxStopPending from run(), so stop()
					// cannot join it before its doWork() returns.
					while ( auxStopPending ) {
						try {
							wait( 50L );
						} catch ( InterruptedException e ) {
							// Intentionally ignored.
						}
					} // END while ( auxStopPending )
					try {
						this.auxThread.join();
					} catch ( InterruptedException e ) {
						// Intentionally ignored.
					}
				}
			} // END if ( null != auxThread )
			this.auxThread = null;

			if ( null != primaryThread ) {
				if ( primaryThread.isAlive() ) {
					primaryThread.interrupt();
					// Waits with no timeout; it returns only when the primary thread clears
					// stopPending in run().
					while ( stopPending ) {
						try {
							this.wait();
						} catch ( InterruptedException e ) {
							// Intentionally ignored.
						}
					}
					try {
						primaryThread.join();
					} catch ( InterruptedException e ) {
						// Intentionally ignored.
					}
				}
			} // END if ( null != primaryThread )
			primaryThread = null;
			notifyAll();
		} // END synchronized( this )
	} // END stop()

} // END class BackgroundWorker
