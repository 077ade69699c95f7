/*
 * Hosts the SDK's main dashboard screen: an app bar with a brand logo or name and profile, search
 * and mentions buttons, above a scroll area that holds a DashboardFragment. onCreate inflates the
 * layout, styles the logo by the group's online-billing flag, picks an optional header image and
 * installs the scroll, offset and insets listeners. Logo loading ends in setLogoBitmap, which
 * re-arms a one-shot layout listener that measures the app bar. With a header image, the fragment
 * reports its height into headerOffset; that height and the measured app-bar bottom size the
 * background image and drive the toolbar's fade as the content scrolls. onStart and onStop pair
 * the mentions observers and, on tablets, a ten-second badge refresh. EventBus payloads can close
 * the screen, restyle the logo or change the team unread state.
 */
package com.belrazo.mepsdk.internal.dashboard;

import app.mvp.MxActivity;

import parcel.ParcelUtils;

import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import app.common.AppInfo;
import app.common.MeetLinkHandler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.belrazo.binder.ui.branding.widget.AdaptionSizeTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.dashboard.DashboardFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.model.EntityBase;
import app.model.GroupObject;
import app.model.Feed2;

import app.config.ChatSettingsStore;

import app.core2.ApplicationDelegate;

import app.collab.MepCoreManager;

import app.chatdata.Resource;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.Tag;

import app.image.BitmapFiles;
import app.image.ViewModelFactory;

import app.helper.LogReporter;
import app.helper.UpgradeDialogHelper;

import app.task.DeviceHelper;

import com.belrazo.binder.ui.meet.EventBusHelper;
import app.events2.Payload;

import app.events3.EventCallback;
import app.events3.EventHandler;

import app.livechat.MEPClientDelegate;

import app.binder.share.ShareIntentHandler;
import app.binder.share.ShareIntentHandler2;

import pin.presenter.PinController;

import app.mentions.MentionsListFragment;
import app.mentions.MentionsViewModel;

import theme.ThemeColors;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Default Dashboard activity for the SDK
 */
