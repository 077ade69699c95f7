/*
 * Mutable selection marker with a position index and a dirty flag that starts false.
 */
package app.events2;

public class Selection2 {

    public int index;
    public boolean dirty = false;

    public static Selection2 create() {
        return new Selection2();
    }

    /**
     * Example: createAt(3) gives index 3 with dirty still false.
     */
    public static Selection2 createAt(int position) {
        Selection2 selection = Selection2.create();
        selection.index = position;
        return selection;
    }

}
