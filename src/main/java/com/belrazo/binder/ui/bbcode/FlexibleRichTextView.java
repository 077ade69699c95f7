/*
 * Turns a BBCode string into a vertical stack of child views. parse walks the tag matches and
 * splits the text into styled SpannableStringBuilder runs, image blocks and button blocks, and
 * rebuild turns each block, in order, into a TextView, ImageView or MaterialButton. Every setter
 * stores its value in a field that addTextBlock or addImageBlock reads, so settings survive the
 * rebuild that setText and most setters start; colour, size, max lines and ellipsis are instead
 * pushed straight onto the current text views. Tags still open when an image or button splits the
 * text are ended on the earlier block and opened again at offset 0 of the next, so a style runs
 * across blocks. Taps on links go through ElementSpan to onElementClick, which reports to the
 * listener and then opens the address.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.belrazo.mepsdk.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.binder.SessionManager;
import app.image.SpanTextUtil;
import app.image.StyleType;
import app.ui.RichTextElement;
import theme.ThemeColors;

/**
 * Shows a message text written in BBCode: [b] [i] [u] [s] [color=#rrggbb] [size=n] [url] /
 * [url=link] [email] [quote] [code] inside the text, [img]url[/img] as an image block and
 * [button]label[/button] as a button block. Plain web addresses and e-mail addresses become
 * links, "@my name" can be highlighted, the marker {@link #QUOTE_TAG} at the start of the text is
 * drawn as the quote badge, and the markers {@link #EDIT_TAG} / {@link #AI_TAG} at the end of the
 * text become an "Edited" / "AI" note. Taps are reported to a
 * {@link RichTextClickListener}; a link also opens itself when links are clickable.
 */
public class FlexibleRichTextView extends LinearLayout {

    /** Appended by the callers to a text that was edited. */
    public static final String EDIT_TAG = "~!@#_EDIT_TAG_~!@#";
    /** Appended by the callers to a text that an AI wrote. */
    public static final String AI_TAG = "~!@#_AI_TAG_~!@#";
    /** Put by the callers before a quoted text; {@link SpanTextUtil#addQuoteBadge} draws it as the badge. */
    public static final String QUOTE_TAG = "~!@#_QUOTE_TAG_~!@#";

    /**
     * Matches one tag: group 1 is "/" for a closing tag, group 2 the name (letters or *), and
     * group 3 the text after "=" up to the first "]", or null without "="; for "[color=#ff0000]"
     * the groups are "", "color" and "#ff0000".
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)([a-zA-Z*]+)(?:=([^\\]]*))?\\]");

    /**
     * What the rich text reports. Every callback is optional.
     */
    public interface RichTextClickListener {
        /** An image of the text was tapped (its tags tag_img_url / tag_img_link hold its addresses). */
        default void onImageClick(ImageView imageView) {
        }

        /** The text was tapped outside its links and images. */
        default void onViewClick(View view) {
        }

        /** A link, e-mail address or mention of the text was tapped. */
        default void onElementClick(RichTextElement element) {
        }

        /** The text was long-pressed; false hands the long press on to the view's own listener. */
        default boolean onViewLongClick(View view) {
            return false;
        }

        /** A button block of the text was tapped. */
        default void onViewAction(View view) {
        }
    }

    /**
     * Never null, because setText turns null into the empty string; rebuild reads it with
     * toString.
     */
    private CharSequence text = "";
    private RichTextClickListener listener;
    /**
     * The text views of the current build, so the colour, size, max-lines and ellipsis setters can
     * update them without a rebuild; rebuild clears both lists along with the children.
     */
    private final List<TextView> textViews = new ArrayList<>();
    private final List<ImageView> imageViews = new ArrayList<>();

