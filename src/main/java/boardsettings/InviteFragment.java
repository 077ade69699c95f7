/*
 * Runs the invite screen, which shows a join link and lets the user copy it, share it through apps
 * found on the device, open a QR view or start a send-invitation screen. onCreate reads
 * arg_invite_is_internal, creates an InvitePresenterImpl and calls setData on it. onViewCreated
 * binds every view and then calls attachView, which makes the presenter find or create a token and
 * report back through showEditor, setLabel, setEnabled and setFlag. showLoading keeps the
 * isLoading flag, and the share grid checks that flag before it acts. Internal mode adds a refresh
 * row whose tappable label asks for confirmation and then calls presenter.refresh.
 */
package boardsettings;

import app.cyneza.QuickConnectFragment;
import app.core2.ApplicationDelegate;
import app.events2.EventBus;
import app.events2.Payload;
import app.image.DateTextFormatter;
import app.image.ImePadding;
import app.image.SnackbarUtils;
import app.meet.client.MEPClientInternal;
import app.mvp.MxPresenterFragment;

import app.analytics.AnalyticsTracker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;

import theme.ThemeColors;

import dialog.AlertDialogBuilder;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.collab.MepCoreManager;

/**
 * Acts as the view for a BoardSettings presenter and receives its results through the
 * BoardSettingsEditor callbacks. Clicks on the copy button, the QR card and the send-invitation
 * row all arrive through the single onClick below.
 */
public class InviteFragment extends MxPresenterFragment<BoardSettings> implements View.OnClickListener, BoardSettingsEditor {
    private static final String LOG_TAG = "f";
    private Button copyButton;
    private TextView linkText;
    private View linkCard;
    private View invitationLayout;
    private View qrCard;
    private View rootView;
    private RecyclerView shareList;
    private ProgressBar refreshProgress;
    private TextView refreshText;
    /**
     * Written only by showLoading; while it is true, taps on the share grid are ignored.
     */
    private boolean isLoading;
    private TextView subtitleText;
    /**
     * Read once from the arguments in onCreate and false when there are none. It chooses team or
     * client wording, the analytics category and which views are shown.
     */
    private boolean isInternal;
    private TextView invitationSubtitle;

    /**
     * Picks one of four templates: internal or client first, then the brand title when it is
     * non-empty, otherwise the group name. The link shown on screen fills the last slot. For
     * example, an internal invite with an empty title uses the Portal template with the group
     * name.
     */
    private String buildInviteBody() {
        String body;
        String displayName = this.presenter.getDisplayName();
        String title = this.presenter.getTitle();
        if (this.isInternal) {
            if (!TextUtils.isEmpty(title)) return this.getString(R.string.Click_below_to_join_the_rest_of_your_team_on_x_y, new Object[]{title, this.linkText.getText()});
            return this.getString(R.string.Click_below_to_join_the_rest_of_your_team_on_the_x_Portal_y, new Object[]{displayName,
                    this.linkText.getText()});
        }
        if (!TextUtils.isEmpty(title)) {
            body = this.getString(R.string.Click_the_link_below_to_join_me_on_x_for_dedicated_support_and_service_y, new Object[]{title, this.linkText.getText()});
            return body;
        }
        return this.getString(R.string.Click_the_link_below_to_join_me_on_the_x_Portal_for_dedicated_support_and_service_y, new Object[]{displayName, this.linkText.getText()});
    }

    /**
     * Internal subjects combine the group name with the title. Client subjects use the current
     * user's full name from getSubtitle with the title, or with the group name when the title is
     * empty.
     */
    private String buildInviteSubject() {
        String subject = this.presenter.getDisplayName();
        String title = this.presenter.getTitle();
        if (this.isInternal) {
            subject = !TextUtils.isEmpty(title) ? this.getString(R.string.Join_the_rest_of_your_team_at_x_on_y, new Object[]{subject, title}) : this.getString(R.string.Join_the_rest_of_your_team_on_the_x_Portal, new Object[]{subject});
            return subject;
        }
        if (!TextUtils.isEmpty(title)) {
            subject = this.getString(R.string.x_has_invited_you_to_join_them_on_y, new Object[]{this.presenter.getSubtitle(), title});
            return subject;
        }
        subject = this.getString(R.string.x_has_invited_you_to_join_them_on_the_y_Portal, new Object[]{this.presenter.getSubtitle(), subject});
        return subject;
    }

