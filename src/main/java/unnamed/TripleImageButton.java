package unnamed;

import java.awt.Image;
import java.awt.event.MouseEvent;

class TripleImageButton
      extends ImageStateCanvas {

//   Local reference to the containing class:
//
	private final vxmPlayer player;

//   Basic instantiation as ImageStateCanvas:
//
	public TripleImageButton( final vxmPlayer parent,
	                          final Image       imageNormal,
	                          final Image       imageDisabled,
	                          final Image       imageOver     ) {
		super(           imageNormal, imageDisabled, imageOver );
		player = parent;
	}


//   public interface:
//
	public final void mouseClicked( MouseEvent e ) {
		// Playback of the owning player is ended before the base class processes the click.
		vxmPlayer.endPlaybackOf( player );
		super   .mouseClicked( e );
	}

} // END class TripleImageButton
