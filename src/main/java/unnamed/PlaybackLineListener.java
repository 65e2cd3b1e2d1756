/*
 * Relays audio line events to threads waiting in a SoundPlayer. A START event wakes the waiters on
 * its monitor, a STOP event wakes the waiters on the lock from SoundPlayer.getLineLock, and other
 * event types are ignored.
 */
package unnamed;

import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

class PlaybackLineListener implements LineListener
{
	private final SoundPlayer player;
	
	PlaybackLineListener( SoundPlayer owner )
	{
		player = owner;
	}	
	public final void update(LineEvent event)
	{
		LineEvent.Type type = event.getType();
        if ( LineEvent.Type.START.equals( type ) )
		{
			synchronized( player.monitor )
		    {
				player.monitor.notifyAll();
		    }
		} else
		if ( LineEvent.Type.STOP.equals( type ) )
		{
			synchronized( SoundPlayer.getLineLock( player ) )
			{
		        SoundPlayer.getLineLock(player).notifyAll();
			}
		}
	}
};
