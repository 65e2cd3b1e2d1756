package unnamed;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * Counting stream for use with a legacy player.
 * Tracking read total allows proportional resync.
 */
public class CountingPipedInputStream
   extends PipedInputStream
{
   /**
    * Bytes read by the player.
    */
   public volatile int bytesRead;

   /**
    * Constructor.
    *
    * @param size  buffer size, in bytes.
    * @param position  read position, in bytes.
    */
   public CountingPipedInputStream(final int size, final int position)
   {
      // This replaces the default pipe buffer with one of the requested size.
      this.buffer = new byte[size];
      // The count starts at the resume position, so the elapsed time carries over a reopened pipe.
      this.bytesRead = position;
   }

   /**
    * Overrides base, increments read total.
    */
   public final int read()
      throws IOException
   {
      final int b = super.read();
      // A negative result means end of stream and is not counted.
      if (0 <= b) {
         this.bytesRead++;
      }
      return b;
   }

   /**
    * Overrides base, increments read total.
    */
   public final int read(final byte[] b, final int off, final int len)
      throws IOException
   {
      final int count = super.read(b, off, len);
      if (0 < count) {
         // The base reads the first byte through read(), which has counted it already.
         this.bytesRead += count - 1;
      }
      return count;
   }
}