    /**
     * Builds the tiles in a fixed order: email, SMS, two messaging apps, then More Options. Each
     * of the first four is added only when the device can handle it, so More Options is always
     * present and always last. The key string links each tile to its handler in
     * ShareAdapter.onShareItemClick.
     */
    private void setupShareOptions() {
        List<ShareItem> arrayList = new ArrayList<>();
        if (AndroidUtils.canHandleSendTo(this.getContext(), "mailto:")) {
            arrayList.add(new ShareItem(ApplicationDelegate.getString(R.string.Email), R.drawable.ic_share_mail, "email"));
        }
        if (AndroidUtils.canHandleSendTo(this.getContext(), "smsto:")) {
            arrayList.add(new ShareItem(ApplicationDelegate.getString(R.string.SMS), R.drawable.ic_share_sms, "sms"));
        }
        if (AndroidUtils.isPackageInstalled(this.getContext(), "com.whatsapp")) {
            arrayList.add(new ShareItem(ApplicationDelegate.getString(R.string.social_whatsapp), R.drawable.ic_share_whatsapp, "whatsapp"));
        }
        if (AndroidUtils.isPackageInstalled(this.getContext(), "com.tencent.mm")) {
            arrayList.add(new ShareItem(ApplicationDelegate.getString(R.string.social_wechat), R.drawable.ic_share_wechat, "wechat"));
        }
        arrayList.add(new ShareItem(ApplicationDelegate.getString(R.string.More_Options), R.drawable.ic_share_more, "more_options"));
        // Three columns, so the full set of five tiles fills two rows.
        this.shareList.setLayoutManager(new GridLayoutManager(this.getContext(), 3));
        ShareAdapter shareAdapter = new ShareAdapter();
        shareAdapter.setItems(arrayList);
        this.shareList.setAdapter(shareAdapter);
    }

    /**
     * Positive button of the refresh confirmation; it does nothing when no presenter is set.
     */
    private void onRefreshConfirmed(DialogInterface dialogInterface, int which) {
        BoardSettings boardSettings = this.presenter;
        if (boardSettings != null) {
            boardSettings.refresh();
        }
    }

    /**
     * Measures the view with unspecified specs so it takes its natural size, lays it out at the
     * origin and returns its drawing-cache bitmap. This lets a view that was never attached to a
     * window still be drawn.
     */
    private Bitmap captureViewBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Returns early when there is no activity, because the clipboard service is taken from it.
     */
    private void copyLink() {
        Context context = this.getActivity();
        if (context == null) {
            return;
        }
        AnalyticsTracker.getInstance().logEvent(this.isInternal ? "invite_internal_modal" : "invite_client_modal", "copy_link");
        ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService("clipboard");
        clipboardManager.setPrimaryClip(ClipData.newPlainText("MEP", this.linkText.getText()));
        // The snackbar appears only if the clipboard reports a clip after the write.
        if (clipboardManager.hasPrimaryClip()) {
            SnackbarUtils.showText(this.rootView, ApplicationDelegate.getString(R.string.Link_copied), 0);
        }
    }

    /**
     * Positive button of the retry dialog. A failed refresh is retried through refresh; a failed
     * first load is retried through save, which runs the token lookup again.
     */
    private void onRefreshDialogPositive(boolean refresh, DialogInterface dialogInterface, int which) {
        if (refresh) {
            BoardSettings boardSettings = this.presenter;
            if (boardSettings != null) {
                boardSettings.refresh();
            }
        } else {
            BoardSettings boardSettings = this.presenter;
            if (boardSettings != null) {
                boardSettings.save();
            }
        }
    }

    /**
     * SENDTO with a mailto URI matches only email apps. The resolveActivity check skips the launch
     * when no app can handle the intent.
     */
    private void shareViaEmail() {
        AnalyticsTracker.getInstance().logEvent(this.isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_email");
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.SUBJECT", this.buildInviteSubject());
        intent.putExtra("android.intent.extra.TEXT", this.buildInviteBody());
        if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            this.startActivity(intent);
        }
    }

    private void shareViaMore() {
        AnalyticsTracker.getInstance().logEvent(this.isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_more");
        // An empty package name makes shareViaIntent leave the target open, so the system chooser
        // lists every app that can receive plain text.
        this.shareViaIntent("");
    }

    private void showQrCode() {
        AnalyticsTracker.getInstance().logEvent("invite_client_modal", "view_qr_code");
        // Opens QuickConnectFragment full screen with no arguments.
        Navigator.navigateToFullscreenFragment(this.getActivity(), QuickConnectFragment.class, null);
    }

    private void shareViaSms() {
        AnalyticsTracker.getInstance().logEvent(this.isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_sms");
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("smsto:"));
        // SMS apps read the text of a smsto SENDTO intent from the sms_body extra.
        intent.putExtra("sms_body", this.buildInviteBody());
        if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            this.startActivity(intent);
        }
    }

