/*
 * Shows one brand logo image inside this ConstraintLayout, picking between the rectangle-left,
 * square and white rectangle logo paths from the gravity, the square flag and the dark theme.
 * loadLogo stores the flags, applies gravity and size limits, and fetches the brand object
 * asynchronously. bindLogo either loads the chosen path from the business server or shows an
 * initial-letter drawable. When the bitmap arrives, the loader sets padding and a background
 * according to the square flag and then sizes the view from the bitmap's pixel dimensions. The
 * brand name view is hidden on every path here.
 */
package com.belrazo.mepsdk.widget;

import app.binder.ResultCallback2;

import app.common.BinderManager;

import app.core2.ApplicationDelegate;

import app.collab.MepCoreManager;

import app.meet.client.MEPClientInternal;

import app.model.GroupObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.ui.branding.widget.AdaptionSizeTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

/**
 * This view displays the logo if exists, otherwise display the initial of brand name.
 */
public class MXCompoundedLogoView extends ConstraintLayout {

    private ImageView logoView;

    /**
     * Context from construction, used to build the initial-letter drawables when the brand has no
     * logo path.
     */
    private Context logoContext;

    private boolean large = false;

    /**
     * Set by loadLogo; it picks the square logo path in bindLogo and the padded, backgrounded
     * style in the loader.
     */
    private boolean squareLogo = true;
    /**
     * The paddings are rewritten by the loader on every result (16 by 10 dp for square logos, 0
     * otherwise) and must be set before applyLogoPadding and the sizing math read them.
     */
    private int horizontalPadding = 0;
    private int verticalPadding = 0;

    private AdaptionSizeTextView brandNameView;

    public MXCompoundedLogoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Converts the current dp padding fields to pixels and applies them on all four sides over the
     * logo background. cropToPadding clips the image to the area inside the padding.
     */
    private void applyLogoPadding(ImageView logoView) {
        logoView.setCropToPadding(true);

        Context context = logoView.getContext();
        final int horizontalPaddingInPx = UIDeviceHelper.dpToPx(context, horizontalPadding);
        final int verticalPaddingInPx = UIDeviceHelper.dpToPx(context, verticalPadding);
        logoView.setPadding(horizontalPaddingInPx, verticalPaddingInPx,
                horizontalPaddingInPx, verticalPaddingInPx);
        logoView.setBackgroundResource(R.drawable.logo_view_bg);
        logoView.setAdjustViewBounds(true);
    }

