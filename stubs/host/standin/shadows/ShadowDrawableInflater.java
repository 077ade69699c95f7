package standin.shadows;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's system class loader where Resources hands it to DrawableInflater:
 * Resources made with the (assets, metrics, config) constructor, as app.mvp.WrappedResources is,
 * inflate class-named drawables (the AnimationScaleListDrawable of a ProgressBar's
 * progress_medium_material) through ClassLoader.getSystemClassLoader(). On a device that loader
 * gives the framework's own classes; on this host it is the JVM's, whose android-all classes are
 * not Robolectric's, so the inflater loads them with the framework's loader instead.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {
    @RealObject private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        if (classLoader == ClassLoader.getSystemClassLoader()) {
            classLoader = DrawableInflater.class.getClassLoader();
        }
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, res), ClassParameter.from(ClassLoader.class, classLoader));
    }
}
