/*
 * Defines the screen-share provider that PageContainerView finds through the meeting session. It
 * covers annotation commands sent to the share (undo, redo, erase, indicator, clear and drawEvent
 * with a point list), annotator registration, view creation, and the event and state types these
 * use.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

import com.belrazo.meetsdk.SessionListener;

import java.util.List;

public interface ScreenShareProvider extends SessionListener {
    void undo();
    void redo();
    void erase(Point point);
    void sendIndicator(Point point, int color);
    void clearAll();
    /**
     * argb is a colour packed as alpha then RGB. PageContainerView sends rectangles and ellipses
     * as two corner points, and paths and lines as point sequences.
     */
    void drawEvent(AnnotationEvent event, int argb, int width, List<Point> pointList);

    interface ProviderListener {
        void onElementAdded(SessionListener listener);
        void onElementUpdated(SessionListener listener);
        void onElementDeleted(SessionListener listener);
        void onElementSelected(SessionListener listener);
    }

    /**
     * Each constant carries a numeric code, returned by the package-private getValue; the codes
     * jump from 5 to 11.
     */
    enum AnnotationEvent {
        DS_ANNOTATIONEVENT_NONE(0),//	None
        DS_ANNOTATIONEVENT_INDICATOR(1),//	Show laser pointer.
        DS_ANNOTATIONEVENT_ERASER(2),//	Eraser.
        DS_ANNOTATIONEVENT_REDO(3),//	Redo.
        DS_ANNOTATIONEVENT_UNDO(4),//	Undo.
        DS_ANNOTATIONEVENT_CLEAR(5),//	Clear screen
        DS_ANNOTATIONEVENT_STROKE_POINTS(11),//	Draw free hand line.
        DS_ANNOTATIONEVENT_FILL_POINTS(12),//	Fill close shape.
        DS_ANNOTATIONEVENT_STROKE_RECTANGLE(13),//	Stroke Rect / rounded rect.
        DS_ANNOTATIONEVENT_FILL_RECTANGLE(14),//	Fill Rect / rounded rect.
        DS_ANNOTATIONEVENT_STROKE_ELLIPSE(15),//	Stroke Ellipse.
        DS_ANNOTATIONEVENT_FILL_ELLIPSE(16); //	Fill Ellipse.

        AnnotationEvent(int value) {
            this.value = value;
        }
        private int value;
        int getValue(){
            return value;
        }
    }

    interface Callback {
        void run();
    }

    /** How the share's connection and pause state change (ScreenShareProviderImpl.setCallback). */
    interface StatusListener {
        default void onConnecting(ScreenShareProvider provider) {
        }

        default void onConnected(ScreenShareProvider provider) {
        }

        default void onPaused(ScreenShareProvider provider) {
        }

        default void onResumed(ScreenShareProvider provider) {
        }
    }

    boolean isAnnotationSupported();

    AnnotationListener getAnnotator();

    ViewGroup createView(Context context);
    void setView(ViewGroup view);
    /**
     * PageContainerView passes its annotator on attach and null on detach.
     */
    void setAnnotator(AnnotationListener annotationListener);

    /**
     * Each state carries a numeric value, held as a long.
     */
    enum ShareState {
        Stopped(0),
        Started(10),
        Paused(20),
        Resumed(25);

        ShareState(int value) {
            this.value = value;
        }
        private long value;
    }
}
