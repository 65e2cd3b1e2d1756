package decoder;

/**
 * The settings a Decoder is made with; a default one, shared by every Decoder made without
 * settings, holds none.
 */
public class AudioPlayer2 {
}
