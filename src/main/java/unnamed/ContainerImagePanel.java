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
	                            final Image     mainImage,
	                            final Image     imageL,
	                            final Image     imageR,
	                            final Image     imageC,
	                            final Container container,
	                            final int   xOffset,
	                            final int   yOffset ) {
		// All images, the container and the x and y offsets go to the base class unchanged; this
		// class only keeps the owning player.
		super(  mainImage, imageL, imageR, imageC, container, xOffset, yOffset );
		player = parent;
	}

} // END class ContainerImagePanel
