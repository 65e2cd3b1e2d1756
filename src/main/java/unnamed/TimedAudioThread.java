package unnamed;

import app.video.YuvFrameConverter;
import decoder.Tables;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Frame player thread.
 * Shows decoded frames, timed by the clock alone or by the position of the
 * sound player when a monitor is given.
 */
public final class TimedAudioThread
   extends StreamTask
{
   /**
    * Timestamp of the last frame taken from the source.
    */
   public volatile long lastPlayedPosition;

   /**
    * Clock for calculating playback times.
    */
   private PlaybackClock clock;

   /**
    * Source containing decoded frames.
    */
   private EncodedAudioSource source;

   /**
    * Panel the frames are shown on.
    */
   private DoubleBufferPanel panel;

   /**
    * Player whose position times the frames.
    */
   private PausableWorker player;

   /**
    * Converter from frame data to images.
    */
   private YuvFrameConverter converter;

   /**
    * Toolkit for image generation.
    */
   private Toolkit toolkit;

   /**
    * Front pixel buffer.
    */
   private int[] frontBuffer;

   /**
    * Back pixel buffer.
    */
   private int[] backBuffer;

   /**
    * Image shown when the source ends.
    */
   private Image fallbackImage;

   /**
    * Interval passed to the playback clock.
    */
   private double frameMillis;

   /**
    * Max lag for synchronized play mode.
    */
   private long maxLag;

   /**
    * Lag window, derived from the clock interval.
    */
   private long lagWindow;

   /**
    * Constructor.
    * An alpha mask of -1 selects the converter without a mask.
    *
    * @param source  frame source.
    * @param frameMillis  clock interval.
    * @param panel  panel the frames are shown on.
    * @param monitor
    * @param player
    * @param alphaMask
    * @param width
    * @param height
    * @param horizontalStride
    * @param verticalStride
    * @param fallbackImage
    */
   public TimedAudioThread(final EncodedAudioSource source
                 ,final double frameMillis
                 ,final DoubleBufferPanel panel
                 ,final Object monitor
                 ,final PausableWorker player
                 ,final int alphaMask
                 ,final int width
                 ,final int height
                 ,final int horizontalStride
                 ,final int verticalStride
                 ,final Image fallbackImage
                 )
   {
      this.monitor = monitor;
      this.name = Tables.get(208);
      this.player = player;
      this.fallbackImage = fallbackImage;
      this.clock = new PlaybackClock();
      this.source = source;
      this.frameMillis = frameMillis;
      // This is the clock interval times 2000.
      this.lagWindow = (long) (this.frameMillis * 2000);
      this.maxLag = 100000;
      // The maximum lag is never below 100000 microseconds, or below lagWindow if that is larger.
      if (this.maxLag < this.lagWindow) {
         this.maxLag = this.lagWindow;
      }

      // set buffers
      this.lagWindow >>= 1;
      final int pixelCount = horizontalStride * verticalStride;
      this.frontBuffer = new int[pixelCount];
      this.backBuffer = new int[pixelCount];
      this.panel = panel;
      this.toolkit = this.panel.getToolkit();

      if (-1 == alphaMask) {
         this.converter = new YuvFrameConverter(width, height, horizontalStride, verticalStride);
      }
      else {
         this.converter = new YuvFrameConverter(width, height, horizontalStride, verticalStride, alphaMask);
      }

      // Start playback thread
      this.thread = new Thread(this, this.name);
      this.thread.start();
   }

   /**
    * Returns the player lag behind the current frame.
    *
    * @return  player lag, in microseconds, with respect to video.
    */
   private int playbackLag()
   {
      // A positive value means the sound position is ahead of the current frame's timestamp.
      return (int) (player.elapsedTime() - this.source.timestamps[this.index]);
   }

   /**
    * Pauses playback.
    */
   public final void halt()
   {
      synchronized (this) {
         this.paused = true;
      }
   }

   /**
    * Drops frames to catch up with the given lag.
    *
    * @param lag  lag, in microseconds.
    * @throws InterruptedException
    */
   public final void skipFrames(final long lag)
      throws InterruptedException
   {
      synchronized (this) {
         // The lag is rounded to the nearest frame count; for example, 100 ms at 40 ms frames is
         // 2.5, which rounds up to 3.
         int lagInFrames = (int) (lag / this.source.frameDurationMicros);
         if (lag % this.source.frameDurationMicros > (this.source.frameDurationMicros >> 1)) {
            ++lagInFrames;
         }

         while (0 < lagInFrames && !this.stopRequested) {
            synchronized (this.source.locks[this.index]) {
               do {
                  if (0 < this.source.states[this.index]) {
                     // Skipped frames still advance lastPlayedPosition and free their slots so the
                     // decoder can continue.
                     this.lastPlayedPosition = this.source.timestamps[this.index];
                     this.source.states[this.index] = -1;
                     this.source.locks[this.index].notify();
                     if (this.source.slotCount == ++this.index) {
                        this.index = 0;
                     }
                     --lagInFrames;
                     break;
                  }
                  if (!this.source.running) {
                     return;
                  }
                  this.source.locks[this.index].wait();
               } while (!this.stopRequested && -1 == this.source.states[this.index]);
            }
         }
      }
   }

   /**
    * Resumes playback.
    */
   public final void open()
   {
      this.restart();
   }

   /**
    * Resumes playback.
    */
   public final void restart()
   {
      synchronized (this) {
         this.paused = false;
         this.notifyAll();
      }
   }

   /**
    * Player thread primary code.
    */
   public final void run()
   {
      final String threadName = Thread.currentThread().getName();
      try {
         this.clock.reset(this.frameMillis);
         while (!this.stopRequested) {
            if (this.paused) {
               // The clock is cleared while paused and reset on resume, so time spent paused does
               // not cause a burst of late frames.
               this.clock.clear();
               if (null != this.monitor) {
                  // Also wait for the sound player to resume.
                  synchronized (this.monitor) {
                     synchronized (this) {
                        while (this.paused && !this.stopRequested) {
                           // After unpausing, this also waits for a notify on the monitor from the
                           // sound player.
                           this.wait();
                        }
                     }
                     this.monitor.wait();
                  }
               }
               else {
                  synchronized (this) {
                     while (this.paused && !this.stopRequested) {
                        this.wait();
                     }
                  }
               }
               this.clock.reset(this.frameMillis);
            }

            synchronized (this.source.locks[this.index]) {
               do {
                  if (0 < this.source.states[this.index]) {
                     if (null == this.monitor) {
                        this.clock.sleepUntilTarget();
                        panel.setSourceImage(toolkit.createImage(converter.createImageProducer(source.slots[this.index], frontBuffer)));

                        final int[] buffer = this.frontBuffer;
                        // The pixel buffers are swapped so the next frame does not overwrite the
                        // array the image just shown was built from.
                        this.frontBuffer = this.backBuffer;
                        this.backBuffer = buffer;
                        this.lastPlayedPosition = this.source.timestamps[this.index];
                        this.source.states[this.index] = -1;
                        this.source.locks[this.index].notify();
                        if (this.source.slotCount == ++this.index) {
                           this.index = 0;
                        }
                     }
                     else {
                        final int lag = this.playbackLag();
                        // Below the maximum lag the clock is nudged toward the sound; at or above
                        // it, frames are dropped to catch up.
                        if (lag < this.maxLag) {
                           // The lag is negated so the clock's adjustment pulls frame timing
                           // toward the sound.
                           this.clock.adjustAndWait(-lag);
                           panel.setSourceImage(toolkit.createImage(converter.createImageProducer(source.slots[this.index], frontBuffer)));

                           final int[] buffer = this.frontBuffer;
                           this.frontBuffer = this.backBuffer;
                           this.backBuffer = buffer;
                           this.lastPlayedPosition = this.source.timestamps[this.index];
                           this.source.states[this.index] = -1;
                           this.source.locks[this.index].notify();
                           if (this.source.slotCount == ++this.index) {
                              this.index = 0;
                           }
                        }
                        else {
                           this.skipFrames(lag);
                        }
                     }
                     break;
                  }
                  if (!this.source.running) {
                     // When the source has ended, the fallback image is shown one interval later,
                     // and the thread then stops.
                     if (null != this.fallbackImage) {
                        this.clock.sleepUntilTarget();
                        this.panel.setSourceImage(fallbackImage);
                     }
                     throw new InterruptedException();
                  }
                  this.source.locks[this.index].wait();
               } while (!this.stopRequested && -1 == this.source.states[this.index]);
            }
         }
      }
      catch (final InterruptedException ex) {
      }
      synchronized (this) {
         if (this.stopRequested) {
            this.stopRequested = false;
            // This acknowledges the stop to dispose(), which loops until stopRequested is cleared.
            this.notify();
         }
         else {
            this.thread = null;
            this.dispose();
         }
      }
   }

   /**
    * Stops the player thread.
    */
   public final synchronized void dispose()
   {
      synchronized (this) {
         this.stopRequested = true;
         this.clock.clear();
         if (null != this.thread && this.thread.isAlive()) {
            this.thread.interrupt();
            while (this.stopRequested) {
               try {
                  this.wait();
               }
               catch (final InterruptedException ex) {
               }
            }
            try {
               this.thread.join();
            }
            catch (final InterruptedException ex) {
            }
         }
         this.thread = null;
         this.stopped = true;
         this.notifyAll();
      }
   }
}
