package unnamed;

import app.video.Frame2;
import app.video.FrameDecoder;
import decoder.Tables;

/**
 * Frame maker thread, decoding the stream into video frame slots.
 */
public final class EncodedAudioSource
   extends BackgroundWorker
{
   /**
    * Frame decoder state.
    */
   private Frame2 frame;

   /**
    * Period of a video frame, in microseconds.
    */
   public volatile long frameDurationMicros;

   /**
    * Constructor creates the decoder state and worker thread.
    *
    * @param source     stream byte source.
    * @param width      width, in pixels.
    * @param height     height, in pixels.
    * @param frameRate  frames per second.
    * @param bufferSeconds  amount of time to buffer, in seconds.
    */
   public EncodedAudioSource(final StreamBufferFiller source
                     ,final int width
                     ,final int height
                     ,final double frameRate
                     ,final double bufferSeconds
                     )
   {
      super(source, bufferSeconds, Tables.get(548));
      this.frame = new Frame2(width, height);
      this.frameDurationMicros = (long) (1e6 / frameRate);
      // One slot is added beyond those that cover the buffer time; for example, 2 s at 25 fps
      // gives 51.
      this.slotCount = 1 + (int) Math.ceil(bufferSeconds * frameRate);
      this.slots = new byte[this.slotCount][];/*slot data*/
      this.locks = new Object[this.slotCount];
      this.states = new int[this.slotCount];/*buffer state*/
      this.timestamps = new long[this.slotCount];
      int n = this.slotCount;
      while (0 <= --n) {
         this.states[n] = -1;
         this.locks[n] = new Object();
      }
      this.primaryThread = new Thread(this, this.threadName);
      this.primaryThread.start();
   }

   /**
    * Feeds source data to the frame decoder whenever it waits for input.
    */
   public final void doWork()
   {
      try {
         while (true) {
            synchronized (this.frame) {
               // The decoder sets awaitingInput when its buffer is used up; this thread waits on
               // frame until then.
               while (!this.stopPending && !FrameDecoder.awaitingInput) {
                  this.frame.wait();
               }
               if (this.stopPending) {
                  return;
               }
               while (true) {
                  synchronized (this.source.ringBuffer) {
                     if (0 < this.source.writePos) {
                        System.arraycopy(this.source.ringBuffer, 0, this.buffer, 0, this.source.writePos);
                        FrameDecoder.streamLength = this.source.writePos;
                        // Resetting the reader position makes the decoder start reading from the
                        // new bytes.
                        this.source.writePos = this.frame.state.length = 0;
                        this.source.ringBuffer.notifyAll();
                        FrameDecoder.awaitingInput = false;
                        this.frame.notifyAll();
                     }
                     else {
                        if (!this.source.failed && !this.source.eof) {
                           this.source.ringBuffer.wait();
                           continue;
                        }
                        // End of input: hand the decoder a zeroed buffer.
                        this.frame.state.length = 0;
                        int index = FrameDecoder.streamLength = this.buffer.length;
                        while (0 < index) {
                           this.buffer[--index] = 0;
                        }
                        FrameDecoder.awaitingInput = false;
                        this.frame.notifyAll();
                     }
                  }
                  break;
               }
            }
         }
      }
      catch (InterruptedException ex) {
      }
   }

   /**
    * Primary worker method. Decodes frames into the slots.
    *
    * @return  the next slot index.
    */
   public final int selectSlot()
   {
      int length = 0;
      int slot = 0;
      try {
         synchronized (this.source.ringBuffer) {
            // This waits for half the ring buffer to fill, or for end of stream, before decoding
            // begins.
            while (!this.stopPending && !this.source.eof && this.halfLength > this.source.writePos) {
               if (this.source.failed) {
                  throw new InterruptedException();
               }
               this.source.ringBuffer.wait();
            }
         }
         FrameDecoder.waitForInput = true;
         FrameDecoder.setInput(this.frame, this.buffer, length);
         this.auxThread = new Thread(this, this.auxName);
         this.auxThread.start();

         while (!this.stopPending) {
            FrameDecoder.parseFrameHeader(this.frame);
            FrameDecoder.parseKeyFrameHeader(this.frame);

            // -1 retries, 0 ends the stream.
            final int result = FrameDecoder.decodeFrame(this.frame);
            if (-1 == result) {
               continue;
            }
            if (0 == result) {
               throw new InterruptedException();
            }

            // Decoding blocks until a slot is free
            while (!this.stopPending) {
               synchronized (this.locks[slot]) {
                  if (-1 == this.states[slot]) {
                     try {
                        // A failure while decoding the image ends the worker, as at end of stream.
                        FrameDecoder.decodeImage(this.frame, true, this.slots[slot]);
                     }
                     catch (final Exception ex) {
                        throw new InterruptedException();
                     }

                     FrameDecoder.frameNumber++;
                     // The slot takes the decoder's output buffer, which replaces the array that
                     // was passed in.
                     this.slots[slot] = FrameDecoder.getOutputBuffer();
                     // The state is a positive count, which marks the slot as full for the player.
                     this.states[slot] = FrameDecoder.frameNumber;
                     this.timestamps[slot] = this.sequence++ * this.frameDurationMicros;

                     // Notify the player thread that the slot was filled.
                     this.locks[slot].notify();
                     if (this.slotCount == ++slot) {
                        slot = 0;
                     }
                     break;
                  }
                  this.locks[slot].wait();
               }
            }
         }
      }
      catch (final InterruptedException ex) {
      }
      return slot;
   }
}