    /**
     * Does nothing when the fragment has no arguments. Internal mode opens the plain send-invite
     * screen. Client mode builds a relation intent that carries the timeline and contact-only
     * flags from the arguments.
     */
    private void sendInvitation() {
        if (this.getArguments() == null) {
            return;
        }
        if (this.isInternal) {
            this.startActivity(SendInvitationActivity.createSendInviteIntent(this.getContext()));
        } else {
            boolean fromTimeline = this.getArguments().getBoolean("arg_invite_client_from_timeline");
            boolean contactOnly = this.getArguments().getBoolean("invite_contact_only");
            Intent intent = SendInvitationActivity.createRelationIntent(this.getContext(), fromTimeline);
            intent.putExtra("invite_contact_only", contactOnly);
            // While a meet session is active, extra_email_off is added to the intent.
            if (MEPClientInternal.isMeetSessionActive()) {
                intent.putExtra("extra_email_off", true);
            }
            this.startActivity(intent);
        }
    }

    private void shareViaWechat() {
        AnalyticsTracker.getInstance().logEvent(this.isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_wechat");
        this.shareViaIntent("com.tencent.mm");
    }

    private void shareViaWhatsapp() {
        AnalyticsTracker.getInstance().logEvent(this.isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_whatsapp");
        this.shareViaIntent("com.whatsapp");
    }

    /**
     * Builds a plain-text SEND intent with subject and body. A non-empty package limits it to that
     * app, and com.tencent.mm also gets a fixed activity component. The intent is wrapped in a
     * chooser and started only after it resolves.
     */
    private void shareViaIntent(String packageName) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", this.buildInviteSubject());
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", this.buildInviteBody());
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
            if (packageName.equals("com.tencent.mm")) {
                intent.setComponent(new ComponentName(packageName, "com.tencent.mm.ui.tools.ShareImgUI"));
            }
        }
        if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.Share));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(chooserIntent);
        }
    }

    /**
     * Loading shows the progress bar and hides the link and copy button; not loading does the
     * reverse. It also redraws the refresh text, disabled while loading. One View variable is
     * reused for the three null-checked visibility changes.
     */
    private void showLoading(boolean loading) {
        this.isLoading = loading;
        this.updateRefreshSubtitle(loading ^ true);
        View view = this.linkText;
        if (view != null) {
            view.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        if ((view = this.copyButton) != null) {
            view.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        if ((view = this.refreshProgress) != null) {
            view.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the positive button acts; Cancel just dismisses the dialog.
     */
    private void showRefreshDialog() {
        new AlertDialogBuilder(this.requireContext()).setTitle(R.string.Refresh_Invite_Link).setMessage(R.string.The_previous_link_will_expire_People_with_the_expired_link_will_be_unable_to_use_it_to_join_the_platform).setPositiveButton(R.string.Refresh, (dialogInterface, which) -> this.onRefreshConfirmed(dialogInterface, which)).setNegativeButton(R.string.Cancel, null).show();
    }

    /**
     * The message depends on presenter.isEnabled: with no group token it is a plain no-expiry
     * text, otherwise it is formatted with the group's last token update time. enabled changes
     * only the label color and whether the label responds to taps.
     */
    private void updateRefreshSubtitle(boolean enabled) {
        String message = !this.presenter.isEnabled() ? ApplicationDelegate.getString(R.string.The_invite_link_wont_expire_until_you_refresh_for_a_new_one) : String.format(ApplicationDelegate.getString(R.string.The_invitation_link_will_not_expire_unless_you_request_a_new_one_Last_refreshed_on_x), DateTextFormatter.formatSmartDateFull(MepCoreManager.getInstance().getSessionData().getGroup().getInvitationTokenLastUpdatedTime(), false, true));
        this.setRefreshLinkText(ApplicationDelegate.getString(R.string.Refresh_Link), message, enabled);
    }

    /**
     * Cancel on the retry dialog. For internal invites this ends the loading state and restores
     * the link. For client invites nothing changes.
     */
    private void onRefreshDialogNegative(boolean refresh, DialogInterface dialogInterface, int which) {
        if (this.isInternal) {
            this.showLoading(false);
            if (refresh) {
                this.updateRefreshSubtitle(true);
            }
        }
    }

    /**
     * Called by the presenter when it starts fetching a token, and puts the screen into the
     * loading state.
     */
    @Override
    public void showEditor() {
        this.showLoading(true);
    }

    /**
     * Appends the label to the message, marks that range clickable and places an image of the
     * label, in the chosen color, over the same range. For example, message "M" with label
     * "Refresh Link" gives a range from offset 1 to offset 13.
     */
    public void setRefreshLinkText(String linkLabel, String message, final boolean enabled) {
        StringBuffer stringBuffer = new StringBuffer(message);
        stringBuffer.append(linkLabel);
        SpannableString spannableString = new SpannableString(stringBuffer);
        TextView textView = new TextView(this.getContext());
        textView.setText(linkLabel);
        int color = enabled ? ThemeColors.getColor(textView, R.attr.colorPrimary) : ApplicationDelegate.getColor(R.color.refresh_link_disabled_color);
        textView.setTextColor(color);
        // Gravity 16 is Gravity.CENTER_VERTICAL.
        textView.setGravity(16);
        spannableString.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View view) {
                // Taps are ignored while the label is disabled, so the refresh dialog cannot open
                // during loading.
                if (enabled) {
                    InviteFragment.this.showRefreshDialog();
                }
            }
        }, stringBuffer.indexOf(linkLabel), stringBuffer.indexOf(linkLabel) + linkLabel.length(), 33);
        // The link label is rendered into a bitmap and shown as an image over its own text range.
        Bitmap bitmap = this.captureViewBitmap(textView);
        // Bounds come from getWidth and getHeight, which hold values only because
        // captureViewBitmap has just laid the view out.
        Drawable drawable = new BitmapDrawable(bitmap);
        drawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());
        // The clickable span starts at the first indexOf match, while the image span counts back
        // from the end of the buffer; the two cover the same range when the message does not
        // contain the label text.
        spannableString.setSpan(new ImageSpan(drawable), stringBuffer.length() - linkLabel.length(), stringBuffer.length(), 18);
        this.refreshText.setText(spannableString);
        // A highlight color of 0 removes the tap highlight. LinkMovementMethod is what passes taps
        // on to the ClickableSpan.
        this.refreshText.setHighlightColor(0);
        this.refreshText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setFlag(int errorCode, boolean refresh) {
        // Presenter error callback. It opens a retry dialog, passing whether errorCode equals
        // 3000, and both buttons forward the refresh flag to their handlers.
        AndroidUtils.showRetryDialog(this.getActivity(), errorCode == 3000, (dialogInterface, which) -> this.onRefreshDialogPositive(refresh, dialogInterface, which), (dialogInterface, which) -> this.onRefreshDialogNegative(refresh, dialogInterface, which));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_invite_link_copy) {
            this.copyLink();
        } else if (view.getId() == R.id.card_share_qr_code) {
            this.showQrCode();
        } else if (view.getId() == R.id.send_invitation_layout) {
            this.sendInvitation();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.getArguments() != null) {
            this.isInternal = this.getArguments().getBoolean("arg_invite_is_internal", false);
        }
        // The presenter is created before any view exists; setData sets its mode and data sources,
        // which attachView later needs.
        this.presenter = new InvitePresenterImpl();
        this.presenter.setData(this.isInternal);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // rootView first holds the inflated layout; onViewCreated replaces it with the root_layout
        // child, which serves as the snackbar anchor.
        this.rootView = layoutInflater.inflate(R.layout.fragment_invite_client_index, viewGroup, false);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the EventBus registration at the end of onViewCreated.
        EventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow acts as the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // An event of type 250 finishes the hosting activity.
        if (payload.getType() == 250) {
            Log.i(LOG_TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
            this.requireActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(this.isInternal ? R.string.Menu_Invite_Internal_User : R.string.Menu_Invite_Client);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar exists, which is what
                // routes the up arrow to onOptionsItemSelected.
                this.setHasOptionsMenu(true);
            }
        }
        this.rootView = view.findViewById(R.id.root_layout);
        this.linkCard = view.findViewById(R.id.card_share_link_layout);
        // Visibility follows presenter.isVisible, which reads the group's secure token URL
        // setting. It is set again below, together with the decision to build the share grid.
        this.linkCard.setVisibility(this.presenter.isVisible() ? View.VISIBLE : View.GONE);
        this.copyButton = view.findViewById(R.id.tv_invite_link_copy);
        this.copyButton.setOnClickListener(this);
        this.linkText = view.findViewById(R.id.tv_invite_link);
        this.subtitleText = view.findViewById(R.id.tv_share_invite_link_subtitle);
        this.subtitleText.setVisibility(this.isInternal ? View.VISIBLE : View.GONE);
        this.refreshProgress = view.findViewById(R.id.pb_refresh);
        this.refreshText = view.findViewById(R.id.tv_refresh);
        this.refreshText.setVisibility(this.isInternal ? View.VISIBLE : View.GONE);
        // Draws the refresh text before any token arrives; presenter.isEnabled decides which
        // message it shows.
        this.updateRefreshSubtitle(true);
        this.shareList = view.findViewById(R.id.rc_share_invite_link);
        // The share grid is built only when the link card is visible.
        if (this.presenter.isVisible()) {
            this.linkCard.setVisibility(View.VISIBLE);
            this.setupShareOptions();
        } else {
            this.linkCard.setVisibility(View.GONE);
        }
        this.invitationLayout = view.findViewById(R.id.send_invitation_layout);
        this.invitationLayout.setOnClickListener(this);
        this.invitationSubtitle = view.findViewById(R.id.tv_send_invitation_subtitle);
        this.invitationSubtitle.setText(ApplicationDelegate.getString(R.string.Enter_user_details_and_send_invitation_from_app));
        this.qrCard = view.findViewById(R.id.card_share_qr_code);
        // The QR card appears only for client invites, and only when the group has QR codes
        // enabled.
        this.qrCard.setVisibility(this.presenter.isSelected() && !this.isInternal ? View.VISIBLE : View.GONE);
        this.qrCard.setOnClickListener(this);
        // attachView comes after all the view lookups because it triggers save, whose callbacks
        // write to linkText, refreshText and the loading views.
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }
        EventBus.register(this);
    }

    @Override
    public void setEnabled(boolean showRefreshed) {
        this.updateRefreshSubtitle(true);
        if (showRefreshed) {
            SnackbarUtils.showText(this.rootView, ApplicationDelegate.getString(R.string.Link_refreshed), 0);
        }
    }

    @Override
    public void setLabel(String link) {
        this.showLoading(false);
        TextView textView = this.linkText;
        if (textView != null) {
            textView.setText(link);
        }
    }

    /**
     * Holds one share tile: label, icon resource and the key that onShareItemClick matches on.
     */
    static class ShareItem {
        private String key;
        private String label;
        private int iconRes;

        public ShareItem(String label, int iconRes, String key) {
            this.label = label;
            this.iconRes = iconRes;
            this.key = key;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public String getKey() {
            return this.key;
        }

        public String getLabel() {
            return this.label;
        }
    }

    class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {
        private List<ShareItem> items = new ArrayList<>();

        /**
         * Does nothing while the fragment is loading, and does nothing for an unknown key.
         */
        private void onShareItemClick(ShareItem shareItem, View view) {
            if (InviteFragment.this.isLoading) {
                return;
            }
            if (shareItem.getKey().equals("email")) {
                InviteFragment.this.shareViaEmail();
            } else if (shareItem.getKey().equals("sms")) {
                InviteFragment.this.shareViaSms();
            } else if (shareItem.getKey().equals("whatsapp")) {
                InviteFragment.this.shareViaWhatsapp();
            } else if (shareItem.getKey().equals("wechat")) {
                InviteFragment.this.shareViaWechat();
            } else if (shareItem.getKey().equals("more_options")) {
                InviteFragment.this.shareViaMore();
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(ShareViewHolder shareViewHolder, int position) {
            ShareItem shareItem = this.items.get(position);
            shareViewHolder.icon.setImageResource(shareItem.getIconRes());
            String label = shareItem.getLabel();
            shareViewHolder.label.setText(label);
            // Tinting is chosen by comparing the label with the localized Email, SMS and More
            // Options strings, so only those three icons take the primary color. The messaging-app
            // icons keep their own colors.
            if (label.equals(ApplicationDelegate.getString(R.string.Email)) || label.equals(ApplicationDelegate.getString(R.string.SMS))
                    || label.equals(ApplicationDelegate.getString(R.string.More_Options))) {
                shareViewHolder.icon.setColorFilter(ThemeColors.getColor(shareViewHolder.icon, R.attr.colorPrimary));
            }
            // The listener captures the item bound at this position, and rebinding the holder
            // replaces it.
            shareViewHolder.itemView.setOnClickListener(view -> this.onShareItemClick(shareItem, view));
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ShareViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_invite_client_shared_app_item, viewGroup, false));
        }

        public void setItems(List<ShareItem> list) {
            // Stores the given list as-is; setupShareOptions calls this before setAdapter, so the
            // first layout already sees the items.
            this.items = list;
        }
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView label;

        /**
         * Looks up the icon and name views once per holder, so binding does not search the view
         * tree again.
         */
        public ShareViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(R.id.iv_shared_app_icon);
            this.label = view.findViewById(R.id.tv_shared_app_name);
        }
    }

}
