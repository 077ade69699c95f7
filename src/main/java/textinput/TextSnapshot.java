package textinput;

/**
 * Text snapshot
 */
public interface TextSnapshot
{

    /**
     * Gets whether or not the text is empty
     *
     * @return True if empty, false else
     */
    boolean isEmpty();

    /**
     * The start position of the selection
     *
     * @return The start position
     */
    int getSelectionStart();

    /**
     * The end position of the selection
     *
     * @return The end position
     */
    int getSelectionEnd();

    /**
     * Gets the position of the composing
     *
     * @return The position of the composing
     */
    int getComposingStart();

    /**
     * Gets the text
     *
     * @return The text
     */
    CharSequence getText();

    /**
     * Gets the cursor position
     *
     * @return The cursor position
     */
    int getCursor();

    /**
     * Gets the text handler
     *
     * @return The text handler
     */
    InputHandler getHandler();

}