    private void initViews(Context context) {
        logoContext = context;
        LayoutInflater.from(context).inflate(R.layout.partial_compounded_logo_view, this);
        logoView = findViewById(R.id.iv_logo);
        brandNameView = findViewById(R.id.tv_brand_name);

        // On Android 10 and higher this stops the system's forced dark mode from recoloring the
        // logo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logoView.setForceDarkAllowed(false);
        }
    }

    private void loadLogoUri(Uri logoUri) {
        // The bitmap is requested as a Bitmap so its pixel size can pick the display bounds. The
        // listener's false returns let Glide continue to the target.
        Glide.with(this)
                .asBitmap()
                .load(logoUri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })

                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        // The padding fields are set before the sizing math below reads them.
                        // Square logos get 16 dp horizontal and 10 dp vertical padding with the
                        // logo background; other logos get no padding and no background.
                        if (squareLogo) {
                            horizontalPadding = 16;
                            verticalPadding = 10;
                            applyLogoPadding(logoView);
                        } else {
                            horizontalPadding = 0;
                            verticalPadding = 0;
                            logoView.setPadding(0, 0, 0, 0);
                            logoView.setBackground(null);
                        }

                        // In large mode the 263 by 64 dp caps from loadLogo already bound the
                        // view, so the bitmap is applied without resizing.
                        if (large) {
                            logoView.setImageBitmap(resource);
                            return;
                        }
                        int bitmapWidth = resource.getWidth();
                        int bitmapHeight = resource.getHeight();
                        // Worked sizes: a square logo gets a box of 229+32 = 261 dp by 28+20 = 48
                        // dp, and a non-square one gets 229 by 28 dp. A bitmap of exactly 453 by
                        // 174 pixels instead gets 183 by 78 dp when square, or 151 by 58 dp
                        // otherwise.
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

                        // The height is fixed to the box height and the width capped with
                        // setMaxWidth; setLayoutParams makes the new height take effect.
                        LayoutParams initialLogoParams =
                                (LayoutParams) logoView.getLayoutParams();
                        initialLogoParams.height = targetMaxHeight;
                        logoView.setLayoutParams(initialLogoParams);
                        logoView.setMaxWidth(targetMaxWidth);
                        logoView.setImageBitmap(resource);
                    }
                });
    }

    /**
     * Chooses a logo path, then either loads it or falls back to an initial-letter drawable. The
     * logo view is shown and the brand name hidden on both paths.
     */
    private void bindLogo(GroupObject brandObj, int gravity) {
        String logoPath;
        // The mask test requires both bits of Gravity.LEFT, so LEFT and START, whose value
        // contains those bits, select the rectangle-left logo, while CENTER_HORIZONTAL or RIGHT
        // alone do not.
        if ((Gravity.LEFT & gravity) == Gravity.LEFT) {
            logoPath = brandObj.getRectangleLogoLeft();
        } else if (this.squareLogo) {
            logoPath = brandObj.getSquareLogo();
        } else {
            // Non-square, non-left logos use the white rectangle logo in dark theme on Android 10
            // and higher, and the square logo otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(getContext())) {
                logoPath = brandObj.getWhiteRectangleLogo();
                // Multiplying each color channel by 0 and adding 255 turns every drawn RGB channel
                // to full white; loadLogo clears this filter before each bind.
                logoView.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));
            } else {
                logoPath = brandObj.getSquareLogo();
            }
        }
        if (!TextUtils.isEmpty(logoPath)) {
            logoView.setVisibility(View.VISIBLE);
            brandNameView.setVisibility(View.GONE);

            // The server base URL and the stored path are joined directly with no separator, so
            // any slash between them must come from one of the two strings.
            String serverBaseUrl = ApplicationDelegate.getInstance()
                    .getBizServerFactory().getServer().getBaseUrl();
            Uri logoUri = Uri.parse(serverBaseUrl + logoPath);
            loadLogoUri(logoUri);
            return;
        }

        // With no logo path, the view gets a generated background and an initial-letter drawable,
        // and no network load is made.
        logoView.setBackgroundDrawable(BinderManager.getBackgroundDrawable(logoContext, logoView));
        logoView.setImageDrawable(BinderManager.getInitialLogoDrawable(logoContext, brandObj));
        logoView.setVisibility(View.VISIBLE);
        brandNameView.setVisibility(View.GONE);
    }

    private void setTextGravity(int gravity) {
        brandNameView.setGravity(gravity);
    }

    /**
     * Only a gravity that passes the LEFT mask test changes the logo's bias, setting it to 0 to
     * pin the logo to the start; for other gravities the existing bias is kept.
     */
    private void setLogoGravity(int gravity) {
        if ((Gravity.LEFT & gravity) == Gravity.LEFT) {
            LayoutParams logoLayoutParams = (LayoutParams) logoView.getLayoutParams();
            logoLayoutParams.horizontalBias = 0;
            logoView.setLayoutParams(logoLayoutParams);
        }
    }

    /**
     * Wrap the given {@code brandId} to {@link GroupObject} object
     * to load the logo.
     *
     * @param gravity        Gravity of the logo and the brand name
     * @param large          If {@code large} is true, display large brand logo,
     *                       otherwise will change the logo size according current screen.
     * @param isSquareLogo   whether square logo
     * @param brandId        loads the logo of the given brand id, supports <b>NULL<b/>.
     *                       If brand id is <b>NULL<b/>, loads its own brand Id.
     */
    public void loadLogo(int gravity, boolean large, boolean isSquareLogo, String brandId) {
        // The flags are stored before the asynchronous lookup because bindLogo and the Glide
        // target read them later.
        this.large = large;

        this.squareLogo = isSquareLogo;
        // An empty or null brand id falls back to the client's base domain.
        if (TextUtils.isEmpty(brandId)) {
            brandId = MEPClientInternal.getBaseDomain();
        }

        if (large) {
            logoView.setMaxWidth(UIDeviceHelper.dpToPx(getContext(),
                    263));
            logoView.setMaxHeight(UIDeviceHelper.dpToPx(getContext(),
                    64));
            logoView.setAdjustViewBounds(true);
        }
        // Gravity is applied to the text and the logo position now, before the brand object
        // arrives.
        setTextGravity(gravity);
        setLogoGravity(gravity);
        // Clears any dark-theme lighting filter from an earlier bind so a new logo is not tinted
        // white by mistake.
        logoView.setColorFilter(null);

        MepCoreManager.getInstance().getUserManager().getUserById(
                brandId, new ResultCallback2<GroupObject>() {
                    @Override
                    public void onResult(GroupObject bizObject) {
                        bindLogo(bizObject, gravity);
                    }

                    @Override
                    public void onError(int errorCode, String errorDescription) {
                        // use user's brand object
                        GroupObject userObj = MepCoreManager.getInstance().getUserManager().getCurrentUser();
                        bindLogo(userObj, gravity);
                    }
                });
    }
}
