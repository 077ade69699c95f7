/*
 * Turns touches on a TextView into presses on its clickable spans. On down it finds the span under
 * the finger, highlights and selects it and, when the view is not long-clickable itself, schedules
 * LongClickChecker; on up it either fires the span's onClick or, if the long press already ran,
 * skips the click. longClickTriggered is shared between the checker and onTouch and is reset by
 * the up, cancel and no-span paths. Drags over SelectableSpan text clear the highlight after a 500
 * ms pause.
 */
package app.ui;

import app.common.LinkSpan;
import app.common.SelectableSpan;

import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.TextView;

import com.belrazo.util.Log;

public class LinkTouchListener implements View.OnTouchListener {
	private static final String TAG = "l";
	private ClickableSpan pressedSpan;
	private boolean longClickTriggered = false;
	/**
	 * Debounce handler for the move path; it keeps at most one pending clear.
	 */
	private Handler handler = new Handler();
	private LongClickChecker longClickChecker;

	/**
	 * Runs after the long-press timeout: marks the gesture as a long press so the following up
	 * does not also click, then offers the long click to the touched view and each ancestor in
	 * turn.
	 */
	private final class LongClickChecker implements Runnable {
		private final View targetView;
		/**
		 * NaN means no press position is known.
		 */
		private float pressX = Float.NaN;
		private float pressY = Float.NaN;

		public LongClickChecker(View view) {
			targetView = view;
		}

		public void setPressPosition(float x, float y) {
			pressX = x;
			pressY = y;
		}

