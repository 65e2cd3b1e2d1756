package decoder;

/**
 * Marks a decoder of MPEG audio frames.
 */
public interface Decodable {
}
