/*
 * Holds two Buffer objects made at construction and two int fields starting at zero.
 */
package decoder;

class BufferPair {

    public int first;
    public int second;
    public Buffer[] pair;

    public BufferPair () {
        first = 0;
        second = 0;
        pair = new Buffer[2];
        pair[0] = new Buffer ();
        pair[1] = new Buffer ();
    }


}
