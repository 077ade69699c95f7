/*
 * Hosts the channel picker fragment under a toolbar and turns its callbacks into the state of one
 * Invite menu item. The static factories put the client into the launch intent: a wrapped
 * UserObjectVO for an existing user, or separate is_new_client_* extras for a new one. onCreate
 * copies the extras into the fragment's arguments, and the fragment reports back through the
 * ViewListener methods here. Invite starts disabled and follows onChannelSelected and
 * onInputValidityChanged; a tap shows the progress HUD and then calls the fragment's onInvite.
 */
package com.belrazo.mepsdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;

import app.model.User;
import app.mvp.MxActivity;
import parcel.ParcelUtils;

/**
 * Invites a client through a channel (the app, LINE, WeChat, WhatsApp): SelectChannelFragment
 * under a toolbar whose Invite sends the invitation once a usable channel is chosen. The client is
 * an existing user or a new one described by name, e-mail and phone.
 */
public class CreateSocialChannelActivity extends MxActivity implements SelectChannelView.ViewListener {
    /**
     * Lets a recreated activity find and reuse its existing fragment instead of adding a second
     * one.
     */
    private static final String FRAGMENT_TAG = "select_channel";

    private SelectChannelView channelView;
    private MenuItem inviteItem;

    private static Intent baseIntent(Context context) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context;
        // from an activity, the new screen joins the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * @param client             the client to invite (null: none chosen yet)
     * @param showBelrazoChannel whether the app itself is offered as a channel
     */
    public static Intent newClientIntent(Context context, User client, boolean showBelrazoChannel) {
        Intent intent = baseIntent(context);
        // With no client the "client" extra is absent.
        if (client != null) {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom(client);
            intent.putExtra("client", ParcelUtils.wrap(vo));
        }
        intent.putExtra("show_belrazo_channel", showBelrazoChannel);
        return intent;
    }

    /**
     * A client who has no account yet.
     *
     * @param openProfile open the client's profile once the channel exists (else the chat)
     */
    public static Intent newNewClientIntent(Context context, String name, String firstName, String lastName,
                                            String email, String phoneNumber, String formattedPhoneNumber,
                                            boolean openProfile) {
        Intent intent = baseIntent(context);
        intent.putExtra("is_new_client_name", name);
        intent.putExtra("is_new_client_first_name", firstName);
        intent.putExtra("is_new_client_last_name", lastName);
        intent.putExtra("is_new_client_email", email);
        intent.putExtra("is_new_client_phone_num", phoneNumber);
        intent.putExtra("is_new_client_format_phone_num", formattedPhoneNumber);
        intent.putExtra("open_profile", openProfile);
        // New clients always get the app channel offered, while newClientIntent leaves that to its
        // caller.
        intent.putExtra("show_belrazo_channel", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.Send_Invitation);
        toolbar.setNavigationOnClickListener(v -> finish());
        inviteItem = toolbar.getMenu().add(R.string.Invite);
        inviteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Stays disabled until the fragment reports a usable channel or valid input.
        inviteItem.setEnabled(false);
        toolbar.setOnMenuItemClickListener(item -> {
            // The HUD goes up before onInvite runs and stays until showProgress(false) or
            // onDestroy dismisses it.
            if (item == inviteItem && channelView != null) {
                showProgress(true);
                channelView.onInvite();
                return true;
            }
            return false;
        });

        Fragment fragment = findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            // The fragment gets a copy of the extras rather than the intent's own bundle;
            // show_belrazo_channel defaults to false when missing.
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            fragment = SelectChannelFragment.newInstance(args, args.getBoolean("show_belrazo_channel", false));
            addFragment(fragment, FRAGMENT_TAG);
        }
        // The listener is set on every onCreate, also when the fragment was found by tag, so it
        // points at the current activity.
        channelView = (SelectChannelView) fragment;
        channelView.setListener12(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the HUD before the screen goes away, even if a request is still running.
        ProgressHudManager.dismissIfOwner(this);
        super.onDestroy();
    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            ProgressHudManager.show(this);
        } else {
            ProgressHudManager.dismissIfOwner(this);
        }
    }

    @Override
    public void onChannelSelected(ChannelAdapter.ChannelItem item) {
        if (inviteItem != null) {
            // A null item or a disabled channel turns Invite off.
            inviteItem.setEnabled(item != null && item.enabled);
        }
    }

    @Override
    public void onInputValidityChanged(boolean valid) {
        if (inviteItem != null) {
            // This and onChannelSelected set the same item, so the last call wins.
            inviteItem.setEnabled(valid);
        }
    }
}
