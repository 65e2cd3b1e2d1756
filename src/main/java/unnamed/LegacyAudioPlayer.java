package unnamed;

import java.io.IOException;
import java.io.PipedOutputStream;

import sun.audio.AudioPlayer;

/**
 * Player feeding the legacy sun.audio player through a pipe.
 */
public final class LegacyAudioPlayer
   extends PausableWorker
{
   /**
    * Pipe for passing data to the player.
    */
   private CountingPipedInputStream pipeStream;

   /**
    * Pipe for passing data to the player.
    */
   private PipedOutputStream pipeWriter;

   /**
    * Buffer for paused playback.
    */
   private byte[] silence;

   /**
    * Record of a player's bytes read at time of pause.
    */
   private int resumePosition;

   /**
    * Set when the monitor waiting in {@link #restart()} must be notified.
    */
   private volatile boolean needsNotify = true;

   /**
    * Returns elapsed playback time.
    */
   public final long elapsedTime()
   {
      // The bytes read are ulaw at 8000 bytes per second, so each byte is 125 microseconds; 512
      // bytes are subtracted first.
      return null == this.pipeStream ? 0 : 125L * (this.pipeStream.bytesRead - 512);
   }

   /**
    * Pauses play and closes the pipe, recording the resume position.
    */
   public final void halt()
   {
      synchronized (this) {
         this.paused = true;
         this.pipeWriter = null;
         try {
            if (null != this.pipeStream) {
               this.pipeStream.close();
               // The slot timestamp is converted back to a byte count at 125 microseconds per
               // byte, so a reopened pipe resumes its count from there.
               this.resumePosition = (int) (this.owner.timestamps[this.index] / 125);
            }
         }
         catch (IOException ex) {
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
         synchronized (this.owner) {
            while (0 == this.owner.microsPerFrame) {
               if (!this.owner.running) {
                  this.dispose();
                  return;
               }
               this.owner.wait();
            }
         }
         final int length = this.owner.slots[0].length;
         this.silence = new byte[length];
         for (int n = length; 0 <= --n;) {
            // Each byte is set to -1 (0xFF), which encodes silence in ulaw.
            this.silence[n] = -1;
         }
         this.openPipe();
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
      synchronized (this.monitor) {
         synchronized (this) {
            this.openPipe();
            this.paused = false;
            needsNotify = true;
            this.notifyAll();
         }
         // This waits until run() writes its first slot after the restart and notifies the
         // monitor.
         this.monitor.wait();
      }
   }

   /**
    * Initializes the stream pipe and opens the player.
    */
   private void openPipe()
   {
      try {
         // The pipe holds 8000 bytes, which is one second of ulaw at 8000 bytes per second.
         this.pipeStream = new CountingPipedInputStream(8000, this.resumePosition);
         this.pipeWriter = new PipedOutputStream(this.pipeStream);
      }
      catch (IOException ex) {
      }
      try {
         AudioPlayer.player.start(this.pipeStream);
      }
      catch (Exception ex) {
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
                  if (this.needsNotify) {
                     // Wake the thread waiting in restart().
                     synchronized (this.monitor) {
                        this.monitor.notifyAll();
                     }
                     this.needsNotify = false;
                  }
                  try {
                     // Written under the player's lock, so halt() cannot close the pipe during a
                     // write.
                     synchronized (this) {
                        if (this.muted) {
                           // While muted is set, silence of the same length is written, so the
                           // byte count and clock keep advancing.
                           this.pipeWriter.write(this.silence, 0, this.owner.frameLengths[this.index]);
                        }
                        else {
                           this.pipeWriter.write(this.owner.slots[this.index], 0, this.owner.frameLengths[this.index]);
                        }
                     }
                  }
                  catch (NullPointerException ex) {
                     // halt() sets pipeWriter to null, so writing to it throws; continue loops
                     // back to wait while paused, and the slot stays full.
                     continue;
                  }
                  catch (IOException ex) {
                     throw new InterruptedException();
                  }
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
         if (null != this.pipeWriter) {
            try {
               // Wait for the player to drain the pipe.
               while (0 < this.pipeStream.available()) {
                  try {
                     this.wait(50);
                  }
                  catch (InterruptedException ex) {
                  }
               }
               this.pipeWriter.close();
            }
            catch (IOException ex) {
               ex.printStackTrace();
            }
            this.pipeWriter = null;
         }
         if (null != this.pipeStream) {
            try {
               this.pipeStream.close();
            }
            catch (IOException ex) {
               ex.printStackTrace();
            }
            this.pipeStream = null;
         }
         this.stopped = true;
         this.notifyAll();
      }
   }
}
