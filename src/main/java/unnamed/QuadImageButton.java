package unnamed;

import java.awt.Image;
import java.awt.event.MouseEvent;

class QuadImageButton
      extends ImageStateCanvas {

//   The player that owns this button:
//
	private final vxmPlayer player;


//   Required Constructors:
//
	public QuadImageButton( final vxmPlayer parent, final Image imageNormal ) {
		super(imageNormal);
		player = parent;
	}

	/**
	 * The fourth, disabled hover image goes to the base class along with the normal, disabled and hover
	 * images.
	 */
	public QuadImageButton( final vxmPlayer parent,
	                        final Image       imageNormal,
	                        final Image       imageDisabled,
	                        final Image       imageOver,
	                        final Image       imageDisabledOver ) {
		super( imageNormal, imageDisabled, imageOver, imageDisabledOver );
		player = parent;
	}


//   public interface - event handler:
//
	public final void mouseClicked( final MouseEvent e ) {
		// The player's pause state is reapplied first, then the canvas handles its own click
		// state.
		vxmPlayer.reapplyPauseOf( player );
		super   .mouseClicked( e );
	}

} // END class QuadImageButton