		@Override
		public void run() {
			Log.d(TAG, "CheckLongClickRunnable run()");
			longClickTriggered = true;
			View view = targetView;
			// walk up the hierarchy until a view consumes the long click
			while (view != null) {
				// A view with no parent ends the walk without being offered the long click.
				if (view.getParent() == null) {
					break;
				}
				boolean consumed;
				// performLongClick with coordinates exists from API 24; the position is cleared
				// after one use, so ancestors get NaN instead of coordinates from the touched
				// view.
				if (Build.VERSION.SDK_INT >= 24) {
					consumed = view.performLongClick(pressX, pressY);
					pressX = Float.NaN;
					pressY = Float.NaN;
				} else {
					consumed = view.performLongClick();
				}
				Log.v(TAG, "CheckLongClickRunnable view = {}, consumed = {}", view, consumed);
				// An unconsumed long click moves on to the parent while that parent is a View; any
				// other parent ends the walk.
				if (!consumed) {
					ViewParent parent = view.getParent();
					if (parent instanceof View) {
						view = (View)view.getParent();
						continue;
					} else {
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Maps the touch point to a text offset by subtracting padding, adding scroll, then asking the
	 * layout for the line and offset. For example, x 120 with left padding 20 and no scroll gives
	 * layout x 100. The first LinkSpan or SelectableSpan whose range holds the offset wins,
	 * otherwise the first span found; null when there is none.
	 */
	private ClickableSpan findSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();
		x += widget.getScrollX();
		y += widget.getScrollY();

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
		if (link.length > 0) {
			ClickableSpan targetSpan = link[0];
			for (ClickableSpan span : link) {
				if ((span instanceof LinkSpan || span instanceof SelectableSpan)
						&& isOffsetInSpan(off, buffer, span)) {
					return span;
				}
			}
			return targetSpan;
		}
		return null;
	}

	/**
	 * remove highlight and selection from span
	 */
	private void clearPressedSpan(View widget, Spannable buffer) {
		// Only a SelectableSpan is unhighlighted and forgotten; other span types stay in
		// pressedSpan.
		if (pressedSpan instanceof SelectableSpan) {
			((SelectableSpan)pressedSpan).setHighlighted(false);
			widget.invalidate();
			pressedSpan = null;
		}
		Selection.removeSelection(buffer);
	}

	private boolean isOffsetInSpan(int offset, Spannable buffer, Object span) {
		int spanStart = buffer.getSpanStart(span);
		int spanEnd = buffer.getSpanEnd(span);
		// Both ends are inclusive, so an offset equal to the span end counts as inside.
		return (offset >= spanStart) && (offset <= spanEnd);
	}

	public boolean isLongClickTriggered() {
		return longClickTriggered;
	}

	public void setLongClickTriggered(boolean longClickTriggered) {
		this.longClickTriggered = longClickTriggered;
	}

	@Override
	public boolean onTouch(View widget, MotionEvent event) {
		// The checker is bound to the first view this listener receives and reused for later
		// events.
		if (longClickChecker == null) {
			longClickChecker = new LongClickChecker(widget);
		}
		int action = event.getAction();
		TextView tv = (TextView)widget;
		// Spans are read from a SpannableString built from the view's current text on each event.
		Spannable buffer = new SpannableString(tv.getText());
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
			if (action == MotionEvent.ACTION_UP) {
				Log.v(TAG, "ACTION_UP");
				pressedSpan = findSpanAt(tv, buffer, event);
				Log.v(TAG, "mPressedSpan = {}", pressedSpan);
				if (pressedSpan != null) {
					if (pressedSpan instanceof LinkSpan) {
						((LinkSpan)pressedSpan).setHighlighted(false);
						widget.invalidate();
					} else if (pressedSpan instanceof SelectableSpan) {
						((SelectableSpan)pressedSpan).setHighlighted(false);
						widget.invalidate();
					}
					Log.v(TAG, "isLongClick = {}", isLongClickTriggered());
					// No long press fired: the pending checker is cancelled so it cannot run after
					// the click, then the span is clicked and the up consumed.
					if (!isLongClickTriggered()) {
						widget.removeCallbacks(longClickChecker);
						pressedSpan.onClick(tv);
						return true;
					} else {
						// The long press already ran, so the click is skipped and the flag reset
						// for the next gesture.
						setLongClickTriggered(false);
						return false;
					}
				} else {
					widget.removeCallbacks(longClickChecker);
					setLongClickTriggered(false);
					Selection.removeSelection(buffer);
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				Log.v(TAG, "ACTION_DOWN");
				pressedSpan = findSpanAt(tv, buffer, event);
				Log.v(TAG, "mPressedSpan = {}", pressedSpan);
				if (pressedSpan != null) {
					if (pressedSpan instanceof LinkSpan) {
						((LinkSpan)pressedSpan).setHighlighted(true);
						widget.invalidate();
					} else if (pressedSpan instanceof SelectableSpan) {
						((SelectableSpan)pressedSpan).setHighlighted(true);
						widget.invalidate();
					}
					int spanStart = buffer.getSpanStart(pressedSpan);
					int spanEnd = buffer.getSpanEnd(pressedSpan);
					Selection.setSelection(buffer, spanStart, spanEnd);
					boolean longClickable = widget.isLongClickable();
					Log.v(TAG, "isLongClickable = {}", longClickable);
					// A long-clickable view handles long presses itself, so the checker is
					// scheduled, and the down consumed, only when it is not.
					if (!longClickable) {
						longClickChecker.setPressPosition(event.getX(), event.getY());
						widget.postDelayed(longClickChecker, ViewConfiguration.getLongPressTimeout());
					}
					return !longClickable;
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				Log.v(TAG, "ACTION_CANCEL");
				Log.v(TAG, "mPressedSpan = {}", pressedSpan);
				// Cancel ends the gesture like an up without a click: the pending checker is
				// dropped and the highlight removed.
				widget.removeCallbacks(longClickChecker);
				setLongClickTriggered(false);
				if (pressedSpan != null) {
					if (pressedSpan instanceof LinkSpan) {
						((LinkSpan)pressedSpan).setHighlighted(false);
						widget.invalidate();
					} else if (pressedSpan instanceof SelectableSpan) {
						((SelectableSpan)pressedSpan).setHighlighted(false);
						widget.invalidate();
					}
					pressedSpan = null;
				}
			}
			return false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			Log.v(TAG, "ACTION_MOVE");
			ClickableSpan curSelectedSpan = findSpanAt(tv, buffer, event);
			// Only a drag across SelectableSpan text is tracked; moving onto a different span
			// clears the old one at once.
			if (pressedSpan instanceof SelectableSpan && curSelectedSpan instanceof SelectableSpan) {
				// check if previously selected span is the same span
				if (curSelectedSpan != pressedSpan) {
					// remove highlight and selection from previous span
					clearPressedSpan(widget, buffer);
				}
				// Drops any earlier pending clear and posts a new one, so the highlight clears 500
				// ms after the last move over a SelectableSpan.
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						clearPressedSpan(widget, buffer);
					}
				}, 500L);
			}
			return false;
		}
		return false;
	}

}
