/*
 * Value pair of a signed index and a non-null label, compared by both and printed as index then
 * label.
 */
package model;

public class IndexedLabel {
    public final int index;
    public final ActionTypes label;

    public IndexedLabel(int index, ActionTypes label) {
        // Rejects any index outside -53..53 inclusive and a null label.
        if (-53 > index || 53 < index || label == null)
            throw new IllegalArgumentException();
        this.index = index;
        this.label = label;
    }

    public String describe() {
        if (index != 0)
            return String.valueOf(index) + label;
        return label.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IndexedLabel))
            return false;
        IndexedLabel other = (IndexedLabel) obj;
        return index == other.index && label == other.label;
    }

    @Override
    public int hashCode() {
        // Multiplication binds before XOR: index 2 with label hash 1 gives 2 ^ 53 = 55.
        return index ^ label.hashCode() * 53;
    }

    @Override
    public String toString() {
        return describe();
    }
}
