/*
 * Makes an image button that carries its owning player; a click calls vxmPlayer.refreshPlaybackOf
 * on that player before the base class handles the click.
 */
package unnamed;

import java.awt.Image;
import java.awt.event.MouseEvent;

class PlayerImageButton
      extends ImageStateCanvas {

//   Local reference to the containing class:
//
	private final vxmPlayer player;


//   Required Constructors:
//
	public PlayerImageButton( final vxmPlayer parent, final Image image ) {
		super( image );
		player = parent;
	}

	public PlayerImageButton( final vxmPlayer parent,
	                          final Image       imageNormal,
	                          final Image       imageDisabled,
	                          final Image       imageOver     ) {
		super( imageNormal, imageDisabled, imageOver );
		player = parent;
	}


//   public interface:
//
	public final void mouseClicked( MouseEvent e ) {
		// The player update runs before the base class click handling, so it takes effect first.
		vxmPlayer.refreshPlaybackOf( player );
		super   .mouseClicked( e );
	}

} // END class PlayerImageButton
