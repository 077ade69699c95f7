package textinput;

/**
 * Basic text and text handler wrapper
 */
public interface TextSource
{

    /**
     * Gets the text
     *
     * @return The text
     */
    CharSequence getText();

    /**
     * Gets the text handler
     *
     * @return The text handler
     */
    InputHandler getHandler();

}