public class DashboardActivity extends MxActivity implements View.OnClickListener, View.OnLongClickListener, AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = "DashboardActivity";

    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ExtBadgeView badgeView;
    private View readDotView;
    private ImageButton profileButton;
    private ImageView logo;
    private AdaptionSizeTextView brandName;
    private NestedScrollView scrollView;
    private ImageView topBackground;
    /**
     * Set from the type-254 event payload; refreshBadge reads it so the read dot stays visible
     * while the team is unread.
     */
    private boolean myTeamUnread = false;
    /**
     * Pixel height given to the header background image: the larger of totalHeight and the image's
     * height when scaled to the screen width.
     */
    private int headerHeight = 0;
    /**
     * appBarBottom plus headerOffset, in pixels; the bottom edge the background image is aligned
     * to, and the distance over which the toolbar fades in.
     */
    private int totalHeight = 0;
    /**
     * Window Y of the app bar's bottom edge. It stays 0 until globalLayoutListener has measured
     * it, and updateHeaderLayout does nothing while it is 0.
     */
    private int appBarBottom = 0;
    /**
     * True only when a dashboard_header drawable could be used; it decides between the
     * scroll-driven header and a plain primary-colored app bar.
     */
    private boolean useHeaderImage = false;
    /**
     * Height reported by the DashboardFragment's height listener. Like appBarBottom, a value of 0
     * keeps updateHeaderLayout from acting.
     */
    private int headerOffset = 0;
    private View expandLayout;
    private ImageView expandLogo;
    private View closeView;


    /**
     * Repeating task started in onStart on tablets and cancelled in onStop; its background step
     * does nothing, and its success callback refreshes the badge.
     */
    private ThreadHelper.Task<Void> refreshTask;

    /**
     * Each new fragment height re-lays out the header, because the background image height depends
     * on it.
     */
    private void setHeaderOffset(int offset) {
        headerOffset = offset;
        updateHeaderLayout();
    }

    /**
     * One-shot listener: after a layout pass it records the app bar's bottom in window
     * coordinates, then removes itself so later layout passes don't repeat the work. setLogoBitmap
     * adds it again, so the app bar is re-measured after the logo may have changed its height.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int[] pos = new int[2];
            appBarLayout.getLocationInWindow(pos);
            appBarBottom = pos[1] + appBarLayout.getHeight();
            // Removal comes before updateHeaderLayout, which changes layout params and triggers
            // another layout pass; without it the listener would run again on that pass.
            appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            updateHeaderLayout();
        }
    };

    // Mention me
    private MentionsViewModel viewModel;

    /**
     * Receives the result of the notification-permission request made in onCreate. The grant
     * result is ignored; the session handler, if one exists, is only told its title changed, with
     * a null title.
     */
    private static void onPermissionResult(int grantResult) {
        PinController instance = MEPClientInternal.getSessionHandler();
        if (instance != null) {
            instance.onTitleChanged(null);
        }
    }

    /**
     * Keeps the header image in step with the scroll and fades the app bar to the primary color.
     * Example: totalHeight 600, appBarBottom 200, scrollY 200 gives 200/400 = 0.5, so 50 percent,
     * and 50/100*255 rounds to an alpha of 128.
     */
    private void updateToolbarAlpha() {
        int scrolledY = scrollView.getScrollY();
        topBackground.setTranslationY(-scrolledY);
        // True when scrollY is zero or negative, meaning the content sits at its top; the app bar
        // then has no background, so the header image shows through.
        if (-scrolledY >= 0) {
            appBarLayout.setBackground(null);
        } else {
            int alpha = (int) (Math.abs((float) scrolledY / (float) (totalHeight - appBarBottom)) * 100);
            // Caps the value at 100 percent once the scroll passes the fade distance (totalHeight
            // minus appBarBottom), so the alpha never exceeds 255.
            if (alpha > 100) alpha = 100;
            alpha = Math.round(alpha / 100f * 255f);
            int color = AndroidUtils.getPrimaryColor(this, Color.TRANSPARENT);
            appBarLayout.setBackgroundColor(color);
            appBarLayout.getBackground().setAlpha(alpha);
        }
    }

    /**
     * Notifies the meet link detected listener when started from the splash screen.
     *
     * @param context The Activity instance.
     */
    private void handleOpenInShare(@NonNull final Context context) {
        // An in-progress meet link takes priority, and only launches that came from the splash
        // screen notify the listener. onResume calls this on every resume, and onNewIntent updates
        // the intent it checks.
        if (MeetLinkHandler.getInstance().isProcessing()) {
            return;
        }
        if (!AppInfo.isFromSplash(getIntent())) {
            return;
        }
        MEPClientDelegate delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
        EventHandler<Activity> listener = delegate.getMeetLinkDetectedListener();
        if (listener != null) {
            listener.onValue(this);
        }
    }

    /**
     * Asks AccountManager for the total inactive badge count and shows it in one of two ways. When
     * the team is hidden on the dashboard, the count badge stays hidden and a plain dot shows if
     * the count is above zero or myTeamUnread is set. When the team is visible, the dot is hidden
     * and the count goes on the badge. Errors are ignored, so the views keep their last state.
     */
    private void refreshBadge() {
        AccountManager.getInstance().queryTotalInactiveBadgeNumber(new ResultCallback2<Integer>() {

            @Override
            public void onResult(Integer value) {
                Log.v(TAG, "Update badge number {}", value);
                GroupObject group = MepCoreManager.getInstance().getUserManager().getGroup();
                if (group.isTeamInDashboardHidden()) {
                    // hide badge if team is hidden
                    if (badgeView != null) {
                        badgeView.setVisibility(View.GONE);
                    }
                    if (readDotView != null) {
                        readDotView.setVisibility(value > 0 || myTeamUnread ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // if team is visible, hide the read dot
                    if (readDotView != null) {
                        readDotView.setVisibility(View.GONE);
                    }
                    if (badgeView != null) {
                        badgeView.setBadgeCount(value);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Height in pixels the drawable would have when scaled to the full screen width with its
     * aspect ratio kept. Example: a 540x300 drawable on a 1080-pixel-wide screen gives
     * 1080*300/540 = 600.
     */
    private int calcHeaderHeight(Drawable drawable) {
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        // The multiplication happens in float before the divide, so integer division does not
        // truncate the ratio.
        return (int) ((float) screenWidth * drawableHeight / drawableWidth);
    }

    /**
     * Shows the bitmap either in the wide expand layout or in the compact logo. Online-billing
     * groups always use the expand layout; other groups use it only when isWideLogo matches. The
     * layout listener is re-added even when the bitmap is null, such as when a file fails to
     * decode, so the app bar is measured again either way.
     */
    private void setLogoBitmap(Bitmap bitmap) {
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        if (bitmap != null) {
            if (isWideLogo(bitmap) || MepCoreManager.getInstance().getUserManager().getGroup().isOnlineBilling()) {
                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }

                expandLayout.setVisibility(View.VISIBLE);
                if (expandLogo != null) {
                    expandLogo.setImageBitmap(bitmap);
                }
            } else {
                if (logo != null) {
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageBitmap(bitmap);
                }

                if (expandLayout != null) {
                    expandLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Turns the brand name into a padded badge on the logo background, with the primary color as
     * its text color; used only for online-billing groups.
     */
    private void styleBrandName(TextView tv) {
        int padding = UIDeviceHelper.dpToPx(this, 16.0F);
        int topPadding = UIDeviceHelper.dpToPx(this, 10.0F);
        tv.setPadding(padding, topPadding, padding, topPadding);
        tv.setBackgroundResource(R.drawable.logo_view_bg);
        int oppositeColor = AndroidUtils.getPrimaryColor(this, Color.TRANSPARENT);
        tv.setTextColor(oppositeColor);
    }

    /**
     * Pads the logo inside the logo background and caps it at 167x64 dp. adjustViewBounds lets the
     * view shrink to the bitmap's aspect ratio within those caps, and cropToPadding keeps the
     * image clear of the padded border.
     */
    private void styleLogo(ImageView iv, int paddingInDp, int topPaddingInDp) {
        iv.setCropToPadding(true);
        int padding = UIDeviceHelper.dpToPx(this, paddingInDp);
        int topPadding = UIDeviceHelper.dpToPx(this, topPaddingInDp);
        iv.setPadding(padding, topPadding, padding, topPadding);
        iv.setBackgroundResource(R.drawable.logo_view_bg);
        int maxHeight = UIDeviceHelper.dpToPx(this, 64.0F);
        int width = UIDeviceHelper.dpToPx(this, 167.0F);
        iv.setMaxWidth(width);
        iv.setMaxHeight(maxHeight);
        iv.setAdjustViewBounds(true);
    }

    /**
     * BitmapFactory.decodeFile returns null when the file can't be decoded; setLogoBitmap then
     * changes no visibility.
     */
    private void loadLogoFromFile(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        setLogoBitmap(bitmap);
    }

    /**
     * Takes the logo path from ChatSettingsStore.getPrivacyUrl. A non-empty path is decoded at
     * once. With an empty path, online-billing groups first hide both logo views, and a download
     * listener is handed to removeAccessListener. A completed download with a local path loads
     * that file; an error falls back to updateBrandName.
     */
    private void loadLogo() {
        // Load main logo
        String rectMainLogoPath = ChatSettingsStore.getInstance().getPrivacyUrl();
        if (TextUtils.isEmpty(rectMainLogoPath)) {
            // hide the logo
            if (MepCoreManager.getInstance().getUserManager().getGroup().isOnlineBilling()) {
                if (expandLayout != null) {
                    expandLayout.setVisibility(View.GONE);
                }

                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }
            }
            ChatSettingsStore.getInstance().removeAccessListener(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete2(String fileName, String localPath) {
                    if (localPath != null) {
                        loadLogoFromFile(localPath);
                    }
                }

                @Override
                public void onError10(String fileName, int errorCode, String errorMessage) {
                    Log.e("OnDownloadListener", "downloadColoredRectMainLogo errorCode=" + errorCode + ",errorMessage=" + errorMessage);
                    updateBrandName();
                }

                @Override
                public void onProgress(String fileName, long read, long total) {
                }
            });
        } else {
            loadLogoFromFile(rectMainLogoPath);
        }
    }

    /**
     * Does nothing when isDark is false. Otherwise it only picks light or dark status-bar icons
     * from the lightness of the given color; the bar's own color is not set here, because onCreate
     * draws edge to edge.
     */
    private void setStatusBarColor(int color, boolean isDark) {
        Window window = getWindow();
        if (isDark) {
            WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, window.getDecorView());
            wic.setAppearanceLightStatusBars(ThemeColors.isLightColor(color));
        }
    }

    /**
     * Runs only after both inputs are known: appBarBottom from the layout listener and
     * headerOffset from the fragment. Either may arrive first, so both call this.
     */
    private void updateHeaderLayout() {
        if (appBarBottom != 0 && headerOffset != 0) {
            totalHeight = appBarBottom + headerOffset;
            Drawable drawable = topBackground.getDrawable();
            // A background image taller than the area is given a negative top margin so that its
            // bottom edge still lines up with totalHeight. Example: totalHeight 600 and an image
            // height of 800 give a margin of -200, cropping 200 pixels off its top.
            if (calcHeaderHeight(drawable) > totalHeight) {
                // the background image is taller than the header area
                headerHeight = calcHeaderHeight(drawable);
            } else {
                headerHeight = totalHeight;
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
            lp.setMargins(0, totalHeight - headerHeight, 0, 0);
            topBackground.setLayoutParams(lp);
            topBackground.invalidate();
        }
    }

    /**
     * With no white rectangle logo, the group's display name stands in. Online-billing groups draw
     * the name into a bitmap, at size 174 in the primary color, and treat it as the logo. Other
     * groups hide both logo views and show the name as text. When a white rectangle logo exists,
     * the text name is hidden.
     */
    private void updateBrandName() {
        // Fetch brand name
        GroupObject group = MepCoreManager.getInstance().getUserManager().getGroup();
        if (TextUtils.isEmpty(group.getWhiteRectangleLogo())) {
            // If no corporate logo, always show name
            if (group.isOnlineBilling()) {
                Bitmap bitmap = BitmapFiles.createTextBitmap(174.0F, AndroidUtils.getPrimaryColor(this, Color.TRANSPARENT), group.getDisplayName());
                setLogoBitmap(bitmap);
            } else {
                if (expandLayout != null) {
                    expandLayout.setVisibility(View.GONE);
                }

                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }

                brandName.setVisibility(View.VISIBLE);
                brandName.setText(group.getDisplayName());
            }
        } else {
            brandName.setVisibility(View.GONE);
        }
    }

    public static Intent getStartIntent(@NonNull Context context) {
        Bundle args = new Bundle();
        return createIntent(context, null, args);
    }

    /**
     * A given intent is copied and retargeted, so its extras and flags carry over. The class comes
     * from Navigator.resolveActivityClass, so it can be a replacement activity rather than
     * DashboardActivity itself.
     */
    public static Intent createIntent(@NonNull Context context, @Nullable Intent intent, @Nullable Bundle args) {
        Intent dashboardIntent;
        if (intent == null) {
            dashboardIntent = new Intent(context, Navigator.resolveActivityClass(DashboardActivity.class));
        } else {
            dashboardIntent = new Intent(intent);
            dashboardIntent.setClass(context, Navigator.resolveActivityClass(DashboardActivity.class));
        }

        // Starting an activity from an Application context, which is not an Activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        dashboardIntent.putExtras(args);
        return dashboardIntent;
    }

    /**
     * A "from_tag" of "signup" later makes onCreate build the DashboardFragment in register mode;
     * an empty or null tag adds no extra.
     */
    public static Intent createIntentWithTag(@NonNull Context context, @Nullable String tag) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(tag)) {
            args.putString("from_tag", tag);
        }

        return createIntent(context, null, args);
    }

    /**
     * Treats the logo as wide when its width/height ratio is closer to benchmarkWidth than to
     * benchmarkHeight. Example: a 300x100 bitmap has ratio 3.0; |3.0-2.603| = 0.40 is below
     * |3.0-8.179| = 5.18, so it is wide. Ratios above the midpoint of the two, about 5.39, are
     * not.
     */
    private boolean isWideLogo(Bitmap bitmap) {
        final float benchmarkWidth = 2.6034484F;
        final float benchmarkHeight = 8.178572F;
        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        return Math.abs(ratio - benchmarkWidth) < Math.abs(ratio - benchmarkHeight);
    }

    @Override
    protected void onCloseRequested() {
        // An app-supplied close listener replaces the default behavior, and the activity is then
        // left open for that listener to handle.
        MEPClientDelegate delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
        EventCallback<Void> cancelListener = delegate.getCloseButtonListener();
        if (cancelListener != null) {
            cancelListener.onItemClick(toolbar, null);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the request code passed to both share-intent handlers in onCreate. Any result for
        // it finishes this activity. Only RESULT_OK with data waits for the online state and then
        // opens the chosen chat.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK && data != null) {
                MyProfile interactor = MyProfileInteractorImpl.getInstance();
                interactor.observeOnline(online -> handleOpenInBinder(data, online));
            }
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back and SDK-search buttons are hidden in onCreate, so these branches serve only
        // when a layout or caller makes them visible.
        if (id == R.id.btn_back) {
            Log.i(TAG, "onClick: close button tapped");
            getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.btn_profile) {
            MyProfile interactor = MyProfileInteractorImpl.getInstance();
            startActivity(ProfileDetailsActivity.createExternalIntent(this, interactor.getPermissions()));
        } else if (id == R.id.btn_search_app || id == R.id.btn_search_sdk) {
            new OpenGlobalSearch(this, null).run(null);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        MyProfile interactor = MyProfileInteractorImpl.getInstance();
        // The upgrade screen is started before super.onCreate, and this activity still goes on to
        // build its own UI underneath it.
        if (interactor.getUpgradeState() == MyProfile.UpgradeState.UPGRADING) {
            Intent intent = DataUpgradingActivity.createIntent(this);
            startActivity(intent);
        }
        super.onCreate(savedInstanceState);

        UpgradeDialogHelper.getInstance().register();

        // Lets content draw behind the system bars; applyWindowInsets then pads the app bar by the
        // bar sizes.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.setContentView(R.layout.wl_activity_dashboard_main);

        // The factory comes from getOrCreateInstance on the Application, so mention state is
        // shared through that factory rather than created per screen.
        viewModel = new ViewModelProvider(this, ViewModelFactory.getOrCreateInstance(getApplication())).get(MentionsViewModel.class);
        logo = findViewById(R.id.iv_logo);
        brandName = findViewById(R.id.tv_brand_name);
        expandLayout = findViewById(R.id.layout_expand);
        closeView = findViewById(R.id.include_toolbar_close);
        expandLogo = findViewById(R.id.iv_logo_expand);

        GroupObject group = MepCoreManager.getInstance().getUserManager().getGroup();
        // Online-billing groups get framed logos and a badge-styled name; other groups only tint
        // the name with the on-primary color. The type-253 event repeats this choice.
        if (group != null && group.isOnlineBilling()) {
            styleLogo(logo, 8, 4);
            styleLogo(expandLogo, 16, 10);
            styleBrandName(brandName);
        } else {
            int oppositeColor = AndroidUtils.getOnPrimaryColor(this, Color.TRANSPARENT);
            brandName.setTextColor(oppositeColor);
        }

        appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);
        // The app bar must be assigned before loadLogo, because setLogoBitmap registers this
        // listener on it.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        loadLogo();

        // Fetch brand name
        updateBrandName();

        collapsingToolbar = findViewById(R.id.collapsing_bar);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ImageButton backButton = findViewById(R.id.btn_back);
        ImageButton searchAppButton = findViewById(R.id.btn_search_app);
        ImageButton searchSdkButton = findViewById(R.id.btn_search_sdk);
        profileButton = findViewById(R.id.btn_profile);
        badgeView = findViewById(R.id.tv_account_badge);
        readDotView = findViewById(R.id.tv_account_read_dot);
        // These fields are declared further down with the other mention members.
        mentionsButton = findViewById(R.id.btn_entry_mentions);
        mentionsIndicator = findViewById(R.id.iv_entry_mentions_indicator);


        int iconColor = AndroidUtils.getOnPrimaryColor(this, Color.TRANSPARENT);
        searchAppButton.setVisibility(View.VISIBLE);
        searchAppButton.setColorFilter(iconColor);
        searchAppButton.setOnClickListener(this);
        profileButton.setVisibility(View.VISIBLE);
        profileButton.setOnClickListener(this);
        profileButton.setOnLongClickListener(this);
        profileButton.setColorFilter(iconColor);

        badgeView.setVisibility(View.GONE);
        readDotView.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        searchSdkButton.setVisibility(View.GONE);

        // Navigate to mentions fragment
        mentionsButton.setImageTintList(ColorStateList.valueOf(iconColor));
        mentionsButton.setOnClickListener((v) -> openMentions(v));
        mentionsIndicator.setStrokeColor(ColorStateList.valueOf(iconColor));

        topBackground = findViewById(R.id.iv_top_background);
        Drawable drawable = null;
        // A header image is used only when the site name is disabled and dashboard_header is a
        // valid image. On Android 10 and above in dark theme, dashboard_header_dark replaces it
        // when that resource is valid too.
        if (!AndroidUtils.isSiteNameEnabled(DashboardActivity.this)) {

            int resId = R.drawable.dashboard_header;
            if (AndroidUtils.isResourceImageInvalid(DashboardActivity.this, resId)) {
                useHeaderImage = false;
            } else {
                drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
                useHeaderImage = true;
            }

            if (useHeaderImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(this)) {
                int darkResId = R.drawable.dashboard_header_dark;
                if (!AndroidUtils.isResourceImageInvalid(DashboardActivity.this, darkResId)) {
                    // dashboard_header_dark is available
                    drawable = ResourcesCompat.getDrawable(getResources(), darkResId, null);
                }
            }
        }
        scrollView = findViewById(R.id.scrollView_dashboard);
        // With a header image, the app bar and collapsing scrim start clear and the scroll
        // listener fades in the color. Without one, the app bar is solid primary and the
        // status-bar icons follow that color.
        if (useHeaderImage) {
            appBarLayout.setBackground(null);
            collapsingToolbar.setContentScrim(null);
            topBackground.setImageDrawable(drawable);
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
            setStatusBarColor(Color.TRANSPARENT, false);
        } else {
            int color = AndroidUtils.getPrimaryColor(this, Color.TRANSPARENT);
            appBarLayout.setBackgroundColor(color);
            setStatusBarColor(color, true);
        }

        ViewGroup rootLayout = findViewById(R.id.layout_root);
        // The root's padding from the layout is captured once, so repeated inset dispatches add
        // the system bars to the same base instead of stacking up.
        Rect rootPadding = new Rect(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(), rootLayout.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyWindowInsets(rootPadding, v, insets));

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dashboardFragment = fragmentManager.findFragmentById(R.id.layout_fragment);
        // After recreation the fragment manager restores the existing fragment; a new one is added
        // only on first creation, so there is never a duplicate.
        if (dashboardFragment == null) {
            Intent intent = getIntent();
            boolean isRegister = false;
            if (intent != null) {
                String fromTag = intent.getStringExtra("from_tag");
                isRegister = "signup".equals(fromTag);
            }

            dashboardFragment = DashboardFragment.newInstance(isRegister, true, false);
            fragmentManager.beginTransaction()
                    .add(R.id.layout_fragment, dashboardFragment, DashboardFragment.TAG).commit();
        }

        // The height listener is attached on every create, including when the fragment is
        // restored, because the listener does not survive recreation.
        if (useHeaderImage) {
            DashboardFragment fragment = (DashboardFragment) dashboardFragment;
            fragment.setHeightListener((e) -> setHeaderOffset(e));
        }

        UpgradeDialogHelper.getInstance().checkForceUpgrade(this);

        ShareIntentHandler.handleViewIntent(this, 9, getIntent());
        ShareIntentHandler2.handleShareIntent(this, 9, getIntent());

        // From Android 13, notifications need a runtime permission; it is requested only while
        // they are disabled for the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!AndroidUtils.areNotificationsEnabled(DashboardActivity.this, ApplicationDelegate.getInstance().getPackageName())) {
                permissionHelper.requestByCode(this, 20300, grantResult -> onPermissionResult(grantResult));
            }
        }

        EventBusHelper.register(this);
    }

    @Override
    protected void onDestroy() {
        UpgradeDialogHelper.getInstance().unregister();

        // The offset listener holds this activity, so it is removed before the activity is
        // destroyed; the upgrade helper's registration from onCreate is undone first.
        appBarLayout.removeOnOffsetChangedListener(this);
        super.onDestroy();

        EventBusHelper.unregister(this);
    }

    @Override
    public boolean onLongClick(View v) {
        LogReporter.sendLogs(this);
        // Returns false so the long click is not consumed; sending logs does not stop other
        // long-click handling.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent, so getIntent in onResume and handleOpenInShare see it rather
        // than the launch intent.
        super.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleOpenInShare(this);
    }

    /**
     * Opens the chat for the binder carried in the result intent, passing along any share text.
     * Nothing happens when no binder is present. The online flag is unused, and null is returned
     * as the Kotlin Unit result of the callback.
     */
    private Unit handleOpenInBinder(@NonNull Intent intent, Boolean online) {
        String textToSend = intent.getStringExtra("extra_open_in_share_text");
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(intent.getParcelableExtra("extra_open_in_binder"));
        if(binderVO != null) {
            Context context = DashboardActivity.this;
            Intent chatIntent = OpenChat.ChatActivity.createIntent(context, binderVO,  textToSend);
            OpenChat.ChatActivity.launch(this, chatIntent);
        }
        return null;
    }

    // Mention me
    private final MessageQueue.IdleHandler mentionIdleHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            viewModel.fetchLatestUpdatedTime();
            return false;
        }
    };
    private ImageButton mentionsButton;
    private ShapeableImageView mentionsIndicator;

    private final Observer<Resource<List<Feed2>>> mentionListObserver =
            (list) -> onMentionListChanged(list);
    /**
     * Shows the mentions indicator when the server's latest mention time is newer than the one
     * saved in the "Mention_List_Last_Timestamp" tag. A missing tag counts as 0, so any positive
     * latest time shows it. The tag value must parse as a decimal long.
     */
    private final Observer<Resource<Long>> lastTimestampObserver = new Observer<Resource<Long>>() {
        @Override
        public void onChanged(Resource<Long> resource) {
            if (resource != null && resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
                long latestSince = resource.getData();
                Tag tag = MyProfileInteractorImpl.getInstance().findTag("Mention_List_Last_Timestamp");
                long myLatestTimestamp = tag == null ? 0 : Long.parseLong(tag.getValue());
                boolean hasNew = myLatestTimestamp < latestSince;
                if (mentionsIndicator != null) {
                    mentionsIndicator.setVisibility(hasNew ? View.VISIBLE : View.GONE);
                }
            }
        }
    };

    /**
     * Removing before adding keeps at most one pending idle fetch, however many updates arrive
     * before the queue goes idle.
     */
    private void checkMentionMe() {
        Log.d(TAG, "checkMentionMe()");
        Looper.myQueue().removeIdleHandler(mentionIdleHandler);
        Looper.myQueue().addIdleHandler(mentionIdleHandler);
    }

    private void onMentionListChanged(Resource res) {
        Log.d(TAG, "Mention list updated.");
        checkMentionMe();
    }

    private void openMentions(View v) {
        UIDeviceHelper.startStackActivityWithTag(this, Navigator.getActivityClass(8), MentionsListFragment.class.getName(), null, "MentionsListFragment");
    }

    /**
     * All scroll positions feed updateToolbarAlpha, which reads the current scroll itself, so the
     * passed coordinates are ignored.
     */
    private void onScrollChanged(NestedScrollView clickView, int x, int y, int oldX, int oldY) {
        updateToolbarAlpha();
    }

    /**
     * The app bar gets the system-bar insets on top, added to the root's saved left, right and
     * bottom padding; the root's own top padding is not reused. Returning CONSUMED stops the
     * insets from reaching child views.
     */
    private WindowInsetsCompat applyWindowInsets(Rect rootPadding, View v, WindowInsetsCompat insets) {
        Insets systemInsets =
                insets.getInsets(WindowInsetsCompat.Type.systemBars());
        appBarLayout.setPadding(rootPadding.left + systemInsets.left,
                systemInsets.top,
                rootPadding.right + systemInsets.right,
                rootPadding.bottom + systemInsets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /** The dashboard shows the ongoing-meet banner at its top: bring the header back into view. */
    public void onOngoingMeetStarted() {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, true);
        }
        scrollToTop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only tablets poll the badge: the first run is immediate, then one every 10 seconds until
        // onStop cancels it. The tablet check must give the same answer in onStop for the cancel
        // to happen.
        if (DeviceHelper.isTabletFor(this)) {
            refreshTask = new ThreadHelper.Task<Void>() {
                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }

                @Override
                public void onSuccess(Void response) {
                    refreshBadge();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFail(Throwable t) {
                }
            };
            ThreadHelper.executeByCpuAtFixRate(refreshTask, 0L, 10L, TimeUnit.SECONDS);
        }

        // Mention me
        viewModel.getAllFeeds().observe(this, mentionListObserver);
        viewModel.getLatestTime().observe(this, lastTimestampObserver);

        viewModel.refresh();
        checkMentionMe();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DeviceHelper.isTabletFor(this)) {
            ThreadHelper.cancel(refreshTask);
        }

        // Mention me
        viewModel.getAllFeeds().removeObserver(mentionListObserver);
        viewModel.getLatestTime().removeObserver(lastTimestampObserver);
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        int type = payload.getType();
        // 252 finishes the screen; 253 restyles and reloads the logo and brand name for the
        // current billing state; 254 carries a boolean team-unread flag in its data.
        if (type == 252) {
            Log.i(TAG, "onReceive: ACTION_HIDE_MAIN_WINDOW");
            finish();
        } else if (type == 253) {
            boolean isOnlineBilling = MepCoreManager.getInstance().getUserManager().getGroup().isOnlineBilling();
            Log.i(TAG, "onReceive: ACTION_SHOW_COLOR_MAIN_LOGO==" + isOnlineBilling);
            if (isOnlineBilling) {
                styleLogo(logo, 8, 4);
                styleLogo(expandLogo, 16, 10);
                styleBrandName(brandName);
            } else {
                int oppositeColor = AndroidUtils.getOnPrimaryColor(this, Color.TRANSPARENT);
                brandName.setTextColor(oppositeColor);
            }
            loadLogo();
            updateBrandName();
        } else if (type == 254) {
            Log.i(TAG, "onReceive: ACTION_SHOW_MY_TEAM_UNREAD_COUNT");
            // The payload data must be a Boolean, because it is cast and unboxed.
            myTeamUnread = (boolean) payload.getData();
            if (myTeamUnread) {
                // hide the badge view if my team is unread
                if (badgeView != null) {
                    badgeView.setVisibility(View.GONE);
                }
                if (readDotView != null) {
                    readDotView.setVisibility(View.VISIBLE);
                }
            } else {
                // When the team is no longer unread, refreshBadge decides between the badge and
                // the dot from the current count.
                refreshBadge();
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
        // A range of 0 means the app bar cannot collapse; returning early also avoids dividing by
        // it.
        int abs = Math.abs(verticalOffset);
        int range = appBar.getTotalScrollRange();
        if (range == 0) {
            return;
        }
        // scale down to 50% at most
        float traslation = 1.0f - (float) abs / range / 2;

        float value;
        // The floor of 0.5 is met only at full collapse, so the expand logo is never drawn below
        // half size.
        if (traslation > 0.5) {
            value = traslation;
        } else {
            value = 0.5f;
        }
        expandLogo.setScaleX(value);
        expandLogo.setScaleY(value);
    }
}
