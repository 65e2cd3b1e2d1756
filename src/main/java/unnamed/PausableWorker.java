package unnamed;

import decoder.Tables;

public abstract class PausableWorker
                      extends StreamTask {

	public static String threadName = Tables.get( 221 );
	boolean muted;
	AudioInputThread owner;

	public void start( final AudioInputThread input,
	                           final Object   sharedMonitor,
	                           final boolean  startMuted ) {
		synchronized ( this ) {
			monitor = sharedMonitor;
			muted = startMuted;
			owner = input;
			// The thread is created and started under this object's lock, together with monitor,
			// muted and owner, so they are all set together.
			thread = new Thread( this, threadName );
			thread.start();
		}
	}
	/**
	 * muted is a plain field with no lock, so the worker thread may see the change late.
	 */
	public void mute() {
		muted = true;
	}
	public void unmute() {
		muted = false;
	}

	public abstract long elapsedTime();

} // END class PausableWorker
