package decoder;

/**
 * Turns a frame header and its bitstream into output samples, picking a block decoder by layer and
 * building the output buffers on the first frame.
 */
public class Decoder implements Decodable {

	private static final AudioPlayer2 defaultSettings = new AudioPlayer2 ();

	private Channel output;

	private Filter leftFilter;
	private Filter rightFilter;


	/**
	* decodificadores
	*/

	private Mapper layer3Decoder;
	private ExtendedBlockDecoder extendedDecoder;
	private BlockDecoder blockDecoder;

	private int				mode;
	private int				channels;
	private AudioPlayer2 		settings;
	private boolean 			initialized;

	/**
	* Crea un nuevo uniformizador para el flujo dado.
	*/
	public Decoder () {
		this(null);
	}

	/**
	* Crea un nuevo uniformizador usando el decodificador de flujo especificado.
	* @param params, los parametros del decodificador a implementar
	*/
	public Decoder (AudioPlayer2 params) {

		if (params == null) {
			// A null argument falls back to one shared static instance, so every decoder built
			// without parameters uses the same settings object.
			params = defaultSettings;
		}

		this.settings = params;

	}

	/**
	* Decodifica el siguiente marco del flujo entrante y lo devuelve
	* como un búfer de muestras de salida.
	* @param input, la cabecera del marco actual
	* @param context, el flujo de la trama actual
	* @return el buffer de decodificacion
	*/
	public final Channel decodeFrame (Header input, Cursor2 context) throws ShortArrays  {

		// Buffers are sized from the first header only, so later frames with a different mode or
		// rate still reuse them.
		if (!initialized) {
			initialize(input);
		}

		int layer = input.getLayer();

		// The shared output buffer is cleared before each frame because the same instance is
		// returned every call.
		output.clear ();

		Block decoder = createBlockDecoder (input, context, layer);
		decoder.decodeFrame ();

		/* always call output.finish() */
		output.finish (1);

		return output;
	}

	/**
	* @return el numero de canales de salida en el flujo de salida.
	*/
	public final int getChannels () {
		return channels;
	}

	/**
	* @return la frecuencia de muestreo de salida, en Hz.
	*/
	public final int getSampleRate () {
		return output.getSampleRate ();
	}

	/**
	* @return el modo de salida de esta decodificacion
	*/
	public final int getMode () {
		return mode;
	}

	protected final Block createBlockDecoder (Header input, Cursor2 context, int layer)
			throws ShortArrays {

		Block decoder = null;

		// Each layer's decoder is created once and kept, so init runs only with the first frame's
		// cursor, header and buffers.
		switch (layer) {
			case 1:
				if (blockDecoder == null) {
					blockDecoder = new BlockDecoder ();

					blockDecoder.init (context, input, leftFilter, rightFilter,
									output, 0);
				}

				decoder = blockDecoder;
				break;

			case 2:
				if (extendedDecoder == null) {
					extendedDecoder = new ExtendedBlockDecoder ();

					extendedDecoder.init (context, input, leftFilter, rightFilter,
										output, 0);
				}

				decoder = extendedDecoder;
				break;

			case 3:
				if (layer3Decoder == null) {
						layer3Decoder = new Mapper (
								context, input, leftFilter, rightFilter, output, 0);
				}

				decoder = layer3Decoder;
				break;
		}

		// A layer other than 1, 2 or 3 leaves decoder null and ends in error code 513.
		if (decoder == null) {
			throw new ShortArrays(513, null);
		}

		return decoder;
	}

	private void initialize (Header input) {
		int mode = input.getMode ();
		// Mode 3 gives one output channel, every other mode gives two.
		int sloop = mode == 3 ? 1 : 2;
		input.getLayer ();
		float scaleFactor = 32700.0f;

		if (output == null) {
			output = new Channel (input.getSampleRate (), sloop);
		}

		leftFilter = new Filter (0, scaleFactor, input.getSampleRate ());

		// The right filter exists only in two-channel modes, so rightFilter stays null in mode 3.
		if (sloop == 2) {
			rightFilter = new Filter (1, scaleFactor, input.getSampleRate ());
		}

		this.mode = sloop;
		this.channels = sloop;
		this.initialized = true;
	}
}
