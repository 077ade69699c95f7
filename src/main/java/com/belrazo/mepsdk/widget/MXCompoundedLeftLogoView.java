/*
 * Shows a brand logo aligned to the start: a rectangle logo image when the brand has one, and
 * otherwise an initial-letter badge with an optional brand name, which a square logo replaces once
 * it loads. loadLogo stores the size and name flags, resolves the brand id, and fetches the brand
 * object asynchronously. bindLogo then chooses which child views to show and starts a Glide load.
 * Image URLs are built from the brand id and the path stored on the brand object. A generation
 * counter makes square-logo results from an earlier bind drop out.
 */
package com.belrazo.mepsdk.widget;

import app.binder.ResultCallback2;

import app.meet.client.MEPClientInternal;

import app.collab.MepCoreManager;

import app.model.GroupObject;

import app.util2.NameUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.google.android.material.imageview.ShapeableImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * This view displays the logo if exists, otherwise display the initial of brand name.
 */
public class MXCompoundedLeftLogoView extends ConstraintLayout {

    /**
     * Square logo image; it becomes visible only after its Glide load succeeds for the current
     * bind generation.
     */
    private ShapeableImageView squareLogoView;

    /**
     * Rectangle logo image, which takes precedence over every other child whenever the brand has a
     * rectangle-left path.
     */
    private ImageView rectangleLogoView;

    /**
     * Set by loadLogo; when true the loaded rectangle bitmap is shown as is, within the fixed
     * maximum bounds applied in loadLogo.
     */
    private boolean large = false;

    /**
     * Set by loadLogo; controls the brand name label only on the initial-letter path.
     */
    private boolean showBrandName = true;
    /**
     * Raised once per bindLogo call; a square-logo callback whose captured value no longer matches
     * it is discarded.
     */
    private int bindGeneration = 0;
    /**
     * Both paddings are only read, in the rectangle sizing math, and nothing in this class changes
     * them, so they add 0 dp there.
     */
    private int horizontalPadding = 0;
    private int verticalPadding = 0;

    private TextView initialLogoView;
    private TextView brandNameView;

    public MXCompoundedLeftLogoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private String getInitialText(GroupObject bizObject) {
        return NameUtils.getFirstInitial(bizObject);
    }

