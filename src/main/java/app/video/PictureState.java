package app.video;

/**
 * Almacena informacion sobre el estado del decodificador
 */

public class PictureState  implements FrameSource {

    /**
     * Estado de la informacion del macrobloque 
     * para los modos de bloque y los vectores de movimiento
     */

    public MacroblockState stateTable;

    /**
     * Para el almacenamiento de los datos de vectores de movimiento de mb
     */

    public int[][] mvRows;
    public int[][] mvCols;
    public int[][][][] mvData;

    public byte[] byteBuf;

    /**
     * Buffer de recorte a tipo short.
     */

    public short[] shortBuf;

    /**
     * Posicion de escritura en shortBuf
     */

    public int pos;


    public int width;
    public int height;
    public int stride;

    public int flagsG;
    public int flagsH;
    public int flagsK;
    public int flagsL;
    public int flagsM;

    public int flagsN;

    /**
     * Clase PictureState Constructor.
     */

    public PictureState () {

    	this.stateTable = new MacroblockState ();
    	// Sizes are fixed at 37 by 47, so pictures over about 36 rows or 45 columns of blocks
    	// would overflow these grids.
    	this.mvRows = new int[0x25][0x2f];
    	this.mvCols = new int[0x25][0x2e];
    	this.mvData = new int[0x2][0x6][0x25][0x2f];

        this.byteBuf = new byte[1024];
        // 1024 entries match exactly the clamp table initTables writes.
        this.shortBuf = new short[1024];
    }

}
