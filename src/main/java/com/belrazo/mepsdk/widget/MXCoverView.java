/*
 * MXCoverView draws one or more avatar-style cover images by inflating a layout into itself and
 * loading each image with Glide. Callers build CoverSpec items with CoverSpecBuilder and pass them
 * to setCover (one avatar with a presence or social badge), setCoverWithBorder (one ringed avatar)
 * or setCovers. setCovers picks one of five multi-avatar layouts from the cover mode read from
 * XML. FlowCover drives a separate path through setFlowCover, showing a single cover with an
 * optional progress ring, badge and label. The constructor resolves the hosting Activity from the
 * context chain; without a live Activity, most bind methods return early and image loading is
 * skipped.
 */
package com.belrazo.mepsdk.widget;

import app.common.DrawableUtil;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * 封面视图
 *
 */
public class MXCoverView extends ConstraintLayout implements CoordinatorLayout.AttachedBehavior {
    /**
     * Both layout size attributes are read in readAttributes, and the first one given as a
     * dimension becomes borderWidth.
     */
    private static final int[] LAYOUT_ATTRS = new int[]{
            android.R.attr.layout_width,
            android.R.attr.layout_height
    };

    /**
     * 封面项创建类
     */
    public static class CoverSpecBuilder {
        /**
         * The builder fills one CoverSpec; build hands back this same instance, so calling setters
         * after build still changes the returned spec.
         */
        private final CoverSpec ci = new CoverSpec();

        /**
         * The background is put on the target ImageView before any image loads; in the text-only
         * presence case it becomes the name label's background.
         */
        public CoverSpecBuilder background(Drawable drawable) {
            ci.background = drawable;
            return this;
        }

        /**
         * 封面文件
         *
         * @param file 封面文件
         * @return 封面项创建类
         */
        public CoverSpecBuilder file(File file) {
            // In CoverSpec.load a file wins over resId, drawable and uri when several are set.
            ci.file = file;
            return this;
        }

        /**
         * 封面资源
         *
         * @param resId 封面资源id
         * @return 封面项创建类
         */
        public CoverSpecBuilder resId(int resId) {
            // Zero means no resource, matching the checks in hasImage and load.
            ci.resId = resId;
            return this;
        }

        /**
         * 封面uri
         *
         * @param uri 封面文件uri
         * @return 封面项创建类
         */
        public CoverSpecBuilder uri(Uri uri) {
            // A uri is the last source load tries, and the only one given a placeholder and an
            // error image.
            ci.uri = uri;
            return this;
        }

        /**
         * 设置禁用状态
         *
         * @param disable 是否禁用
         * @return 封面项创建类
         */
        public CoverSpecBuilder disabled(boolean disable) {
            // Disabled covers are dimmed with a colour filter and half alpha in the flat-two
            // layout and in bindPresenceAvatar.
            ci.disabled = disable;
            return this;
        }

        /**
         * 设置默认的头像资源
         *
         * @param res 资源
         * @return 封面项创建类
         */
        public CoverSpecBuilder defaultAvatarRes(int res) {
            // Used only for uri loads; when left null, load falls back to
            // R.drawable.user_default_avatar.
            ci.defaultAvatarRes = res;
            return this;
        }

        /**
         * 设置封面文本内容
         *
         * @param text 文本内容
         * @return 封面项创建类
         */
        public CoverSpecBuilder text(String text) {
            // Text is shown as the name label when a single cover has no image, and as the
            // overflow count in the multi-cover layouts.
            ci.text = text;
            return this;
        }

        /**
         * The set* methods only delegate to the short builder methods; setDimmed maps to disabled
         * and setPlaceholder to defaultAvatarRes.
         */
        public CoverSpecBuilder setBackground(Drawable drawable) {
            return background(drawable);
        }

        public CoverSpecBuilder setFile(File file) {
            return file(file);
        }

        public CoverSpecBuilder setResource(int resId) {
            return resId(resId);
        }

        public CoverSpecBuilder setUri(Uri uri) {
            return uri(uri);
        }

        public CoverSpecBuilder setDimmed(boolean dimmed) {
            return disabled(dimmed);
        }

        public CoverSpecBuilder setPlaceholder(int res) {
            return defaultAvatarRes(res);
        }

        public CoverSpecBuilder setText(String text) {
            return text(text);
        }

