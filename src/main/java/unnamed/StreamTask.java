package unnamed;

/**
 * Base for a streaming worker: subclasses supply the open, halt, restart and dispose steps and
 * the run loop that drives them.
 */
public abstract class StreamTask implements Runnable
	{	

		// virtual
		public abstract void halt   () throws InterruptedException;
	    public abstract void open   () throws InterruptedException;
	    public abstract void restart() throws InterruptedException;
		public abstract void dispose();
		public abstract void run();
		
		/**
		 * Calls dispose when the object is collected; the superclass finalizer runs even if
		 * dispose throws.
		 */
		protected final void finalize() throws Throwable 
		{
			try { dispose(); } finally { super.finalize(); }
		}
	
		// fields
		
		public    /*   */ String  name      ;
		public    /*   */ boolean stopped   ;
		public    volatile boolean running = true;
		
		boolean  /*   */ paused  ;
		Object   /*   */ monitor ;
		Thread   /*   */ thread  ;
		int      /*   */ index   ;
		boolean  /*   */ stopRequested;
	}
