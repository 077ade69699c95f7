/*
 * Shows a camera preview in a TextureView inflated into the given parent and offers its
 * SurfaceTexture as the output. The surface listener stores each new or changed surface size,
 * rebuilds the rotation transform, and then dispatches a surface change. When the surface is
 * destroyed, the stored size drops to 0x0. configureTransform reads both displayOrientation and
 * the stored size, so it runs again when either of them changes.
 */
package com.belrazo.android.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.core.R;

@TargetApi(14)
class TextureViewPreview extends Account {

    private final TextureView textureView;
    private int displayOrientation;

    TextureViewPreview(Context context, ViewGroup parent) {
        final View view = View.inflate(context, R.layout.texture_view, parent);
        textureView = (TextureView) view.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The size is stored before configureTransform because that method reads it
                // through getWidth and getHeight. The dispatch comes last, so the transform
                // already fits the new size.
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself, and 0x0
                // marks that no surface is left.
                setSize(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

        });
    }

    @Override
    Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    boolean isReady() {
        // This is true only between onSurfaceTextureAvailable and the release that follows
        // destruction.
        return textureView.getSurfaceTexture() != null;
    }

    /** The display's rotation in degrees (0, 90, 180 or 270); the preview turns to match it. */
    void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        configureTransform();
    }

    /**
     * Configures the transform matrix for TextureView based on {@link #displayOrientation} and
     * the surface size.
     */
    void configureTransform() {
        // A fresh identity matrix is built on each call, so an earlier rotation never builds up.
        Matrix matrix = new Matrix();
        // Both 90 and 270 give 90 here. At 90, corner (0,0) maps to (0,height) and (width,0) maps
        // to (0,0). At 270, (0,0) maps to (width,0).
        if (displayOrientation % 180 == 90) {
            final int width = getWidth();
            final int height = getHeight();
            // Rotate the camera preview when the screen is landscape.
            matrix.setPolyToPoly(
                    new float[]{
                            0.f, 0.f,  // top left
                            width, 0.f,  // top right
                            0.f, height,  // bottom left
                            width, height,  // bottom right
                    }, 0,
                    displayOrientation == 90 ?
                            // Clockwise
                            new float[]{
                                    0.f, height,  // top left
                                    0.f, 0.f,  // top right
                                    width, height,  // bottom left
                                    width, 0.f,  // bottom right
                            } : // Counter-clockwise
                            new float[]{
                                    width, 0.f,  // top left
                                    width, height,  // top right
                                    0.f, 0.f,  // bottom left
                                    0.f, height,  // bottom right
                            }, 0,
                    4);
        } else if (displayOrientation == 180) {
            // The pivot is the centre, found by integer division. For a 1080x1921 surface it is
            // (540,960).
            matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
        }
        // For 0 or any other value the matrix stays identity, which clears an earlier rotation.
        textureView.setTransform(matrix);
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

}