        /**
         * 创建封面项
         *
         * @return 封面项
         */
        public CoverSpec build() {
            // Returns the builder's own instance rather than a copy.
            return ci;
        }
    }

    /**
     * 封面项
     */
    public static class CoverSpec {
        /**
         * Zero stands for no resource, the same test used by hasImage and load.
         */
        private int resId = 0;
        private File file;
        private Uri uri;
        /**
         * A drawable counts as an image in hasImage and is the third source load tries.
         */
        private Drawable drawable;
        Drawable background;
        private String text;
        /**
         * Null means load uses the SDK default avatar for uri placeholders and errors.
         */
        private Integer defaultAvatarRes = null;
        /**
         * When true, resource loads go through Glide's asDrawable() request instead of the plain
         * load.
         */
        private boolean tinted = false;
        private boolean disabled = false;

        /**
         * Private, so specs are created only through CoverSpecBuilder.
         */
        private CoverSpec() {

        }

        /**
         * 是否有图片
         *
         * @return 是与否
         */
        private boolean hasImage() {
            // Any one of the four image sources is enough; text alone does not count.
            return file != null || resId != 0 || drawable != null || uri != null;
        }

        /**
         * 是否有文本内容
         *
         * @return 是与否
         */
        private boolean hasText() {
            // TextUtils.isEmpty treats both null and "" as no text.
            return !TextUtils.isEmpty(text);
        }

        /**
         * 加载封面
         *
         * @param activity 活动
         * @param view     视图
         */
        void load(Activity activity, ImageView view) {
            // No Glide request is started without a live Activity to scope it to.
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            // A null background leaves the view's current background in place rather than clearing
            // it.
            if (null != background) {
                view.setBackground(background);
            }
            // Sources are tried in the order file, resId, drawable, uri; if none is set, nothing
            // loads and the view keeps whatever image it had.
            if (file != null) {
                com.bumptech.glide.Glide.with(activity).load(file).into(view);
            } else if (resId != 0) {
                if (tinted) {
                    com.bumptech.glide.Glide.with(activity).asDrawable().load(resId).into(view);
                } else {
                    com.bumptech.glide.Glide.with(activity).load(resId).into(view);
                }
            } else if (drawable != null) {
                com.bumptech.glide.Glide.with(activity).load(drawable).into(view);
            } else if (uri != null) {
                // For example, a uri with defaultAvatarRes left null shows user_default_avatar
                // both while loading and if the load fails.
                int defaultAvatarId = defaultAvatarRes == null ? R.drawable.user_default_avatar : defaultAvatarRes;
                com.bumptech.glide.Glide.with(activity).load(uri)
                        .placeholder(defaultAvatarId)
                        .error(defaultAvatarId)
                        .into(view);
            }
        }
    }

    /**
     * Found once in readAttributes by unwrapping the context; it stays null when the view is not
     * hosted by an Activity.
     */
    private Activity activity;
    /**
     * The mode selects the layout in setItems: 100 grid (also the default), 200 flat three, 300
     * flat two, 400 and 500 outlined.
     */
    private int coverMode = 100;
    /**
     * Holds the view's declared layout size in dp, not a stroke width; bindPresenceAvatar derives
     * the name text size from it.
     */
    private int borderWidth = 0;
    /**
     * Null means the XML gave no colour; the flat-two and flat-three layouts fill it in on first
     * use, while the outlined layouts then draw no stroke.
     */
    private Integer borderColor = null;
    /**
     * Holds the covers from the latest setItems or bindPresenceAvatar call; each call replaces the
     * whole list.
     */
    private final List<CoverSpec> items = new ArrayList<>(4);

