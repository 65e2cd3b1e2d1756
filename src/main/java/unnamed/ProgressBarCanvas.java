/*
 * Draws a horizontal progress bar from images into an off-screen buffer, then copies the buffer to
 * the screen. The layers are the background, then the fill image cropped to the current position,
 * then a cursor image centered on that position. setProgress() maps a fraction onto the pixel span
 * between the start and end x. enable() and disable() switch filler and cursor drawing on and off.
 * Because the enabled flag starts false, nothing but the background is drawn until enable() is
 * called.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public abstract class ProgressBarCanvas extends Canvas implements MouseListener
{
	public ProgressBarCanvas(
			Image  background    ,
			Image  progressFiller,
			Image  cursorIdle    ,
			Image  cursorActive  ,
			Container parent     ,
			int    startX        , 
			int    endX
	) {
		owner = parent;

		bg       = background    ;
	    fill     = progressFiller;
	    cursor   = cursorIdle    ;
	    cursorHl = cursorActive  ;
	    // Replaces the field's initial value of 2, which was set before this constructor body
	    // runs.
	    cursorHalfWidth = cursor.getWidth(null) >> 1;

		width    = bg.getWidth (null);
		height   = bg.getHeight(null);

		// optimized for double buffering
		bgBuffer  = 
		owner.createImage( width, height );
		// The parent must already be displayable: Component.createImage returns null otherwise,
		// and getGraphics is called on its result here.
		bgBufferGraphics = bgBuffer.getGraphics();
		
		// margin
		if ( ! ( 0 <= startX && 0 < endX ) ) 
		{				
		   // A negative startX or non-positive endX selects default margins. For example, a
		   // 10-pixel cursor gives startX 7, and on a 200-pixel background endX is 200 - 7 - 7 =
		   // 186, so total is 179.
		   startX = 2 + cursorHalfWidth;
		     endX = width - startX - startX;
		}
		sX = startX;
		eX = endX;
	    
		// total = eX - sX
		total = eX-sX;
		
		// Sizes the canvas to the background image through the overridden size().
		super.setSize(size());
	}
	
	public final void setProgress(float progress) 
	{
		// Only values above 1 are clamped. For example, with total 179, a progress of 0.5 gives
		// position 89.
		if (1.0f < progress) progress = 1.0f;
		position = (int) (progress * total);
		repaint();
	}
	
	public final void update(Graphics g) 
	{
		paint(g);
	}
	
	public final void paint(Graphics g) 
	{
		// display background
		bgBufferGraphics.drawImage(bg, 0, 0, null );
		// display filler
		if (isEnabled && 0 < position ) 
	    {
			// clip to width
			if (position >= eX) {
				// Once the position reaches eX, the whole fill image is drawn uncropped.
				bgBufferGraphics.drawImage( fill, 0, 0, null );
			} else {				
				// Drawing fill into an image sX + position pixels wide crops it to the filled part
				// before it is copied into the buffer. createImage returns null while the canvas
				// is not displayable, and then no fill is drawn.
				final Image filler = createImage( sX+position, height ); 
				if (null != filler) {
					Graphics filledGraphics = filler.getGraphics(); 
					filledGraphics.drawImage( fill, 0, 0, null );
					bgBufferGraphics.drawImage( filler, 0, 0, null );
					filledGraphics.dispose();
				    filler.flush();
				    filledGraphics = null;
				}
			}
	    }

		// The cursor is centered on sX + position and uses the highlight image whenever the
		// position is nonzero.
		if (isEnabled)
			bgBufferGraphics.drawImage( position != 0 ? cursorHl : cursor , sX - cursorHalfWidth + position, 0, null );
		
		// render result
		g.drawImage(bgBuffer, 0, 0, null);
	}
	
	public final void enable()
	{
		isEnabled = true;
		repaint();
	}
	
	public final void disable()
	{
		// Resetting the position leaves the filler empty after re-enabling, until setProgress is
		// called again.
		position = 0;
		isEnabled = false;
		repaint();
	}
	
	public final Dimension size() 
	{
		return new Dimension( width, height );
	}
	
	/**
	 * Releases the buffer's graphics context and image resources when the canvas is collected.
	 */
	protected final void finalize() throws Throwable 
	{
		try { if ( null != bgBufferGraphics ) {
			bgBufferGraphics.dispose();
			bgBuffer.flush();
			bgBuffer = null;
		}} finally { super.finalize(); }
	}
	
    // interface MouseListener	
	public final void mouseClicked( MouseEvent e )  {}
	
	public final void mouseEntered( MouseEvent e ) 
	{
		x = e.getX(); 
		y = e.getY(); 
		mouseIn = true;
		repaint();
	}
	
	public final void mouseExited( MouseEvent e ) 
	{
		x = e.getX(); 
		y = e.getY(); 
		mouseIn = false;
		repaint();
	}
	
	/**
	 * Records the press without repainting, unlike the other handlers.
	 */
	public final void mousePressed( MouseEvent e ) 
	{
		x = e.getX(); 
		y = e.getY(); 
		mouseDown = true;
	}
	
	public final void mouseReleased( MouseEvent e ) 
	{
		x = e.getX(); 
		y = e.getY(); 
		mouseDown = false;
		repaint();
	}
	
	// fields
	private boolean mouseDown;
	private boolean mouseIn;
	private boolean isEnabled;
	
	// progress position
	private int     position;
	
	// image fields
	private Image 
	    bg,    // background image
	    fill,  // fill image
	    cursor        ,    // cursor image
	    cursorHl;          // cursor hilight image

	// storage for the parsed mouse position
	private int x, y;
	
	// start x and end x, total size
	private int sX, eX, total;

	// half of the cursor image width
	private int cursorHalfWidth = 2;

	// background image size
	private int width, height;

	// owner
	private Container owner;
	
	// double-buffering fields
	private Image 
		bgBuffer;
	private Graphics 
		bgBufferGraphics;

}
