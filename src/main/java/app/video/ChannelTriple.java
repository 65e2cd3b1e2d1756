package app.video;

/**
 * One decoded coefficient event: last flag, run and level.
 */
public class ChannelTriple {

	public int x;
	public int y;
	public int z;

}
