/*
 * Applies a ColorStateList tint to an ImageView's drawable.
 */
package app.common;

import android.content.res.ColorStateList;
import android.widget.ImageView;

public class ImageViewTintUtils {

    public static void setTintList(ImageView view, ColorStateList tint) {
        view.setImageTintList(tint);
    }

}
