package app.video;

/**
 * Aquí es donde vamos a definir las dimensiones de la reproducción
 */

public class Layout {

	public int width;
  	public int height;
   	public int stride;

    private final Frame2 frame;

    public Layout(Frame2 frame) {
        this.frame = frame;
    }

}