    /**
     * Attributes are read here, so the cover mode, border colour, size and Activity are fixed once
     * the view has been constructed.
     */
    public MXCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    /**
     * Dp to px float.
     *
     * @param context the context
     * @param dp      the dp
     * @return the float
     */
    private static float dpToPx(Context context, float dp) {
        // For example, at density 2.0, 1dp becomes 2.0px.
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Px to dp float.
     *
     * @param context the context
     * @param px      the px
     * @return the float
     */
    private static float pxToDp(Context context, float px) {
        // For example, 144px at density 3.0 becomes 48dp.
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The cover mode falls back to 100, the grid layout, when the attribute is absent.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXCoverView, defStyle, 0);
        coverMode = typedArray.getInt(R.styleable.MXCoverView_mx_cover_mode, 100);
        // The colour is assigned only when the attribute is present, so a null field keeps meaning
        // "not set".
        if (typedArray.hasValue(R.styleable.MXCoverView_mx_border_color)) {
            this.borderColor = typedArray.getColor(R.styleable.MXCoverView_mx_border_color, MaterialColors.getColor(context, R.attr.colorSurface, 0));
        }
        typedArray.recycle();

        // getIndexCount counts only attributes that carry a value, and the type check skips
        // match_parent and wrap_content; for example, width wrap_content with height 40dp at
        // density 2 gives 80px and stores 40.
        TypedArray a = context.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
        for (int i = 0; i < a.getIndexCount(); ++i) {
            int attr = a.getIndex(i);
            if (a.getType(attr) == TypedValue.TYPE_DIMENSION) {
                borderWidth = (int) pxToDp(context, a.getDimensionPixelOffset(attr, 0));
                break;
            }
        }
        a.recycle();

        // Walks down through wrappers such as theme wrappers until it reaches an Activity; if none
        // is found, activity stays null.
        Context ctx = context;
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                activity = (Activity) ctx;
                break;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }

