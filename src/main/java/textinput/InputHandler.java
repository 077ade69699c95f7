package textinput;

import textselection.Selection;
import textstyle.TextStyle;

/**
 * Text input handler
 */
public interface InputHandler
{
    /**
     * Gets the current selection
     *
     * @return The selection
     */
    Selection getSelection();

    /**
     * Is the handler in read-only mode ?
     *
     * @return True if read-only, false else
     */
    boolean isReadOnly();

    /**
     * Gets whether or not a composing is in progress
     *
     * @return True if a composing is in progress, false else
     */
    boolean isComposing();

    /**
     * Applies the given style to the current selection
     *
     * @param styleSpan The style
     */
    void applyStyle( TextStyle styleSpan );

    /**
     * Begins an editing operation with the given text
     *
     * @param textSnapshot The initial text
     * @return The editing operation
     */
    EditOperation beginEdit( TextSnapshot textSnapshot );

    /**
     * Inserts the given text at the current caret position
     *
     * @param text The text
     */
    void insertText( CharSequence text );

    /**
     * Commits the changes to the edited text
     */
    void commit();

    /**
     * Can this handler handle the given metadata ?
     *
     * @param spans The metadata
     * @return True if handled, false else
     */
    boolean canHandle( Selection spans );

}
