/*
 * Draws a canvas whose background is one of four images, picked by two flags: enabled and
 * mouse-inside. An optional centered text label and box can be drawn on top. Mouse enter and exit
 * events and enable()/disable() change these flags and call repaint(), so paint() redraws from the
 * current state. Hover images appear only if the canvas is registered as its own MouseListener.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class ImageStateCanvas extends Canvas implements MouseListener
{
	/**
	 * With a single image, all four states look the same.
	 */
	public ImageStateCanvas(
			Image background
	) {
		
		bg       = background    ;
		bgDisabled = background    ;
		bgHl     = background    ;
		bgDisabledHl = background    ;
	}
	/**
	 * The disabled image also serves the disabled-and-hovered state.
	 */
	public ImageStateCanvas(
			Image background,
			Image backgroundDisabled, 
			Image backgroundHl
	) {
		bg       = background    ;
		bgDisabled = backgroundDisabled;
		bgHl     = backgroundHl  ;
		bgDisabledHl = backgroundDisabled;
	}

	public ImageStateCanvas(
			Image background,
			Image backgroundDisabled,
			Image backgroundHl, 
			Image backgroundDisabledHl
	) {
		bg       = background    ;
		bgDisabled = backgroundDisabled;
		bgHl     = backgroundHl  ;
		bgDisabledHl = backgroundDisabledHl;
	}

	/**
	 * Calls paint directly instead of AWT's default update, which clears the background first, so
	 * no flash of background shows between frames.
	 */
	public final void update(Graphics g) 
	{
		paint(g);
	}
	
	public final void paint(Graphics g) 
	{
		// display background
		if (!isEnabled) {
			if (mouseIn) {
				g.drawImage(bgDisabledHl,   0, 0, null );
			} else {				
				g.drawImage(bgDisabled, 0, 0, null );				
			}
		} else {
			if (mouseIn) {
				g.drawImage(bgHl, 0, 0, null );
			} else {				
				g.drawImage(bg  , 0, 0, null );				
			}
		}
		if ( showText == true && null != text ) 
		{
			// clearRect below fills with the component background, so this makes the box interior
			// light gray.
			this.setBackground( Color.lightGray );

			Color oldColor = g.getColor();

			Rectangle bounds = getBounds();
			if (null != bounds) 
			{
				if (showBox) {
					g.clearRect( 0, 0, bounds.width-1, bounds.height-1 );
					g.drawRect ( 0, 0, bounds.width-1, bounds.height-1 );
				}
				FontMetrics fm = this.getFontMetrics(getFont());
				if (null != fm)
				{
					// Centers the text. x is half the spare width, for example (100 - 40) >> 1 =
					// 30. The baseline is half of height minus descent plus ascent, for example
					// (20 - 3 + 12) >> 1 = 14.
					g.drawString( text, 
								  (bounds.width - fm.stringWidth(text) ) >> 1,
								  (  bounds.height 
								   - fm.getMaxDescent() 
								   + fm.getMaxAscent()) >> 1
								   
					);
				}
			}
			g.setColor(oldColor);
		}
	}

	/**
	 * Sets only this class's painting flag and repaints; the superclass enable() is not called.
	 */
	public final void enable()
	{
		isEnabled = true;
		repaint();
	}
	
	public final void disable()
	{
		isEnabled = false;
		repaint();
	}
	
	/**
	 * Reports the enabled background image's size; Image.getWidth and getHeight return -1 while
	 * the image is still loading.
	 */
	public final Dimension size() 
	{
		return new Dimension( bg.getWidth(this), bg.getHeight(this) );
	}
	
    // interface MouseListener	
	public void mouseClicked( MouseEvent e )  {}
	
	public final void mouseEntered( MouseEvent e ) 
	{
		mouseIn = true;
		repaint();
	}
	
	public final void mouseExited( MouseEvent e ) 
	{
		mouseIn = false;
		repaint();
	}
	
	public final void mousePressed( MouseEvent e ) 
	{
		// mouseDown is tracked, but paint never reads it.
		mouseDown = true;
		repaint();
	}
	
	public final void mouseReleased( MouseEvent e ) 
	{
		mouseDown = false;
		repaint();
	}
	
	// fields
	private boolean mouseIn;
	private boolean mouseDown;
	private boolean isEnabled = true;
	
	// image fields
	private Image 
	    bg,    // background image enabled !inside
	    bgDisabled,  // background image !enabled !inside
	    bgHl,  // background image enabled inside
	    bgDisabledHl;  // background image !enabled inside

	/**
	 * Drawn only when showText is also true.
	 */
	public String text;
	public boolean showBox = true;
	public boolean showText;
}
