package annotation.tools2;

import app.annotation.ImageElement;

/**
 * Tool that inserts image elements.
 */
public class ImageTool extends BaseItemTool<ImageElement> {

    @Override
    protected ImageElement createElement() {
        return new ImageElement();
    }

    @Override
    protected void onElementInserted() {
        // Closes the progress shown while the image was loading.
        pageControl.dismissProgress();
    }
}