        // On Android 10 and later, force dark is turned off so the system does not recolour the
        // covers automatically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }

    }

    /**
     * 格网封面布局
     */
    private void layoutGridCover(int socialIcon) {
        // The grid has four slots, so any items beyond the fourth are ignored.
        int size = items.size();
        if (size > 4) {
            size = 4;
        }
        // Inflation attaches to this view and returns it, so v is the view itself; setItems clears
        // earlier children before this runs.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.mep_conversation_cover_2, this, true);
        MaterialCardView cardView = v.findViewById(R.id.card_view);
        ImageView[] avatars = {
                (ImageView) v.findViewById(R.id.avatar1),
                (ImageView) v.findViewById(R.id.avatar2),
                (ImageView) v.findViewById(R.id.avatar3),
                (ImageView) v.findViewById(R.id.avatar4),
        };

        // With one item the second slot still shows, filled with a placeholder image, so the grid
        // looks like a pair.
        if (size == 1) {
            avatars[1].setImageResource(R.drawable.ic_mep_avatar_placeholder2);
        }
        // One or two items use only the top two slots; three items hide slot three and use slot
        // four instead.
        if (size == 2 || size == 1) {
            avatars[2].setVisibility(View.GONE);
            avatars[3].setVisibility(View.GONE);
        } else if (size == 3) {
            avatars[2].setVisibility(View.GONE);
        }

        ImageView socialIndicator = v.findViewById(R.id.social_indicator);
        if (socialIcon == 0) {
            socialIndicator.setVisibility(View.GONE);
        } else {
            socialIndicator.setImageResource(socialIcon);
            socialIndicator.setVisibility(View.VISIBLE);
        }

        // With three items the third one goes into avatar4 because avatar3 is hidden; for example,
        // items 0, 1 and 2 land in avatar1, avatar2 and avatar4.
        if (size == 3) {
            for (int i = 0; i < size; i++) {
                CoverSpec item = items.get(i);
                if (i == 2) {
                    item.load(activity, avatars[3]);
                } else {
                    item.load(activity, avatars[i]);
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                CoverSpec item = items.get(i);
                item.load(activity, avatars[i]);
            }
        }
    }

    /**
     * 两人插叉布局
     */
    private void layoutFlatTwoCover() {
        // This layout shows at most two avatars; a third item supplies only the overflow text.
        int size = items.size();
        int max = Math.min(size, 2);

        Context context = getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.mep_conversation_flat2_cover, this, true);
        ShapeableImageView[] avatars = {
                (ShapeableImageView) v.findViewById(R.id.avatar1),
                (ShapeableImageView) v.findViewById(R.id.avatar2)
        };
        TextView extraCounts = v.findViewById(R.id.extra_counts);

        // The fallback colour is written back to the field, so every later call on this view
        // reuses it, including the outlined layouts, which then draw strokes.
        if (borderColor == null) {
            borderColor = com.google.android.material.elevation.SurfaceColors.SURFACE_1.getColor(context);
        }
        ColorStateList stroke = new ColorStateList(new int[][]{new int[]{}}, new int[]{borderColor});
        avatars[0].setStrokeColor(stroke);
        avatars[1].setStrokeColor(stroke);
        // The overflow label's background is cast to GradientDrawable and given the same stroke
        // colour, with the width taken from the first avatar's stroke.
        DrawableUtil.setStrokeColor((GradientDrawable) extraCounts.getBackground(), (int) avatars[0].getStrokeWidth(), stroke);
        // With three or more items, item 2's text becomes the overflow count; its image sources
        // are never loaded.
        if (size < 3) {
            extraCounts.setVisibility(View.GONE);
            v.findViewById(R.id.barrier2).setVisibility(View.GONE);
        } else {
            extraCounts.setText(items.get(2).text);
        }
        if (size < 2) {
            avatars[1].setVisibility(View.GONE);
            v.findViewById(R.id.barrier1).setVisibility(View.GONE);
        }

        // Dimming is applied per item; clearColorFilter removes a filter left from an earlier
        // dimmed bind.
        for (int i = 0; i < max; i++) {
            CoverSpec item = items.get(i);
            item.load(activity, avatars[i]);
            if (item.disabled) {
                avatars[i].setColorFilter(new LightingColorFilter(Color.BLACK, MaterialColors.getColor(getContext(), R.attr.colorOnDisabled, 0)));
                avatars[i].setAlpha(0.5f);
            } else {
                avatars[i].clearColorFilter();
            }
        }
    }

    /**
     * Builds the outlined layouts: up to four avatars plus an optional overflow label taken from
     * the first item that has text, with corners optionally reshaped by shapeAppearance.
     */
    private void inflateOutlinedCover(int layoutId, CornerSize shapeAppearance) {
        int size = items.size();
        int first = -1;
        // Only the first text item becomes the overflow label; text on later items is not shown.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).hasText()) {
                first = i;
                break;
            }
        }
        // The text item's slot is taken off before capping at four; for example, 5 items with text
        // on item 2 gives min(4, 4) = 4, and 3 items with no text gives 3.
        int max = Math.min(size - (first >= 0 ? 1 : 0), 4);

        Context context = getContext();
        View v = LayoutInflater.from(context).inflate(layoutId, this, true);
        ShapeableImageView[] avatars = {
                (ShapeableImageView) v.findViewById(R.id.avatar1),
                (ShapeableImageView) v.findViewById(R.id.avatar2),
                (ShapeableImageView) v.findViewById(R.id.avatar3),
                (ShapeableImageView) v.findViewById(R.id.avatar4)
        };

        // Without a border colour the avatars keep the layout's own stroke and shape; the corner
        // size is applied only together with a colour.
        ColorStateList stroke = null;
        if (borderColor != null) {
            stroke = new ColorStateList(new int[][]{new int[]{}}, new int[]{borderColor});
            if (shapeAppearance != null) {
                ShapeAppearanceModel model = avatars[0].getShapeAppearanceModel().withCornerSize(shapeAppearance);
                avatars[0].setShapeAppearanceModel(model);
                avatars[1].setShapeAppearanceModel(model);
                avatars[2].setShapeAppearanceModel(model);
                avatars[3].setShapeAppearanceModel(model);
            }

            avatars[0].setStrokeColor(stroke);
            avatars[1].setStrokeColor(stroke);
            avatars[2].setStrokeColor(stroke);
            avatars[3].setStrokeColor(stroke);
        }

        // Some outlined layouts wrap the count in an overflow container and others do not; its
        // presence decides which view is hidden below.
        ViewGroup overflowParent = v.findViewById(R.id.overflow_container);
        if (overflowParent != null && shapeAppearance != null) {
            ShapeAppearanceModel model = new ShapeAppearanceModel()
                    .toBuilder().setAllCornerSizes(shapeAppearance).build();
            MaterialShapeDrawable background = new MaterialShapeDrawable(model);
            if (stroke != null) {
                // A 2dp stroke with the fill set to the same colour makes the container a solid
                // shape behind the count.
                background.setStroke(UIDeviceHelper.dpToPx(getContext(), 2), stroke);
                background.setFillColor(stroke);
            }
            overflowParent.setBackground(background);
        }
        TextView extraCounts = v.findViewById(R.id.extra_counts);
        if (shapeAppearance != null) {
            ShapeAppearanceModel model = new ShapeAppearanceModel()
                    .toBuilder().setAllCornerSizes(shapeAppearance).build();
            MaterialShapeDrawable background = new MaterialShapeDrawable(model);
            // The count's own background gets a 1dp outline stroke and a surface-variant fill from
            // the theme.
            background.setStroke(UIDeviceHelper.dpToPx(getContext(), 1), MaterialColors.getColor(extraCounts, R.attr.colorOutline));
            background.setFillColor(ColorStateList.valueOf(MaterialColors.getColor(extraCounts, R.attr.colorSurfaceVariant)));
            extraCounts.setBackground(background);
        }
        // With no text item, the overflow view is hidden: the container when it exists, otherwise
        // the label itself.
        if (first < 0) {

            if (overflowParent != null) {
                overflowParent.setVisibility(View.GONE);
            } else {
                extraCounts.setVisibility(View.GONE);
            }
        } else {
            if (overflowParent != null) {
                overflowParent.setVisibility(View.VISIBLE);
            }
            extraCounts.setText(items.get(first).text);
        }
        // Each avatar and its barrier show only when max reaches that slot; active barriers are
        // INVISIBLE rather than GONE, so they still take part in layout.
        avatars[3].setVisibility(max >= 4 ? View.VISIBLE : View.GONE);
        avatars[2].setVisibility(max >= 3 ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.barrier2).setVisibility(max >= 3 ? View.INVISIBLE : View.GONE);
        avatars[1].setVisibility(max >= 2 ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.barrier1).setVisibility(max < 2 ? View.GONE : View.INVISIBLE);
        avatars[0].setVisibility(max >= 1 ? View.VISIBLE : View.GONE);

        // Items are loaded by position, so a text item among the first max items is also loaded as
        // an avatar.
        for (int i = 0; i < max; i++) {
            CoverSpec item = items.get(i);
            item.load(activity, avatars[i]);
        }
    }

    /**
     * 三人插叉布局
     */
    private void layoutFlatThreeCover() {
        // This layout shows at most three avatars; a fourth item supplies only the overflow text.
        int size = items.size();
        int max = Math.min(size, 3);

        Context context = getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.mep_conversation_flat_cover, this, true);
        ShapeableImageView[] avatars = {
                (ShapeableImageView) v.findViewById(R.id.avatar1),
                (ShapeableImageView) v.findViewById(R.id.avatar2),
                (ShapeableImageView) v.findViewById(R.id.avatar3)
        };
        TextView extraCounts = v.findViewById(R.id.extra_counts);

        // Same lazy fallback as the flat-two layout, stored in the field for later calls.
        if (borderColor == null) {
            borderColor = com.google.android.material.elevation.SurfaceColors.SURFACE_1.getColor(context);
        }
        ColorStateList stroke = new ColorStateList(new int[][]{new int[]{}}, new int[]{borderColor});
        avatars[0].setStrokeColor(stroke);
        avatars[1].setStrokeColor(stroke);
        avatars[2].setStrokeColor(stroke);
        // Only item 3's text is shown as the count; items past the fourth are ignored.
        if (size < 4) {
            extraCounts.setVisibility(View.GONE);
        } else {
            extraCounts.setText(items.get(3).text);
        }
        if (size < 3) {
            avatars[2].setVisibility(View.GONE);
            v.findViewById(R.id.barrier2).setVisibility(View.GONE);
        }
        if (size < 2) {
            avatars[1].setVisibility(View.GONE);
            v.findViewById(R.id.barrier1).setVisibility(View.GONE);
        }

        for (int i = 0; i < max; i++) {
            CoverSpec item = items.get(i);
            item.load(activity, avatars[i]);
        }
    }

    /**
     * Reuses an already inflated flow cover when one is present, so repeated binds do not inflate
     * again.
     */
    private void bindFlowCover(FlowCover request) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        Context context = getContext();
        FlowBinderCoverView cover = findViewById(R.id.flow_binder_cover);
        if (cover == null) {
            removeAllViews();
            View v = LayoutInflater.from(context).inflate(R.layout.mep_flow_conversation_cover, this, true);
            cover = v.findViewById(R.id.flow_binder_cover);
        }
        // The border is always 1dp, converted to pixels.
        cover.setBorderWidth(dpToPx(getContext(), 1));

        // A uri takes priority over the file passed to the FlowCover constructor.
        if (request.uri != null) {
            com.bumptech.glide.Glide.with(activity)
                    .load(request.uri)
                    .placeholder(request.placeholderRes)
                    .into(cover);
        } else {
            com.bumptech.glide.Glide.with(activity)
                    .load(request.file)
                    .placeholder(request.placeholderRes)
                    .into(cover);
        }
    }

    /**
     * Reuse needs all three views; if any is missing, the layout is rebuilt from scratch.
     */
    private void bindFlowProgressCover(FlowCover request) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        Context context = getContext();
        FlowBinderCoverView cover = findViewById(R.id.flow_binder_progress_cover);
        ImageView badge = findViewById(R.id.flow_binder_badge);
        TextView progress = findViewById(R.id.flow_binder_progress);
        if (cover == null || badge == null || progress == null) {
            removeAllViews();
            View v = LayoutInflater.from(context).inflate(R.layout.mep_flow_conversation_progress_cover, this, true);
            cover = v.findViewById(R.id.flow_binder_progress_cover);
            badge = v.findViewById(R.id.flow_binder_badge);
            progress = v.findViewById(R.id.flow_binder_progress);
        }

        if (request.uri != null) {
            com.bumptech.glide.Glide.with(activity)
                    .load(request.uri)
                    .placeholder(request.placeholderRes)
                    .into(cover);
        } else {
            com.bumptech.glide.Glide.with(activity)
                    .load(request.file)
                    .placeholder(request.placeholderRes)
                    .into(cover);
        }

        // The ratio clamps the numerator to at least 0 and the denominator to at least 1; for
        // example, 3 and 4 give 0.75, while -2 and 0 give 0 / 1 = 0.
        cover.setProgress(dpToPx(getContext(), 1),
                request.ringWidth,
                request.ringColor,
                request.hasProgress,
                request.progressValue,
                Math.max(request.progressNumerator, 0) * 1.0f / Math.max(request.progressDenominator, 1));


        // A badge hides the progress text, but the label check below runs afterwards, so a
        // non-null label still shows it.
        if (request.badgeRes > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setImageResource(request.badgeRes);
            progress.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.GONE);
        }

        if (request.label != null) {
            progress.setVisibility(View.VISIBLE);
            progress.setText(request.label);
            progress.setBackground(request.labelBackground);
        } else {
            progress.setVisibility(View.GONE);
        }
    }


    /** One cover (an avatar), with a presence or social badge icon (0: none). */
    public void setCover(CoverSpec item, @DrawableRes int presenceIcon, @DrawableRes int socialIcon, boolean paddingBorder) {
        // The public set* methods forward to the protected bind methods, which subclasses can
        // override.
        bindPresenceAvatar(item, presenceIcon, socialIcon, paddingBorder);
    }

    /** One avatar in a ring of that width and colour. */
    public void setCoverWithBorder(CoverSpec item, float borderWidth, @ColorInt int borderColor) {
        bindSingleAvatar(item, borderWidth, borderColor);
    }

    /** Several covers, laid out by the view's cover mode. */
    public void setCovers(List<CoverSpec> items, int socialIcon) {
        setItems(items, socialIcon);
    }

    public void setFlowCover(FlowCover request) {
        bindFlow(request);
    }

    @Override
    public CoordinatorLayout.Behavior getBehavior() {
        // Each call returns a new Behavior that adds nothing to the base
        // CoordinatorLayout.Behavior.
        return new Behavior();
    }

    /**
     * 单个头像绑定
     *
     * @param item                封面项
     * @param borderWidth         边框宽度
     * @param borderColor         边框颜色
     */
    protected void bindSingleAvatar(CoverSpec item,
                                float borderWidth,
                                @ColorInt int borderColor
    ) {
        // Always reinflates, without reusing views; the Activity check happens inside
        // CoverSpec.load.
        removeAllViews();
        Context ctx = getContext();
        LayoutInflater.from(ctx).inflate(R.layout.mep_avatar_with_stroke, this, true);
        ShapeableImageView avatarView = findViewById(R.id.avatar);
        // The padding is half the stroke width so the image sits inside the ring; for example, a
        // 3px stroke gives round(1.5) = 2px of padding.
        int padding = Math.round(borderWidth / 2);
        avatarView.setPadding(padding, padding, padding, padding);
        avatarView.setStrokeWidth(borderWidth);
        avatarView.setStrokeColor(ColorStateList.valueOf(borderColor));
        item.load(activity, avatarView);
    }

    /**
     * 头像+填充绑定
     */
    protected void bindPresenceAvatar(CoverSpec item, @DrawableRes int presenceIcon, @DrawableRes int socialIcon, boolean paddingBorder) {
        // Returns before touching items or views, so the previous cover stays on screen.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        // The single cover replaces any earlier list, so a later layout pass does not see stale
        // items.
        items.clear();
        items.add(item);

        Context context = getContext();

        TextView name = findViewById(R.id.name);
        ShapeableImageView avatarView = findViewById(R.id.avatar);
        ImageView presence = findViewById(R.id.presence_indicator);
        ImageView social = findViewById(R.id.social_indicator);
        // The social indicator is not part of the reuse test; the margins are set only on this
        // inflation path, so a reused layout keeps the margins chosen at first inflation.
        if (name == null || avatarView == null || presence == null) {
            removeAllViews();
            View v = LayoutInflater.from(context).inflate(R.layout.mep_avatar_presence, this, true);
            name = v.findViewById(R.id.name);
            avatarView = v.findViewById(R.id.avatar);
            presence = v.findViewById(R.id.presence_indicator);
            social = v.findViewById(R.id.social_indicator);

            ConstraintLayout avatar_layout = findViewById(R.id.avatar_layout);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) avatar_layout.getLayoutParams();
            if (presenceIcon != 0 || socialIcon != 0) {
                lp.bottomMargin = UIDeviceHelper.dpToPx(getContext(), 1.5f);
                lp.rightMargin = UIDeviceHelper.dpToPx(getContext(), 1.5f);
            } else {
                lp.bottomMargin = 0;
                lp.rightMargin = 0;
            }
            avatar_layout.setLayoutParams(lp);
        }

        if (paddingBorder) {
            // The thin ring is twice the padding; at density 2.0, 0.5dp rounds to 1px of padding
            // and a 2px stroke.
            ColorStateList stroke = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor("#1E767680")});
            int padding = Math.round(dpToPx(getContext(), 0.5f));
            avatarView.setStrokeWidth(padding * 2f);
            avatarView.setStrokeColor(stroke);
            avatarView.setPadding(padding, padding, padding, padding);
        } else {
            avatarView.setStrokeWidth(0);
            avatarView.setPadding(0, 0, 0, 0);
        }

        // Alpha is reset to 1 in the enabled case so an earlier disabled bind does not leave the
        // avatar faded.
        if (item.disabled) {
            avatarView.setColorFilter(new LightingColorFilter(Color.BLACK, MaterialColors.getColor(getContext(), R.attr.colorOnDisabled, 0)));
            avatarView.setAlpha(0.5f);
        } else {
            avatarView.clearColorFilter();
            avatarView.setAlpha(1f);
        }

        // An image wins over text; with neither, both the avatar and the name are hidden.
        if (item.hasImage()) {
            avatarView.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);
            item.load(activity, avatarView);
        } else if (item.hasText()) {
            avatarView.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);
            // The text size is a third of the view's declared size in dp; for example, a 48dp view
            // gives 16sp, and a view with no dimension size gives 0.
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, borderWidth * 1.0f / 3);
            name.setText(item.text);
            if (null != item.background) {
                name.setBackground(item.background);
            }
        } else {
            avatarView.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
        }

        // Presence takes priority over social, so at most one indicator is visible.
        if (presenceIcon != 0) {
            presence.setVisibility(View.VISIBLE);
            presence.setImageResource(presenceIcon);
            social.setVisibility(View.GONE);
        } else {
            presence.setVisibility(View.GONE);
            if (socialIcon != 0) {
                social.setVisibility(View.VISIBLE);
                social.setImageResource(socialIcon);
            } else {
                social.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置封面项
     *
     * @param items      封面项
     * @param socialIcon 社交图标
     */
    protected void setItems(List<CoverSpec> items, int socialIcon) {
        // Without a live Activity the old layout and items are left unchanged.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        // Old children are removed first because each layout inflates and attaches a fresh copy.
        removeAllViews();
        this.items.clear();
        this.items.addAll(items);

        // Unknown mode values fall through to the grid layout.
        switch (coverMode) {
            case 100: {
                layoutGridCover(socialIcon);
                break;
            }
            case 300: {
                layoutFlatTwoCover();
                break;
            }
            case 200: {
                layoutFlatThreeCover();
                break;
            }
            case 500: {
                // Corners are 11.1% of each avatar's size, applied only when a border colour is
                // set.
                inflateOutlinedCover(R.layout.mep_conversation_flat4_cover, new RelativeCornerSize(0.111f));
                break;
            }
            case 400: {
                inflateOutlinedCover(R.layout.mep_conversation_flat3_cover, null);
                break;
            }
            default: {
                layoutGridCover(socialIcon);
                break;
            }
        }
    }

    /**
     * 流程封面绑定
     *
     * @param request 请求
     */
    protected void bindFlow(FlowCover request) {
        // progressMode is switched on only by ring, so progress, badge and label settings are
        // ignored unless a ring has been set.
        if (request.progressMode) {
            bindFlowProgressCover(request);
        } else {
            bindFlowCover(request);
        }
    }

    /**
     * 绑定请求
     */
    public static class FlowCover {
        /**
         * Holds the settings for the progress path in bindFlowProgressCover.
         */
        private boolean progressMode = false;
        private int badgeRes;
        private boolean hasProgress = false;
        private int progressValue;
        private File file;
        private int placeholderRes;
        /**
         * A ring width of 4 applies until ring sets its own.
         */
        private float ringWidth = 4;
        private int ringColor = 0;
        private int progressNumerator = 0;
        /**
         * Starts at 1, and bindFlowProgressCover clamps it to at least 1, avoiding division by
         * zero.
         */
        private int progressDenominator = 1;
        private Uri uri;
        private String label = null;
        private Drawable labelBackground = null;

        /**
         * 默认绑定请求
         *
         * @param file           文件
         * @param placeholderRes 占位图id
         */
        public FlowCover(File file, int placeholderRes) {
            this.file = file;
            this.placeholderRes = placeholderRes;
        }

        /**
         * 设置uri
         *
         * @param val uri
         * @return 绑定请求
         */
        public FlowCover setUri(Uri val) {
            return uri(val);
        }

        FlowCover uri(Uri val) {
            uri = val;
            return this;
        }

        /**
         * 设置环
         *
         * @param color 环颜色
         * @param width 环宽度
         * @return 绑定请求
         */
        public FlowCover setRing(@ColorInt int color, float width) {
            return ring(color, width);
        }

        /**
         * The first argument is a colour int that is stored as progressValue.
         */
        public FlowCover setProgress(@ColorInt int val, int progressNumerator, int progressDenominator) {
            return progress(val, progressNumerator, progressDenominator);
        }

        public FlowCover setLabel(String text, Drawable background) {
            return label(text, background);
        }

        public FlowCover setBadge(int val) {
            return badge(val);
        }

        FlowCover ring(@ColorInt int color, float width) {
            progressMode = true;
            ringColor = color;
            ringWidth = width;
            return this;
        }

        /**
         * 设置进度
         *
         * @param val                 进度值
         * @param progressNumerator   进度分子
         * @param progressDenominator 进度分母
         * @return 绑定请求
         */
        FlowCover progress(@ColorInt int val, int progressNumerator, int progressDenominator) {
            // Enables progress; a later badge call turns it off again.
            hasProgress = true;
            this.progressValue = val;
            this.progressNumerator = progressNumerator;
            this.progressDenominator = progressDenominator;
            return this;
        }

        /**
         * 设置展示的标签
         *
         * @param s    标签文本
         * @param back 背景
         * @return 绑定请求
         */
        FlowCover label(String text, Drawable background) {
            // A null text hides the label in bindFlowProgressCover.
            label = text;
            labelBackground = background;
            return this;
        }

        /**
         * 设置徽记
         *
         * @param val 资源id
         * @return 绑定请求
         */
        FlowCover badge(int val) {
            // Order matters: badge after progress cancels the progress flag, and progress after
            // badge turns it back on while the badge stays.
            hasProgress = false;
            badgeRes = val;
            return this;
        }
    }

    /**
     * The type Behavior.
     */
    public static class Behavior extends CoordinatorLayout.Behavior<MXCoverView> {
        /**
         * Instantiates a new Behavior.
         */
        public Behavior() {
            // Adds no behaviour beyond the base class.
            super();
        }
    }
}