    /**
     * Returns null when either part is empty. Otherwise the brand id becomes the host and the logo
     * path is appended after a single slash exactly as stored.
     */
    private String buildLogoUrl(String brandId, String logoPath) {
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(logoPath)) {
            return null;
        }
        return String.format("https://%s/%s", brandId, logoPath);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.partial_compounded_left_logo_view, this);

        rectangleLogoView = findViewById(R.id.iv_rectangle_logo);
        squareLogoView = findViewById(R.id.iv_square_logo);
        initialLogoView = findViewById(R.id.tv_initial_logo);
        brandNameView = findViewById(R.id.tv_brand_name);

        // On Android 10 and higher this stops the system's forced dark mode from recoloring the
        // rectangle logo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rectangleLogoView.setForceDarkAllowed(false);
        }
    }

    /**
     * Only an Activity can be judged dead, by being destroyed or finishing; any other non-null
     * context counts as alive, and null counts as dead.
     */
    private boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the rectangle logo as a Bitmap so its pixel size can pick the display bounds. The load
     * is skipped with a warning if the context is no longer alive.
     */
    private void loadRectangleLogo(String logoPath) {
        if (!isContextAlive(getContext())) {
            Log.w("MXCompoundedLeftLogoView", "Context[{}] is already destroyed", getContext());
            return;
        }
        // The request is bound to this view's lifecycle, whereas the square-logo request in
        // bindLogo is bound to the context.
        Glide.with(this)
                .asBitmap()
                .load(logoPath)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false from both listener methods lets Glide go on to deliver
                        // the result, or the failure, to the target below.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        // In large mode the maximum bounds were already set in loadLogo, so the
                        // bitmap is applied without resizing the view.
                        if (large) {
                            rectangleLogoView.setImageBitmap(resource);
                            return;
                        }
                        int bitmapWidth = resource.getWidth();
                        int bitmapHeight = resource.getHeight();
                        // With zero padding the default box is 229 dp wide and 28 dp tall. A
                        // bitmap of exactly 453 by 174 pixels instead gets a box of 151 by 58 dp.
                        int targetMaxWidth = UIDeviceHelper.dpToPx(getContext(),
                                229 + horizontalPadding * 2);
                        int targetMaxHeight = UIDeviceHelper.dpToPx(getContext(),
                                28 + verticalPadding * 2);
                        if (bitmapWidth == 453 && bitmapHeight == 174) {
                            targetMaxWidth = UIDeviceHelper.dpToPx(getContext(),
                                    151 + horizontalPadding * 2);
                            targetMaxHeight = UIDeviceHelper.dpToPx(getContext(),
                                    58 + verticalPadding * 2);
                        }

                        // The view's height is fixed to the box height and its width is capped
                        // with setMaxWidth; setLayoutParams is called so the new height is laid
                        // out.
                        LayoutParams initialLogoParams = (LayoutParams) rectangleLogoView.getLayoutParams();
                        initialLogoParams.height = targetMaxHeight;
                        rectangleLogoView.setLayoutParams(initialLogoParams);
                        rectangleLogoView.setMaxWidth(targetMaxWidth);
                        rectangleLogoView.setImageBitmap(resource);
                    }
                });
    }

    private Drawable getInitialBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(getContext().getResources().getColor(R.color.light_label_secondary));
        drawable.setCornerRadius(UIDeviceHelper.dpToPx(getContext(), 6));
        return drawable;
    }

    /**
     * Sets visibility for all four children on both branches, so the result of a previous bind
     * never remains on screen. The generation is taken first so that a pending square-logo load
     * from an earlier call sees a mismatch.
     */
    private void bindLogo(String brandId, GroupObject brandObj) {
        final int generation = ++bindGeneration;
        String rectangleLogoLeftPath = brandObj.getRectangleLogoLeft();
        String squareLogoPath = brandObj.getSquareLogo();
        Log.d("MXCompoundedLeftLogoView", "rectangleLogo={}, squareLogo={}", rectangleLogoLeftPath, squareLogoPath);
        // A rectangle-left path wins outright: only the rectangle view stays visible and the
        // method returns before any initial, name or square-logo handling. A null URL from
        // buildLogoUrl is still handed to the loader.
        if (!TextUtils.isEmpty(rectangleLogoLeftPath)) {
            rectangleLogoView.setVisibility(View.VISIBLE);
            squareLogoView.setVisibility(View.GONE);
            initialLogoView.setVisibility(View.GONE);
            brandNameView.setVisibility(View.GONE);
            String logoPath = buildLogoUrl(brandId, rectangleLogoLeftPath);
            loadRectangleLogo(logoPath);
            return;
        }

        // Initial-letter fallback: the badge and, if requested, the brand name are shown right
        // away so that something is visible while the square logo loads or if it never arrives.
        rectangleLogoView.setVisibility(View.GONE);
        squareLogoView.setVisibility(View.GONE);
        initialLogoView.setVisibility(View.VISIBLE);
        brandNameView.setVisibility(showBrandName ? View.VISIBLE : View.GONE);
        brandNameView.setText(brandObj.getDisplayName());
        initialLogoView.setText(getInitialText(brandObj));
        // A new rounded background drawable is created on each bind.
        initialLogoView.setBackground(getInitialBackgroundDrawable());

        if (!TextUtils.isEmpty(squareLogoPath)) {
            String logoPath = buildLogoUrl(brandId, squareLogoPath);
            // AUTOMATIC disk caching lets Glide choose what to cache based on where the image
            // comes from.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            if (isContextAlive(getContext())) {
                Glide.with(getContext())
                        .load(logoPath)
                        .apply(options)
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource,
                                                        @Nullable Transition<? super Drawable> transition) {
                                // Drops the image if loadLogo has rebound this view since the
                                // request started; without this check a slow earlier load could
                                // overwrite the current brand.
                                if (generation != bindGeneration) {
                                    return;
                                }
                                squareLogoView.setImageDrawable(resource);
                                // The badge is hidden only once the square image is in place,
                                // while the brand name keeps the visibility chosen above.
                                initialLogoView.setVisibility(View.GONE);
                                squareLogoView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                // ignore
                            }
                        });
            } else {
                Log.w("MXCompoundedLeftLogoView", "Context[{}] is already destroyed", getContext());
            }
        }
    }

    /**
     * Wrap the given {@code brandId} to {@link GroupObject} object
     * to load the logo.
     *
     * @param large If {@code large} is true, display large brand logo,
     *              otherwise will change the logo size according current screen.
     * @param brandId loads the logo of the given brand id, supports <b>NULL<b/>.
     *                If brand id is <b>NULL<b/>, loads its own brand Id.
     */
    public void loadLogo(boolean large, boolean showBrandName, String brandId) {
        // Both flags are stored before the asynchronous lookup because the callbacks, and the
        // Glide target inside them, read them later.
        this.large = large;
        this.showBrandName = showBrandName;
        // An empty or null brand id falls back to the client's base domain, so getUserById always
        // receives a non-empty id at this point.
        if (TextUtils.isEmpty(brandId)) {
            brandId = MEPClientInternal.getBaseDomain();
        }

        // Large mode caps the rectangle logo at 263 by 64 dp and keeps its aspect ratio. Outside
        // large mode these caps are not set here; the loader sizes the view per bitmap instead.
        if (large) {
            rectangleLogoView.setMaxWidth(UIDeviceHelper.dpToPx(getContext(),
                    263));
            rectangleLogoView.setMaxHeight(UIDeviceHelper.dpToPx(getContext(),
                    64));
            rectangleLogoView.setAdjustViewBounds(true);
        }
        LayoutParams layoutParams = (LayoutParams) rectangleLogoView.getLayoutParams();
        // A horizontal bias of 0 pushes the rectangle logo to the start edge within its
        // constraints.
        layoutParams.horizontalBias = 0;
        rectangleLogoView.setLayoutParams(layoutParams);
        // Clears any color filter left from an earlier use so the logo draws in its own colors.
        rectangleLogoView.setColorFilter(null);

        // Copied into an effectively final local because the anonymous callback cannot capture the
        // reassigned parameter.
        String finalBrandId = brandId;
        MepCoreManager.getInstance().getUserManager().getUserById(brandId, new ResultCallback2<GroupObject>() {
            @Override
            public void onResult(GroupObject bizObject) {
                bindLogo(finalBrandId, bizObject);
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                // use user's brand object
                GroupObject userObj = MepCoreManager.getInstance().getUserManager().getCurrentUser();
                bindLogo(finalBrandId, userObj);
            }
        });
    }
}
