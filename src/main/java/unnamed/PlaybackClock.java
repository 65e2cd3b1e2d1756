package unnamed;

/**
 * Contains system clock control functions.
 */
public final class PlaybackClock
{
   /**
    * Monitor used for sleeping.
    */
   private Object sleepLock = new Object();

   /**
    * Target time of the next frame, in milliseconds.
    */
   private double targetTime;

   /**
    * Frame duration, in milliseconds.
    */
   private double intervalMs;

   /**
    * Time of the last frame, in milliseconds.
    */
   private double lastFrameTime;

   /**
    * Clock synchronization correction step.
    */
   private int slack;

   /**
    * Clock start time, in milliseconds.
    */
   private long startMs;

   /**
    * Resets the clock.
    */
   public final void reset(final double frameDuration)
   {
      this.startMs = System.currentTimeMillis();
      // The first target is one interval before now, so the first frame is due at once.
      this.lastFrameTime = this.startMs - frameDuration;
      this.intervalMs = frameDuration;
      // The correction step is half the interval, rounded; for example, 40 ms gives 20.
      this.slack = (int) (this.intervalMs / 2 + 0.5d);
   }

   /**
    * Clears the clock.
    */
   public final synchronized void clear()
   {
      this.startMs = 0;
      this.lastFrameTime = 0;
   }

   /**
    * Advances the clock by one frame and sleeps until then.
    *
    * @throws InterruptedException
    */
   public final void sleepUntilTarget()
      throws InterruptedException
   {
      this.targetTime = this.lastFrameTime + this.intervalMs;
      final long waitTime = (long) this.targetTime - System.currentTimeMillis();
      if (0 < waitTime) {
         synchronized (this.sleepLock) {
            this.sleepLock.wait(waitTime);
         }
      }
      // Each target builds on the previous one, not on the wake time, so oversleeping does not add
      // up as drift.
      this.lastFrameTime = this.targetTime;
   }

   /**
    * Advances the clock by one frame, nudged by the given adjustment in
    * microseconds, and sleeps until then.
    *
    * @throws InterruptedException
    */
   public final void adjustAndWait(final int adjustment)
      throws InterruptedException
   {
      // The adjustment is converted from microseconds to milliseconds, rounded; for example, 1499
      // gives 1.
      final int adjustmentMs = (500 + adjustment) / 1000;
      this.targetTime = this.lastFrameTime + this.intervalMs;
      // The target moves by the step only when the adjustment is more than one whole interval.
      if (adjustmentMs > this.intervalMs) {
         this.targetTime += this.slack;
      }
      else if (adjustmentMs < -this.intervalMs) {
         this.targetTime -= this.slack;
      }
      final long waitTime = (long) this.targetTime - System.currentTimeMillis();
      if (0 < waitTime) {
         synchronized (this.sleepLock) {
            this.sleepLock.wait(waitTime);
         }
      }
      this.lastFrameTime = this.targetTime;
   }
}
