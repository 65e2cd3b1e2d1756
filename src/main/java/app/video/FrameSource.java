package app.video;

/**
 * Marks the parts of the video decoder: the frame state, the picture state and the decoder.
 */
public interface FrameSource {

}
