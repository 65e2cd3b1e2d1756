package unnamed;

import decoder.Tables;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Sound line player.
 */
public final class SoundPlayer
   extends PausableWorker
{
   /**
    * Audio format.
    */
   private AudioFormat format;

   /**
    * Locking object for use in line-stop wait blocks.
    */
   private Object lineStopLock = new Object();

   /**
    * Audio data line.
    */
   private SourceDataLine line;

   /**
    * Sample buffer length.
    */
   private int bufferLength;

   /**
    * Class name field.
    */
   static Class dataLineClass;

   /**
    * This turns a missing class into an Error, so callers need not handle a checked exception.
    */
   private static final Class loadClass(final String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   /**
    * Returns the line-stop lock of the given player.
    */
   static final Object getLineLock(final SoundPlayer player) {
      return player.lineStopLock;
   }

   /**
    * Start this player with the given input channel.
    *
    * @param input
    */
   public final void start(final AudioInputThread input, final Object monitor, final boolean startMuted)
   {
      synchronized (this) {
         this.monitor = monitor;
         this.muted = startMuted;
         this.owner = input;
         // Paused until open() has a line, which unpauses it; a write with no line drops the frame.
         this.paused = true;
         // The thread is created and started under this object's lock, so open() and run() see
         // monitor, muted and owner already set.
         this.thread = new Thread(this, PausableWorker.threadName);
         this.thread.start();
      }
   }

   /**
    * Returns elapsed playback time.
    */
   public final long elapsedTime()
   {
      // Before a line is open, the elapsed time is 0.
      return null == this.line ? 0 : this.line.getMicrosecondPosition();
   }

   /**
    * Pauses play, mutes player line.
    */
   public final void mute()
   {
      super.mute();
      if (null != this.line) {
         ((BooleanControl) this.line.getControl(BooleanControl.Type.MUTE)).setValue(true);
      }
   }

   /**
    * Unmutes player line.
    */
   public final void unmute()
   {
      super.unmute();
      if (null != this.line) {
         ((BooleanControl) this.line.getControl(BooleanControl.Type.MUTE)).setValue(false);
      }
   }

   /**
    * Pauses play, halts player. Blocks until halt ack'd by player.
    *
    * @throws InterruptedException
    */
   public final void halt()
      throws InterruptedException
   {
      synchronized (this) {
         this.paused = true;
         if (null != this.line && this.line.isRunning()) {
            synchronized (this.lineStopLock) {
               // Stopping the line makes PlaybackLineListener report a stop, and it notifies this
               // lock; the wait blocks until then.
               this.line.stop();
               this.lineStopLock.wait();
            }
         }
      }
   }

   /**
    * Opens the player used to playback the audio input thread.
    *
    * @throws InterruptedException
    */
   public final void open()
      throws InterruptedException
   {
      synchronized (this) {
         try {
            synchronized (this.owner) {
               // A microsPerFrame of 0 means the decoder has not yet set up its slots; this waits
               // for the notifyAll in selectSlot().
               while (0 == this.owner.microsPerFrame) {
                  if (!this.owner.running) {
                     this.dispose();
                     return;
                  }
                  this.owner.wait();
               }
               this.format = new AudioFormat(this.owner.decoder.getSampleRate(),
                                             16,
                                             this.owner.decoder.getChannels(),
                                             true, false);
            }
            // The data line class is loaded by name on first use and cached in a static field.
            final Line objLine = AudioSystem.getLine(new DataLine.Info(dataLineClass == null ? (dataLineClass = loadClass(Tables.get(1990))) : dataLineClass, this.format));
            if (objLine instanceof SourceDataLine) {
               this.line = (SourceDataLine) objLine;
               // The line buffer holds half a second of audio; for example, 44100 Hz stereo 16-bit
               // gives 500*1411200/8000 = 88200 bytes.
               this.line.open(this.format, (int) (500.0d * (this.format.getSampleRate() * this.format.getChannels() * this.format.getSampleSizeInBits()) / 8000.0d));
               this.line.addLineListener(new PlaybackLineListener(this));
               this.line.start();
               if (this.muted) {
                  this.mute();
               }
               this.bufferLength = this.owner.slots[0].length;
            }
         }
         catch (LineUnavailableException ex) {
            ex.printStackTrace();
         }
         // The player is unpaused even when no line could be opened.
         this.paused = false;
         this.notifyAll();
      }
   }

   /**
    * Restarts the player used to playback the audio input thread.
    *
    * @throws InterruptedException
    */
   public final void restart()
      throws InterruptedException
   {
      synchronized (this) {
         if (null == this.line) {
            this.open();
         }
         else {
            this.line.start();
            this.paused = false;
            this.notifyAll();
         }
      }
   }

   /**
    * Player thread primary code.
    */
   public final void run()
   {
      final String threadName = Thread.currentThread().getName();
      try {
         while (!this.stopRequested) {
            if (this.paused) {
               synchronized (this) {
                  while (this.paused && !this.stopRequested) {
                     this.wait();
                  }
               }
            }
            synchronized (this.owner.locks[this.index]) {
               if (0 < this.owner.states[this.index]) {
                  try {
                     final int bytesWritten;
                     // A partial write moves the unwritten tail to the front of the slot and
                     // retries the same slot, so no audio is skipped.
                     if ((bytesWritten = line.write(this.owner.slots[this.index], 0, this.owner.frameLengths[this.index])) != this.owner.frameLengths[this.index]) {
                        this.owner.frameLengths[this.index] -= bytesWritten;
                        System.arraycopy(this.owner.slots[this.index], bytesWritten, this.owner.slots[this.index], 0, this.owner.frameLengths[this.index]);
                        continue;
                     }
                  }
                  catch (Exception ex) {
                     // A failed write drops the frame.
                  }
                  // Freeing the slot and notifying its lock wakes the decoder waiting for that
                  // slot.
                  this.owner.states[this.index] = -1;
                  this.owner.locks[this.index].notify();
                  if (this.owner.slotCount == ++this.index) {
                     this.index = 0;
                  }
               }
               else {
                  if (!this.owner.running) {
                     throw new InterruptedException();
                  }
                  this.owner.locks[this.index].wait();
               }
            }
         }
      }
      catch (InterruptedException ex) {
      }
      synchronized (this) {
         // When a stop was requested, this acknowledges it to the thread waiting in dispose();
         // otherwise the player ended on its own and disposes itself.
         if (this.stopRequested) {
            this.stopRequested = false;
            this.notifyAll();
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
         if (null != this.thread && this.thread.isAlive()) {
            this.thread.interrupt();
            // This waits until run() clears stopRequested, confirming the thread has left its
            // loop.
            while (this.stopRequested) {
               try {
                  this.wait();
               }
               catch (InterruptedException ex) {
               }
            }
            try {
               this.thread.join();
            }
            catch (InterruptedException ex) {
            }
         }
         this.thread = null;
         if (null != this.line) {
            // Draining plays out the queued audio before the line is closed; a line that
            // halt() stopped would never drain, and closing it drops what it holds.
            if (this.line.isRunning()) {
               this.line.drain();
            }
            this.line.close();
         }
         this.stopped = true;
         this.notifyAll();
      }
   }
}
