/*
 * Mutable result of a tool's touch handling, reused and returned for each event.
 */
package annotation.tools2;

import android.graphics.Rect;

public class TouchState {
	public boolean selected;
	public boolean needsRedraw = false;
	public boolean active;
	public boolean done;
	public Rect bounds = null;
}
