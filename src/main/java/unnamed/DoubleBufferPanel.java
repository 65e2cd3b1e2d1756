package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * Buffered panel for use as a frame repaint target.
 * Draws the source {@link Image} through a buffer image.
 */
public class DoubleBufferPanel
   extends Panel
{
   /**
    * Set while the buffer image must be (re)created in {@link
    * #update(Graphics)}. Cleared after it is created.
    */
   private boolean resetBuffer = true;

   /**
    * Source image.
    */
   private Image sourceImage;

   /**
    * Buffer image.
    */
   private Image bufferImage;

   /**
    * Width of the buffer image, in pixels.
    */
   private int sourceWidth;

   /**
    * Height of the buffer image, in pixels.
    */
   private int sourceHeight;

   /**
    * Color for use in background contexts.
    */
   private Color background;

   /**
    * Graphics of the buffer image.
    */
   private Graphics bufferGraphics;

   /**
    * Constructor.
    *
    * @param  background  component background.
    * @param  image  initial source image.
    */
   public DoubleBufferPanel(final Color background, final Image image)
   {
      super();
      this.background = background;
      this.setBackground(this.background);
      this.sourceImage = image;
   }

   /**
    * Sets a new source image and repaints.
    *
    * @param image    new image to use in the panel.
    */
   public final void setSourceImage(final Image image)
   {
      synchronized (this) {
         this.sourceImage = image;
      }
      this.repaint();
   }

   /**
    * Clears the source image; the buffer is recreated for the next one.
    */
   public final void clearImage()
   {
      synchronized (this) {
         this.sourceImage = null;
         this.resetBuffer = true;
      }
   }

   /**
    * Paints through {@link #update(Graphics)}.
    *
    * @param graphics graphics context for this component.
    */
   public final void paint(final Graphics graphics)
   {
      this.update(graphics);
   }

   /**
    * Paints the panel using double-buffering.
    *
    * @param graphics graphics context for this component.
    */
   public final void update(final Graphics graphics)
   {
      // The unsynchronized check is repeated inside the lock because clearImage() can set the flag
      // from another thread.
      if (this.resetBuffer) {
         synchronized (this) {
            if (null != this.sourceImage) {
               this.sourceWidth = this.sourceImage.getWidth(null);
               this.sourceHeight = this.sourceImage.getHeight(null);
               if (null != this.bufferGraphics) {
                  this.bufferGraphics.dispose();
                  this.bufferImage.flush();
               }
               // The buffer is sized from the first image after a reset; later images are drawn
               // into it at that size.
               this.bufferImage = this.createImage(this.sourceWidth, this.sourceHeight);
               this.bufferGraphics = this.bufferImage.getGraphics();
               this.resetBuffer = false;
            }
            else {
               // With no image there is nothing to draw, and the flag stays set.
               return;
            }
         }
      }
      synchronized (this) {
         this.bufferGraphics.drawImage(this.sourceImage, 0, 0, background, null);
      }
      graphics.drawImage(this.bufferImage, 0, 0, null);
   }
}
