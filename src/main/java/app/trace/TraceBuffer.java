package app.trace;

/**
 * A growing character buffer for trace output (the bits a reader consumed so far); cleared after
 * each traced field.
 */
public class TraceBuffer implements CharSequence {

    private final StringBuilder chars;

    public TraceBuffer(int initialCapacity) {
        chars = new StringBuilder(initialCapacity);
    }

    public TraceBuffer append(char c) {
        chars.append(c);
        return this;
    }

    public void clear() {
        chars.setLength(0);
    }

    @Override
    public int length() {
        return chars.length();
    }

    @Override
    public char charAt(int index) {
        return chars.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return chars.subSequence(start, end);
    }

    @Override
    public String toString() {
        return chars.toString();
    }
}
