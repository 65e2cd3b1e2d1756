package unnamed;

import decoder.Channel;
import decoder.Cursor2;
import decoder.DecodeException;
import decoder.Decoder;
import decoder.Header;
import decoder.Tables;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Filler thread for sound input.
 */
public final class AudioInputThread
   extends BackgroundWorker
   implements Runnable
{
   /**
    * Pipe for input stream flow control.
    */
   private PipedInputStream pipeIn;

   /**
    * Pipe for input stream flow control.
    */
   private PipedOutputStream pipeOut;

   /**
    * Decoded audio data.
    */
   private Channel channel;

   /**
    * Data source for the decoder.
    */
   public Cursor2 cursor;

   /**
    * The audio decoder.
    */
   public Decoder decoder;

   /**
    * The average duration of a stream frame, in microseconds.
    */
   public double microsPerFrame;

   /**
    * Stores an encoded audio frame length for each slot.
    */
   public int[] frameLengths;

   /**
    * Flag enabling conversion to ulaw encoding.
    */
   private boolean ulaw;

   /**
    * Counter, reset when the decoder is set up.
    */
   private long bytesQueued;

   /**
    * Counter, reset when the decoder is set up.
    */
   private long bytesWritten;

   /**
    * High-precision rate value, fractional part.
    */
   private long fractionalRate;

   /**
    * High-precision rate value, whole part.
    */
   private long wholeRate;

   /**
    * Counter, reset when the decoder is set up.
    */
   private long sampleCount;

   /**
    * Frame index, reset when the decoder is set up.
    */
   private int frameIndex;

   /**
    * Ulaw conversion table.
    */
   private static byte[] encodeTable;

   /**
    * Ulaw segment thresholds.
    */
   private static short[] thresholds = {63, 127, 255, 511, 1023, 2047, 4095, 8191};

   /**
    * Constructor.
    *
    * @param  source  The stream byte source.
    * @param  bufferSeconds  The desired buffer time, in seconds.
    * @param  ulaw  flag enabling ulaw encoding.
    *
    * @throws  IOException
    */
   public AudioInputThread(final StreamBufferFiller source, final double bufferSeconds, final boolean ulaw)
      throws IOException
   {
      // The thread name comes from a shared string table entry.
      super(source, bufferSeconds, Tables.get(234));

      this.ulaw = ulaw;
      // The encode table is static and built once, by the first instance that asks for ulaw; later
      // instances reuse it.
      if (this.ulaw && null == encodeTable) {
         final int shift = 2;
         encodeTable = new byte[65536];
         int segment;
         int magnitude;
         int mask;
         // Every sample value gets its entry, 32767 too.
         for (int sample = Short.MIN_VALUE; 32767 >= sample; ++sample) {
            // The sample is scaled down and then shifted right by two before the magnitude is
            // clamped and biased.
            magnitude = (int) (sample * .23f) >> shift;
            mask = 255;
            if (0 > magnitude) {
               magnitude = -magnitude;
               // A mask of 127 leaves the top bit clear in the encoded byte; 255 sets it after the
               // XOR.
               mask = 127;
            }
            // Clamping to 8159 keeps the biased magnitude at or below 8192, so it never runs past
            // the last threshold by more than one.
            if (8159 < magnitude) {
               magnitude = 8159;
            }
            magnitude += 33;
            // The search finds the first threshold at or above the magnitude; for example, 100
            // stops at segment 1 because 100 exceeds 63 but not 127.
            for (segment = 0; 8 > segment && magnitude > thresholds[segment]; ++segment) {}
            if (8 > segment) {
               // The index is offset by 32768 so Short.MIN_VALUE maps to entry 0.
               encodeTable[32768 + sample] = (byte) (((segment << 4) | ((magnitude >> (segment + 1)) & 0xf)) ^ mask);
            }
            else {
               // This path covers a magnitude above every threshold, which stores the top code in
               // that sign's range.
               encodeTable[32768 + sample] = (byte) (127 ^ mask);
            }
         }
      }
      this.buffer = new byte[this.sourceLength];
      // The input end is created first so the output end can connect to it in the same statement.
      this.pipeOut = new PipedOutputStream(this.pipeIn = new PipedInputStream());
      this.cursor = new Cursor2(this.pipeIn);
      this.decoder = new Decoder();
      this.primaryThread = new Thread(this, this.threadName);
      this.primaryThread.start();
   }

   /**
    * Writes source data to the output pipe.
    */
   public final void doWork()
   {
      try {
         int bytesRead = 0;
         while (!this.stopPending) {
            if (0 < bytesRead) {
               // Buffered bytes are written before the next batch is fetched, so the buffer is
               // never overwritten while it still holds unwritten data.
               this.pipeOut.write(this.buffer, 0, bytesRead);
               bytesRead = 0;
            }
            else {
               synchronized (this.source.ringBuffer) {
                  if (0 < this.source.writePos) {
                     // Only the filled prefix of the ring buffer is copied; resetting writePos
                     // then lets the filler reuse it from the start.
                     System.arraycopy(this.source.ringBuffer, 0, this.buffer, 0, this.source.writePos);
                     bytesRead = this.source.writePos;
                     this.source.writePos = 0;
                     this.source.ringBuffer.notifyAll();
                  }
                  else if (this.source.failed || this.source.eof) {
                     // Closing the pipe lets the decoder reading the other end see end of stream.
                     this.pipeOut.close();
                     return;
                  }
                  else {
                     this.source.ringBuffer.wait();
                  }
               }
            }
         }
      }
      catch (InterruptedException ex) {
      }
      catch (IOException ex) {
      }
   }

   /**
    * Primary worker method. Decodes input stream audio data into signed
    * linear 16-bit (or ulaw) frame slots.
    *
    * @return  the next slot index.
    */
   public final int selectSlot()
   {
      int slot = 0;
      boolean firstFrame;
      try {
         synchronized (this.source.ringBuffer) {
            // Decoding does not start until the source holds at least halfLength bytes, or reaches
            // end of stream, or a stop is requested.
            while (!this.stopPending && !this.source.eof && this.halfLength > this.source.writePos) {
               if (this.source.failed) {
                  throw new InterruptedException();
               }
               this.source.ringBuffer.wait();
            }
         }
         // The aux thread feeds the pipe from doWork; it is started only after the initial fill is
         // present.
         this.auxThread = new Thread(this, this.auxName);
         this.auxThread.start();
         firstFrame = true;
         int sampleWindow = 0;
         Header header = null;
         while (!this.stopPending) {
            try {
               header = this.cursor.readHeader();
               if (null == header) {
                  throw new InterruptedException();
               }
               // The slot arrays are sized from the first decoded frame, so only that frame sets
               // the format; later frames are assumed to match it.
               if (firstFrame) {
                  channel = this.decoder.decodeFrame(header, this.cursor);
                  synchronized (this) {
                     final boolean isStereo = 1 < this.decoder.getChannels();
                     // For example, 1152 samples in stereo at 44100 Hz give 1152*16 / (44100*2*16)
                     // * 1e6, about 13061 microseconds.
                     this.microsPerFrame = (double) (channel.getSampleCount() << 4) / (this.decoder.getSampleRate() * this.decoder.getChannels() * 16) * 1e6d;

                     // Rate is integer + 16-bit fraction.
                     this.fractionalRate = (long) (this.decoder.getSampleRate() / 8000.0d * 65536);
                     this.wholeRate = this.fractionalRate >> 16;
                     this.fractionalRate &= 0xffff;
                     this.frameIndex = 0;
                     this.sampleCount = this.bytesWritten = this.bytesQueued = 0;
                     // One extra slot is added beyond the slots that cover the buffer time; for
                     // example, 2 seconds at 13061 microseconds per frame gives 1 + 154 = 155
                     // slots.
                     this.slotCount = 1 + (int) Math.ceil(this.bufferSeconds * 1000000.0d / this.microsPerFrame);
                     this.slots = new byte[this.slotCount][];
                     this.timestamps = new long[this.slotCount];// microseconds
                     this.locks = new Object[this.slotCount];
                     this.states = new int[this.slotCount];
                     this.frameLengths = new int[this.slotCount];
                     for (int n = this.slotCount; 0 <= --n;) {
                        // A slot holds two bytes per sample, which fits the 16-bit output; ulaw
                        // output uses only the first half.
                        this.slots[n] = new byte[channel.getSampleCount() << 1];
                        this.locks[n] = new Object();
                        this.states[n] = -1;
                     }
                     // This wakes players waiting in open() for microsPerFrame to become nonzero.
                     this.notifyAll();
                  }
                  firstFrame = false;
               }
               else {
                  this.decoder.decodeFrame(header, this.cursor);
               }
               this.cursor.endFrame();
            }
            catch (DecodeException ex) {
               throw new InterruptedException();
            }

            while (!this.stopPending) {
               // A state of -1 marks a free slot; the decoder waits on the slot lock until a
               // player frees it.
               synchronized (this.locks[slot]) {
                  if (-1 == this.states[slot]) {
                     final short[] samples = channel.getSamples();
                     final byte[] slotBuffer = slots[slot];
                     int sampleIndex = 0;
                     int bufIndex = 0;
                     final int endSampleIndex = channel.getSampleCount();

                     if (this.ulaw) {
                        while (sampleIndex < endSampleIndex) {
                           // Signed samples are offset by 32768 to index the ulaw table.
                           slotBuffer[bufIndex++] = encodeTable[32768 + samples[sampleIndex++]];
                        }
                     }
                     else {
                        short value;
                        while (sampleIndex < endSampleIndex) {
                           value = samples[sampleIndex++];
                           // The low byte is written first, giving little-endian order, which
                           // matches the player's AudioFormat.
                           slotBuffer[bufIndex++] = (byte) value;
                           slotBuffer[bufIndex++] = (byte) (value >>> 8);
                        }
                     }
                     this.frameLengths[slot] = bufIndex;

                     this.timestamps[slot] = (long) (this.sequence++ * this.microsPerFrame);

                     // Set last, so the player only sees a filled slot.
                     this.states[slot] = this.sequence;
                     this.locks[slot].notifyAll();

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
      catch (InterruptedException ex) {
      }
      // The value returned is the next slot that would be filled.
      return slot;
   }
}
