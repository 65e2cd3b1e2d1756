/*
 * Stores the Frame2 it was created for and does nothing else.
 */
package app.video;

public class StreamCursor {

    private final Frame2 frame;

    public StreamCursor (Frame2 frame) {
        this.frame = frame;
    }

}
