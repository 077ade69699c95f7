/*
 * Fixed-size character accumulator that silently drops characters once it is full. reset reuses
 * the same array, and toString copies out the current contents.
 */
package app.textbuf;

public class LimitedCharBuffer {
    private char[] buffer;
    private int count;

    public LimitedCharBuffer(int bufferSize) {
        this.buffer = new char[bufferSize];
    }

    public void append(char character) {
        // One slot always stays unused: a size of 4 stores three characters, and a size of 0
        // stores none.
        if (count < buffer.length - 1) {
            buffer[count++] = character;
        }
    }

    public void reset() {
        count = 0;
    }

    public int length() {
        return count;
    }

    @Override
    public String toString() {
        return new String(buffer, 0, count);
    }
}
