package unnamed;

import java.awt.Container;
import java.awt.Image;

class ContainerImagePanel
      extends ProgressBarCanvas {

//   The player that owns this panel:
//
	private final vxmPlayer player;


//   Required Constructors:
//
	public ContainerImagePanel( final vxmPlayer parent,
	                            final Image     background,
	                            final Image     progressFiller,
	                            final Image     cursorIdle,
	                            final Image     cursorActive,
	                            final Container container,
	                            final int   startX,
	                            final int   endX ) {
		// All images, the container and the start and end x go to the base class unchanged; this
		// class only keeps the owning player.
		super(  background, progressFiller, cursorIdle, cursorActive, container, startX, endX );
		player = parent;
	}

} // END class ContainerImagePanel