    /**
     * Null until set, so a text view keeps whatever colour and size its text appearance gives;
     * textSizePx is always in pixels.
     */
    private Integer textColor;
    private Float textSizePx;
    private int textAppearance;
    private int maxLines = Integer.MAX_VALUE;
    private TextUtils.TruncateAt ellipsize;
    private int maxWidth = Integer.MAX_VALUE;
    private int contentWidth;
    /**
     * -1 means unset: lineHeight is applied only when above 0, and the two baseline heights only
     * when 0 or more.
     */
    private int lineHeight = -1;
    private int firstBaselineToTopHeight = -1;
    private int lastBaselineToBottomHeight = -1;
    private boolean imgClickable;
    private boolean linkClickable = true;
    private boolean highlightMentionMe = true;
    private StyleType highlightType = StyleType.BRANDING_BACKGROUND;
    /**
     * When false, the text views are made neither clickable nor long-clickable, so taps outside
     * links fall through to the parent; onTextTouch still catches a press on a link.
     */
    private boolean rootViewClickEnabled = true;

    public FlexibleRichTextView(Context context) {
        this(context, null);
    }

    public FlexibleRichTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The root's own click reports onViewClick only while rootViewClickEnabled; setting this
     * listener makes the layout clickable, which setRootViewClickEnabled may undo later.
     */
    public FlexibleRichTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        super.setOnClickListener(v -> {
            if (rootViewClickEnabled && listener != null) {
                listener.onViewClick(this);
            }
        });
    }

    public void setOnViewClickListener(RichTextClickListener listener) {
        this.listener = listener;
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Any change of text throws away every child view and builds them again from the BBCode.
     */
    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        rebuild();
    }

    /**
     * The colour is stored for text views built later and pushed onto the current ones, with no
     * rebuild.
     */
    public void setTextColor(int color) {
        textColor = color;
        for (TextView view : textViews) {
            view.setTextColor(color);
        }
    }

    /**
     * Returns the stored pixel size, or 14sp converted with the current display metrics when none
     * was set, not a size that a text appearance may give.
     */
    public float getTextSize() {
        return textSizePx != null ? textSizePx
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    }

    /** The text size in sp. */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        // The size is converted to pixels once here, e.g. 16sp at a scaled density of 2.0 is 32px,
        // and handed to each view in pixels so it is not converted twice.
        textSizePx = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        for (TextView view : textViews) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
    }

    public void setTextAppearance(int resId) {
        // A text appearance is applied only when a text view is created, so it needs a rebuild.
        textAppearance = resId;
        rebuild();
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        for (TextView view : textViews) {
            view.setMaxLines(maxLines);
        }
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        ellipsize = where;
        for (TextView view : textViews) {
            view.setEllipsize(where);
        }
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /** The widest the view may grow, in pixels. */
    public void setMaxWidth(int maxWidth) {
        // 0 or less means no limit; only a new layout is requested, so images already built keep
        // the width they got until the next rebuild.
        this.maxWidth = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        requestLayout();
    }

    public int getContentWidth() {
        return contentWidth;
    }

    /** The width images are laid out at, in pixels (0: as wide as the view allows). */
    public void setContentWidth(int contentWidth) {
        // Image widths are fixed when the image views are built, so a new width needs a rebuild.
        this.contentWidth = contentWidth;
        rebuild();
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        rebuild();
    }

    public void setFirstBaselineToTopHeight(int height) {
        firstBaselineToTopHeight = height;
        rebuild();
    }

    public void setLastBaselineToBottomHeight(int height) {
        lastBaselineToBottomHeight = height;
        rebuild();
    }

    /** Whether a tap on an image is reported (onImageClick). */
    public void setImgClickable(boolean clickable) {
        // No rebuild is needed: the image click listener reads this flag at tap time.
        imgClickable = clickable;
    }

    /** Whether links, e-mail addresses and mentions are tappable. */
    public void setLinkClickable(boolean clickable) {
        linkClickable = clickable;
        // Rebuilds so that linkify runs or not; spans from [url] and [email] tags are made either
        // way.
        rebuild();
    }

    /** Whether "@my name" in the text is highlighted. */
    public void setNeedHighLightMentionMe(boolean highlight) {
        highlightMentionMe = highlight;
        rebuild();
    }

    /** How "@my name" is highlighted: on the brand colour or in bold. */
    public void setHighlightType(StyleType type) {
        highlightType = type;
        rebuild();
    }

    /**
     * Whether the view takes a tap or long press outside its links and images (onViewClick, onViewLongClick);
     * when not, they are its parent's (a list's row).
     */
    public void setRootViewClickEnabled(boolean enabled) {
        rootViewClickEnabled = enabled;
        // setClickable comes after the constructor's click listener and turns the root's clicks
        // off or on; the rebuild sets the same flag on every text view.
        setClickable(enabled);
        rebuild();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Caps the width the parent offers: EXACTLY 1080 with maxWidth 800 becomes EXACTLY 800,
        // and AT_MOST 1080 becomes AT_MOST 800; an UNSPECIFIED width becomes AT_MOST 800 in either
        // branch, since an unlimited width would ignore the cap.
        if (maxWidth != Integer.MAX_VALUE && width > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                    mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
        } else if (maxWidth != Integer.MAX_VALUE && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void rebuild() {
        // Starts from nothing each time, so views, listeners and spans never pile up across calls.
        removeAllViews();
        textViews.clear();
        imageViews.clear();

        String source = text.toString();
        String note = null;
        // Only one trailing marker is taken off, and the AI marker is checked first.
        if (source.endsWith(AI_TAG)) {
            source = source.substring(0, source.length() - AI_TAG.length());
            note = getContext().getString(R.string.ai_generated);
        } else if (source.endsWith(EDIT_TAG)) {
            source = source.substring(0, source.length() - EDIT_TAG.length());
            note = getContext().getString(R.string.Edited);
        }

        // Blocks keep their order in the text, so a text with an image in the middle gives a text
        // view, an image view and a second text view.
        List<Object> blocks = parse(source);
        for (Object block : blocks) {
            if (block instanceof SpannableStringBuilder) {
                SpannableStringBuilder content = (SpannableStringBuilder) block;
                // Each text block that starts with the quote marker gets the badge, not only the
                // first one.
                addTextBlock(content.toString().startsWith(QUOTE_TAG) ? SpanTextUtil.addQuoteBadge(content) : content);
            } else if (block instanceof ImageBlock) {
                addImageBlock((ImageBlock) block);
            } else if (block instanceof ButtonBlock) {
                addButtonBlock((ButtonBlock) block);
            }
        }
        if (note != null) {
            // The note goes to the last text view even when an image or button follows it; a text
            // with no text block, such as a single image, gets an empty one to hold it.
            TextView last = textViews.isEmpty() ? addTextBlock(new SpannableStringBuilder()) : textViews.get(textViews.size() - 1);
            SpannableStringBuilder content = new SpannableStringBuilder(last.getText());
            int start = content.length();
            // Two spaces separate the note from any text before it, and the note is drawn at 0.8
            // size in the theme's surface variant colour.
            content.append(start > 0 ? "  " : "").append(note);
            content.setSpan(new RelativeSizeSpan(0.8f), start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new ForegroundColorSpan(ThemeColors.getColor(getContext(), R.attr.colorOnSurfaceVariant, Color.GRAY)),
                    start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last.setText(content);
        }
    }

    private TextView addTextBlock(SpannableStringBuilder content) {
        // Linkify runs before the mention highlight, both only on this block's text and after
        // parse has set the tag spans.
        if (linkClickable) {
            linkify(content);
        }
        highlightMentionMe(content);
        TextView view = new TextView(getContext());
        if (textAppearance != 0) {
            // The text appearance comes first so the explicit colour and size below override it.
            TextViewCompat.setTextAppearance(view, textAppearance);
        }
        if (textColor != null) {
            view.setTextColor(textColor);
        }
        if (textSizePx != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
        view.setMaxLines(maxLines);
        if (ellipsize != null) {
            view.setEllipsize(ellipsize);
        }
        if (lineHeight > 0) {
            TextViewCompat.setLineHeight(view, lineHeight);
        }
        if (firstBaselineToTopHeight >= 0) {
            TextViewCompat.setFirstBaselineToTopHeight(view, firstBaselineToTopHeight);
        }
        if (lastBaselineToBottomHeight >= 0) {
            TextViewCompat.setLastBaselineToBottomHeight(view, lastBaselineToBottomHeight);
        }
        view.setText(content, TextView.BufferType.SPANNABLE);
        // Setting click and long-click listeners makes a TextView clickable and long-clickable, so
        // the two setClickable calls must come after them for the root flag to hold.
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onViewClick(this);
            }
        });
        view.setOnLongClickListener(v -> onLongPress());
        view.setClickable(rootViewClickEnabled);
        view.setLongClickable(rootViewClickEnabled);
        // The touch listener sees each event before the view's own handling, which lets
        // onTextTouch take link taps first.
        view.setOnTouchListener(this::onTextTouch);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViews.add(view);
        return view;
    }

    private void addImageBlock(ImageBlock block) {
        ImageView view = new ImageView(getContext());
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_START);
        // The two tags hand the image's address and the link of an enclosing [url] to
        // onImageClick.
        view.setTag(R.id.tag_img_url, block.url);
        view.setTag(R.id.tag_img_link, block.link);
        // With contentWidth 600 and maxWidth 500 the image is 500px wide; with contentWidth 0 the
        // width is WRAP_CONTENT, a negative constant, so no max width is set.
        int width = contentWidth > 0 ? Math.min(contentWidth, maxWidth) : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (width > 0 && width != Integer.MAX_VALUE) {
            view.setMaxWidth(width);
        }
        view.setOnClickListener(v -> {
            if (imgClickable && listener != null) {
                listener.onImageClick((ImageView) v);
            }
        });
        view.setOnLongClickListener(v -> onLongPress());
        addView(view, new LayoutParams(width == Integer.MAX_VALUE ? ViewGroup.LayoutParams.WRAP_CONTENT : width,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageViews.add(view);
        // Loaded with the application context, so Glide ties the request to the application's
        // lifecycle rather than to an activity's.
        Glide.with(getContext().getApplicationContext()).load(block.url).into(view);
    }

    private void addButtonBlock(ButtonBlock block) {
        MaterialButton button = new MaterialButton(getContext());
        button.setText(block.label);
        // The tag holds the value from [button=value], null without "=", for onViewAction to read.
        button.setTag(block.value);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onViewAction(v);
            }
        });
        addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private boolean onLongPress() {
        // The listener may take the long press; otherwise the whole view's long click runs, so a
        // long-click listener set on this view fires for a long press on any child.
        if (listener != null && listener.onViewLongClick(this)) {
            return true;
        }
        return performLongClick();
    }

    /**
     * A release over a link runs the link instead of the text's click; a text that leaves its taps to its
     * parent still takes a press on a link.
     */
    private boolean onTextTouch(View v, MotionEvent event) {
        // A DOWN is taken only when the text view is not clickable: a clickable view gets the UP
        // anyway, but a non-clickable one would not receive it unless its DOWN is consumed.
        boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN && !v.isClickable();
        if (event.getActionMasked() != MotionEvent.ACTION_UP && !down) {
            return false;
        }
        TextView view = (TextView) v;
        Layout layout = view.getLayout();
        if (layout == null || !(view.getText() instanceof Spannable)) {
            return false;
        }
        // Turns the touch into layout coordinates by taking off the padding and adding the scroll.
        int x = (int) event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
        int y = (int) event.getY() - view.getTotalPaddingTop() + view.getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch left or right of the line's text is on no character, so it counts as a plain tap
        // even if the nearest offset has a link.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spannable) view.getText()).getSpans(offset, offset, ClickableSpan.class);
        // A release after the long-press timeout is left to the long click, and with links off the
        // text's own click runs; for a DOWN the elapsed time is 0.
        if (spans.length == 0 || !linkClickable
                || event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
            return false;
        }
        // Consuming the DOWN of a non-clickable view keeps the gesture coming to it, so the UP can
        // open the link.
        if (down) {
            return true;
        }
        // Returning true on the UP stops the text's own click, so a link tap never also reports
        // onViewClick; when spans overlap only the first is run.
        view.setPressed(false);
        spans[0].onClick(view);
        return true;
    }

    private void linkify(SpannableStringBuilder content) {
        URLSpan[] existing = content.getSpans(0, content.length(), URLSpan.class);
        // Linkify works on a span-free copy of the text, so only its new URLSpans are read back
        // and the tag spans in content are not touched.
        SpannableStringBuilder scratch = new SpannableStringBuilder(content.toString());
        Linkify.addLinks(scratch, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        for (URLSpan span : scratch.getSpans(0, scratch.length(), URLSpan.class)) {
            int start = scratch.getSpanStart(span);
            int end = scratch.getSpanEnd(span);
            // An address inside a [url] or [email] tag already has an ElementSpan and is skipped,
            // so the tag's target wins.
            if (content.getSpans(start, end, ElementSpan.class).length > 0) {
                continue;
            }
            String url = span.getURL();
            // Linkify gives e-mail addresses a mailto: URL, which is how they are told apart from
            // web links here.
            boolean email = url.startsWith("mailto:");
            RichTextElement element = new RichTextElement(email ? RichTextElement.Type.EMAIL : RichTextElement.Type.LINK,
                    content.subSequence(start, end).toString(), url);
            content.setSpan(new ElementSpan(element), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // URLSpans already on the text are removed, leaving ElementSpan as the only span a tap on
        // an address runs.
        for (URLSpan span : existing) {
            content.removeSpan(span);
        }
    }

    private void highlightMentionMe(SpannableStringBuilder content) {
        if (!highlightMentionMe) {
            return;
        }
        String myName = null;
        try {
            myName = SessionManager.getInstance().getCurrentUser().getDisplayName();
        } catch (RuntimeException e) {
            // no signed-in user: nothing to highlight
        }
        if (TextUtils.isEmpty(myName)) {
            return;
        }
        // Matching is case-insensitive by lowercasing both sides, so with the name "Ann" both
        // "@ann" and "@ANN" are marked; matches never overlap because each search goes on from the
        // end of the last match.
        String lower = content.toString().toLowerCase(Locale.ROOT);
        String mention = "@" + myName.toLowerCase(Locale.ROOT);
        int from = 0;
        int index;
        while ((index = lower.indexOf(mention, from)) >= 0) {
            int end = index + mention.length();
            if (highlightType == StyleType.BOLD) {
                content.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                int brand = ThemeColors.getColor(getContext(), R.attr.colorPrimary, Color.BLUE);
                // Keeps the brand colour's red, green and blue and sets alpha to 0x33, about 20%:
                // 0xFF1E88E5 becomes 0x331E88E5.
                content.setSpan(new BackgroundColorSpan((brand & 0x00FFFFFF) | 0x33000000), index, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = end;
        }
    }

    private void onElementClick(View view, RichTextElement element) {
        // The listener hears of every element first; mentions stop there, while links and e-mail
        // addresses are also opened.
        if (listener != null) {
            listener.onElementClick(element);
        }
        if (element.getType() == RichTextElement.Type.MENTION) {
            return;
        }
        String value = element.getValue();
        Uri uri = Uri.parse(value.contains(":") ? value : "http://" + value);
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an
            // activity.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // nothing on the device opens this kind of address
        }
    }

    /** A tappable link, e-mail address or mention. */
    private final class ElementSpan extends ClickableSpan {
        private final RichTextElement element;

        ElementSpan(RichTextElement element) {
            this.element = element;
        }

        @Override
        public void onClick(View widget) {
            // Checked at tap time because spans from [url] and [email] tags are made whatever the
            // link setting is.
            if (linkClickable) {
                onElementClick(widget, element);
            }
        }
    }

    /**
     * An [img] found by parse: url is the trimmed text between the tags, and link is the value of
     * the outermost [url] open around it, or null.
     */
    private static final class ImageBlock {
        final String url;
        final String link;

        ImageBlock(String url, String link) {
            this.url = url;
            this.link = link;
        }
    }

    /**
     * A [button]: label is the trimmed text between the tags, and value is the text after "=" in
     * the opening tag, or null.
     */
    private static final class ButtonBlock {
        final String label;
        final String value;

        ButtonBlock(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * A tag waiting for its closing tag; start is the offset in the current text block where its
     * span begins.
     */
    private static final class Open {
        final String name;
        final String value;
        final int start;

        Open(String name, String value, int start) {
            this.name = name;
            this.value = value;
            this.start = start;
        }
    }

    /**
     * Tags outside this list, including "*" which the pattern accepts, are kept in the text as
     * written.
     */
    private static boolean isKnown(String name) {
        switch (name) {
            case "b": case "i": case "u": case "s": case "color": case "size": case "url":
            case "email": case "quote": case "code": case "img": case "button":
                return true;
            default:
                return false;
        }
    }

    /**
     * Splits the text into blocks: SpannableStringBuilder for text, ImageBlock, ButtonBlock.
     * Unknown tags and tags that are not closed stay as they are written.
     */
    private List<Object> parse(String source) {
        List<Object> blocks = new ArrayList<>();
        SpannableStringBuilder current = new SpannableStringBuilder();
        // A stack of open tags with the newest at the head, so iterating it goes from innermost to
        // outermost.
        Deque<Open> open = new ArrayDeque<>();
        Matcher matcher = TAG.matcher(source);
        int position = 0;
        // Each round copies the plain text before the match and then handles the tag; position
        // always moves past what has been handled.
        while (matcher.find(position)) {
            String name = matcher.group(2).toLowerCase(Locale.ROOT);
            boolean closing = !matcher.group(1).isEmpty();
            current.append(source, position, matcher.start());
            position = matcher.end();
            if (!isKnown(name)) {
                current.append(matcher.group());
                continue;
            }
            // [img] and [button] take everything up to their closing tag, found
            // case-insensitively, as raw content, so tags inside them are not parsed.
            if (!closing && ("img".equals(name) || "button".equals(name))) {
                int close = source.toLowerCase(Locale.ROOT).indexOf("[/" + name + "]", position);
                if (close < 0) {
                    current.append(matcher.group());
                    continue;
                }
                String inner = source.substring(position, close).trim();
                // Skips the closing tag: "[/img]" is the name plus 3 characters, so position lands
                // right after it.
                position = close + name.length() + 3;
                // Text gathered so far becomes its own block with the open tags ended at its end,
                // and a new block starts with those tags opened again at 0; with no text gathered,
                // nothing is split.
                if (current.length() > 0) {
                    blocks.add(closeAll(current, open));
                    current = reopen(open);
                }
                if ("img".equals(name)) {
                    String link = null;
                    // Each matching tag overwrites link and iteration ends at the oldest tag, so
                    // the outermost [url] wins: in "[url=a][url=b][img]x[/img]" the link is a.
                    for (Open tag : open) {
                        if ("url".equals(tag.name)) {
                            link = tag.value;
                        }
                    }
                    blocks.add(new ImageBlock(inner, link));
                } else {
                    // "[button=yes]Yes[/button]" gives the label "Yes" and the value "yes".
                    blocks.add(new ButtonBlock(inner, matcher.group(3)));
                }
                continue;
            }
            if (!closing) {
                // The tag's own text is dropped; its span is set later, from start to where the
                // tag closes.
                open.push(new Open(name, matcher.group(3), current.length()));
                continue;
            }
            Open tag = null;
            // Finds the innermost open tag with this name.
            for (Open candidate : open) {
                if (candidate.name.equals(name)) {
                    tag = candidate;
                    break;
                }
            }
            // A closing tag with no open tag of its name stays in the text as written.
            if (tag == null) {
                current.append(matcher.group());
                continue;
            }
            // Tags opened after the matched one are ended here too: in "[b][i]x[/b]y[/i]" both
            // bold and italic cover x, and "[/i]" then stays as text because no [i] is open.
            while (!open.isEmpty()) {
                Open top = open.pop();
                applySpan(current, top, current.length());
                if (top == tag) {
                    break;
                }
            }
        }
        current.append(source, position, source.length());
        // An opening tag that is never closed loses its text and, through closeAll, styles its
        // block to the end; an empty source still yields one empty text block.
        if (current.length() > 0 || blocks.isEmpty()) {
            blocks.add(closeAll(current, open));
        }
        return blocks;
    }

    /** Ends the tags still open at the end of a text block (they go on in the next one). */
    private SpannableStringBuilder closeAll(SpannableStringBuilder content, Deque<Open> open) {
        // Spans are set but the tags stay on the stack, so reopen can carry them into the next
        // block.
        for (Open tag : open) {
            applySpan(content, tag, content.length());
        }
        return content;
    }

    private SpannableStringBuilder reopen(Deque<Open> open) {
        // The copies keep the stack order and start at 0, the start of the new empty block.
        Deque<Open> copy = new ArrayDeque<>();
        for (Open tag : open) {
            copy.addLast(new Open(tag.name, tag.value, 0));
        }
        open.clear();
        open.addAll(copy);
        return new SpannableStringBuilder();
    }

    private void applySpan(SpannableStringBuilder content, Open tag, int end) {
        int start = tag.start;
        // Skips empty ranges such as "[b][/b]", which would otherwise leave a zero-length span.
        if (end <= start) {
            return;
        }
        Object span = null;
        switch (tag.name) {
            case "b":
                span = new StyleSpan(Typeface.BOLD);
                break;
            case "i":
                span = new StyleSpan(Typeface.ITALIC);
                break;
            case "u":
                span = new UnderlineSpan();
                break;
            case "s":
                span = new StrikethroughSpan();
                break;
            case "code":
                span = new TypefaceSpan("monospace");
                break;
            case "quote":
                span = new QuoteSpan();
                break;
            case "color":
                try {
                    // A colour that Color.parseColor cannot read makes it throw, and the text is
                    // left uncoloured.
                    span = new ForegroundColorSpan(Color.parseColor(tag.value == null ? "" : tag.value.trim()));
                } catch (RuntimeException e) {
                    span = null;
                }
                break;
            case "size":
                try {
                    // Size n is taken relative to 14 and clamped to 0.5–3, so [size=21] gives 1.5
                    // and [size=70] gives 3; a missing or non-numeric value throws and the size is
                    // left as it is.
                    span = new RelativeSizeSpan(Math.max(0.5f, Math.min(3f, Float.parseFloat(tag.value) / 14f)));
                } catch (RuntimeException e) {
                    span = null;
                }
                break;
            case "url":
            case "email": {
                String shown = content.subSequence(start, end).toString();
                // Without a value, the shown text is also the target.
                String value = TextUtils.isEmpty(tag.value) ? shown : tag.value;
                boolean email = "email".equals(tag.name) || value.startsWith("mailto:");
                if (email && !value.startsWith("mailto:")) {
                    value = "mailto:" + value;
                }
                span = new ElementSpan(new RichTextElement(email ? RichTextElement.Type.EMAIL : RichTextElement.Type.LINK,
                        shown, value));
                break;
            }
            default:
                break;
        }
        if (span != null) {
            content.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
