/*
 * Keeps two int arrays, l and s, with the Mapper that owns them.
 */
package decoder;

class TableHolder {

    public int[] l;
    public int[] s;

    private final Mapper owner;
    
    public TableHolder (Mapper owner, int l[], int s[]) {
        this.owner = owner;
        this.l = l;
        this.s = s;
    }


}
