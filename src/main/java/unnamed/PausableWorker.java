package unnamed;

import decoder.Tables;

public abstract class PausableWorker
                      extends StreamTask {

	public static String threadName = Tables.get( 221 );
	boolean paused2;
	AudioInputThread owner;

	public void start( final AudioInputThread parent,
	                           final Object   obj,
	                           final boolean  isPaused ) {
		synchronized ( this ) {
			monitor = obj;
			paused2 = isPaused;
			owner = parent;
			// The thread is created and started under this object's lock, together with monitor,
			// paused2 and owner, so they are all set together.
			thread = new Thread( this, threadName );
			thread.start();
		}
	}
	/**
	 * paused2 is a plain field with no lock, so the worker thread may see the change late.
	 */
	public void pause() {
		paused2 = true;
	}
	public void resume() {
		paused2 = false;
	}

	public abstract long elapsedTime();

} // END class PausableWorker
