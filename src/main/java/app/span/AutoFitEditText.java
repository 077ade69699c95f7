/*
 * Edits the text of an SvgTextArea. Typed text is copied into the item's content in mode 1 and
 * into its text otherwise. Input that would overflow the view is cut back, signature fields are
 * resized, and the PresenterView is asked to render again. The AppConfig mode is read again on
 * every call, so a mode change applies to the next edit without rebuilding the view.
 */
package app.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.annotation.SignatureFieldElement;
import app.annotation.SvgTextArea;
import app.config.AppConfig;
import app.media.MediaUtils;
import app.ui.callback.PresenterView;

public class AutoFitEditText extends EditText {
	private SvgTextArea item;
	private PresenterView tracker;
	private TextActionListener actionListener;
	private float scale = 1f;

	public AutoFitEditText(Context context, SvgTextArea item, PresenterView tracker) {
		super(context);
		this.item = item;
		this.tracker = tracker;
		setPadding(0, 0, 0, 0);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		if(AppConfig.getInstance().getMode() == 1) {
			setHint(item.getContent());
		} else {
			setText(item.getText());
		}
	}
	private void moveCursorToEnd() {
		setSelection(getText().length());
	}

	/**
	 * A height of zero means there is no layout yet, so the view is not compact; otherwise the
	 * height is divided by scale, so 28 px at scale 2 gives 14 and counts as compact.
	 */
	public boolean isCompact() {
		if(this.getHeight() == 0) return false;
		return !item.isTopLayer() && this.getHeight()/scale <= 14f && (AppConfig.getInstance().getMode() == 4 || AppConfig.getInstance().getMode() == 1);
	}

	public void refresh() {
		setTextColor(item.getFillColor());
		float fontSize = item.getBaseFontSize();
		float maxFontSize = item.getHeight2();
		// In mode 2 an oversized font drops to 75% of the height and is written back to the item:
		// a height of 20 with font 24 becomes 15.
		if(fontSize > maxFontSize && AppConfig.getInstance().getMode() == 2) {
			fontSize = 0.75f * maxFontSize;
			item.setFontSizeValue(fontSize);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		setTypeface(item.getTypeface());
		if(AppConfig.getInstance().getMode() == 1)
			setText(item.getContent());
		else
			setText(item.getText());
		// Posted so that the cursor moves only after the setText call above has been handled.
		post(()-> moveCursorToEnd());
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		return super.onCreateInputConnection(outAttrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		{
			Paint textPaint = getPaint();
			textPaint.setTextSize(item.getBaseFontSize());
			// The stroke pass is drawn first when there is a stroke colour other than
			// Integer.MIN_VALUE and a positive width; the fill pass is then drawn over it.
			if (item.getStrokeColor() != null && item.getStrokeColor() != Integer.MIN_VALUE && item.getStrokeWidth() > 0) {  // Set border
				setTextColor(item.getStrokeColor());
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setStrokeWidth(item.getStrokeWidth());
				super.onDraw(canvas);
			}
			// Set the inner color
			setTextColor(item.getFillColor());
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setStrokeWidth(0F);
			super.onDraw(canvas);
		}
	}



	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Guards calls that arrive before the constructor assigns item, such as calls from the
		// superclass constructor.
		if (item == null) {
			return;
		}

		if (!TextUtils.isEmpty(text) && !MediaUtils.isSupportedSize(item.getValueKind())) {
			item.setHeight(getMeasuredHeight());
		}

		String value = "";
		if (getText() != null)
			value = getText().toString();

		if(getLayout() != null) {
			if(getLayout().getLineCount() > 1 && !isCompact()) {
				if(getLayout().getHeight() > getMaxHeight()) {
					// The setText call re-enters this method with the shortened text, and that
					// pass syncs the item, so this pass returns early.
					setText(value.substring(0, value.length() - 1));
					setSelection(getText().length());
					return;
				}
			} else if(isCompact() || item.isRichText()){
				// 18 px is reserved beside the text; breakText keeps as many characters as fit in
				// getMaxWidth() - 18.
				float expectedWidth = getPaint().measureText(value) + 18;
				if(expectedWidth > getMaxWidth()) {
					int i = getPaint().breakText(value, true, getMaxWidth() - 18, null);
					setText(value.substring(0, i));
					setSelection(i);
					return;
				}
			}
		}
		if(AppConfig.getInstance().getMode() == 1) {
			item.setContent(value);
		} else {
			item.setText(value);
			if (item.isMultiSelectable() && AppConfig.getInstance().getMode() == 2 && TextUtils.isEmpty(value)) {
				item.toSvgString();
			}
		}

		// Items of kind 90 are SignatureFieldElement instances; in compact or rich text the field
		// width uses the same text width plus 18 as above.
		if(item.getValueKind() == 90 && isAttachedToWindow()) {
			if(isCompact() || item.isRichText()) {
				((SignatureFieldElement) item).setFieldWidth(getPaint().measureText(value) + 18);
			} else {
				// estimate text size and set signature field size to reflex text
				((SignatureFieldElement) item).autoSizeField();
			}
		}
		tracker.requestRender();
		if(actionListener != null)
			actionListener.onAction();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In mode 4 this returns false, so the view does not handle touches.
		if(AppConfig.getInstance().getMode() == 4) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	public void setActionListener(TextActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public interface TextActionListener {
		void onAction();
	}

}
