package decoder;

/**
 * The decoder of one layer: decodes the current frame into the filters and output it was given.
 */
interface Block {

	void decodeFrame () throws ShortArrays;
}
