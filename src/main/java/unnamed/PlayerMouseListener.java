/*
 * Reacts to the mouse over a player. Entering sets a hand cursor and exiting restores the default
 * cursor. A click calls vxmPlayer.reapplyPauseOf. Press and release do nothing.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class PlayerMouseListener
             implements MouseListener {

//   Local references to the surrounding classes:
//
	private final vxmPlayer player;


//   Simple constructor.
//
	PlayerMouseListener( vxmPlayer parent ) {
		player = parent;
	}


//   Empty mouse listener:
//
	public final void mousePressed(  final MouseEvent e ) {
		// Intentionally blank.
	}
	public final void mouseReleased( final MouseEvent e ) {
		// Intentionally blank.
	}

//
//   Mouse listener:
	public final void mouseExited( final MouseEvent e ) {
		player.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
	}
	public final void mouseEntered( final MouseEvent e ) {
		player.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		// Only mode 2 is changed here: the mode becomes 0 and applyPaused gets true. Any other
		// mode keeps its mode and pause state, though the cursor still changes.
		if ( 2 == vxmPlayer.getMode( player ) ) {
			vxmPlayer.setMode(               player, (byte)0 );
			vxmPlayer.applyPaused( player, true              );
		}
	}
	public final void mouseClicked( final MouseEvent e ) {
		vxmPlayer.reapplyPauseOf( player );
	}

} // END class PlayerMouseListener
