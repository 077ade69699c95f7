/*
 * Base for input handlers that is never read-only, never composing and handles no selection. It
 * ignores style, insert and commit calls; subclasses supply getSelection and beginEdit.
 */
package textinput;

import textselection.Selection;
import textstyle.TextStyle;

public abstract class AbstractInputHandler implements InputHandler
{

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isComposing()
    {
        return false;
    }

    @Override
    public void applyStyle( TextStyle style )
    {
    }

    @Override
    public void insertText( CharSequence charSequence )
    {
    }

    @Override
    public void commit()
    {
    }

    @Override
    public boolean canHandle( Selection spans )
    {
        return false;
    }
}
