/*
 * Supplies new ImageElement items to the BaseItemTool flow; clearing the selection dismisses the
 * page control's progress.
 */
package annotation.tools2;

import app.annotation.ImageElement;

public class ImageTool extends BaseItemTool<ImageElement> {

    @Override
    protected ImageElement createItem() {
        return new ImageElement();
    }

    @Override
    protected void clearSelection() {
        pageControl.dismissProgress();
    }
}
