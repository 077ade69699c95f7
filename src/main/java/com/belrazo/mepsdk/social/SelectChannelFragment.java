/*
 * Fragment for choosing the channel through which a client is invited, either an existing user
 * passed as a parcelled "client" argument or a new client described by string arguments.
 * onViewCreated fills the header and builds channel items from the group's enabled integrations.
 * It also computes which items are usable from the email and phone that are present. onInvite
 * first checks whether the selected email or phone is already registered. onMemberRegistered then
 * either flags the item or calls sendInvitation, which asks the presenter to create the channel. A
 * created channel opens a profile or chat and finishes the activity, while an error shows a retry
 * dialog and unlocks the inputs. The presenter is built in onCreate, attached at the end of
 * onViewCreated, detached in onDestroyView and destroyed in onDestroy.
 */
package com.belrazo.mepsdk.social;

import parcel.ParcelUtils;

import app.common.AppInfo;
import app.core2.ApplicationDelegate;
import app.collab.MepCoreManager;
import app.events2.Payload;
import app.image.UserNames;
import app.meetings.channel.ChannelPresenter;
import app.meetings.channel.ChannelView;
import app.model.BizGroupMember;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.MxFragment;
import app.util2.NameUtils;
import bus.EventDispatcher;
import dialog.AlertDialogBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.social.ChannelAdapter.ChannelItem;
import com.belrazo.mepsdk.social.ChannelAdapter.OnChannelActionListener;
import com.belrazo.mepsdk.social.SelectChannelView.ViewListener;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectChannelFragment extends MxFragment implements SelectChannelView, ChannelView {
    private TextInputEditText messageInput;
    private View invitationContainer;
    private RecyclerView channelList;
    private ChannelAdapter channelAdapter;
    private ChannelItem selectedItem;
    private ChannelPresenter presenter;
    private TextView nameView;
    private TextView subtitleView;
    private String phoneNumber;
    private String clientName;
    private String firstName;
    private String lastName;
    private String email;
    private ViewListener listener;
    private boolean openProfile = false;

    /**
     * Retry reruns the whole onInvite path, so the registration check is repeated before any
     * channel is created.
     */
    private void onRetry(DialogInterface dialogInterface, int which) {
        if (listener != null) {
            listener.showProgress(true);
        }
        onInvite();
    }

    /**
     * Writes the flag into the caller's Bundle. The new-client keys read in onViewCreated must
     * already be in it.
     */
    public static Fragment newInstance(Bundle args, boolean showBelrazoChannel) {
        Fragment fragment = new SelectChannelFragment();
        args.putBoolean("show_belrazo_channel", showBelrazoChannel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The user is copied into a UserObjectVO so it can be parcelled. getClient converts it back
     * into a fresh User on each call.
     */
    public static Fragment newInstanceForClient(User user, boolean showBelrazoChannel) {
        Fragment fragment = new SelectChannelFragment();
        Bundle args = new Bundle();
        UserObjectVO client = new UserObjectVO();
        client.copyFrom(user);
        args.putParcelable("client", ParcelUtils.wrap(client));
        args.putBoolean("show_belrazo_channel", showBelrazoChannel);
        fragment.setArguments(args);
        return fragment;
    }

    private void selectItem(ChannelItem item) {
        this.selectedItem = item;
        // Type 0 is the item buildChannelItems adds for the Belrazo channel, the only choice that
        // shows the welcome-message box.
        this.updateInvitationVisibility(item.type == 0);
        if (listener != null) {
            listener.onChannelSelected(item);
        }
    }

    private void updateInvitationVisibility(boolean visible) {
        // The box also needs the group's welcome-message setting, so it stays hidden for type 0 if
        // that setting is off.
        visible = visible && MepCoreManager.getInstance().getUserManager().getGroupObject().isWelcomeMessageEnabled();
        invitationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when there are no arguments or no "client" entry, which is how the rest of the
     * fragment tells the new-client flow apart.
     */
    private User getClient() {
        if (this.getArguments() == null) {
            return null;
        }
        Parcelable parcelable = this.getArguments().getParcelable("client");
        UserObjectVO client = (UserObjectVO) ParcelUtils.unwrap(parcelable);
        if (client != null) {
            return client.toUserObject();
        }
        return null;
    }

    /**
     * Email takes precedence over phone. The phone is parsed with a null region, so only numbers
     * in + form parse, and "+14155552671" becomes "+1 415-555-2671". Unparseable input is shown
     * raw, and if both values are empty the phone value (null or empty) is returned.
     */
    private String formatSubtitle(String email, String phone) {
        if (!TextUtils.isEmpty(email)) {
            return email;
        }

        if (!TextUtils.isEmpty(phone)) {
            try {
                PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(phone, null);
                return PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                e.printStackTrace();
                return phone;
            }
        }

        return phone;
    }

    /**
     * In both callbacks the action flag means the edited input is valid. A valid edit makes that
     * item the selection, and every edit reports validity to the listener so it can enable or
     * disable sending.
     */
    private void setupAdapter(boolean hasMobileNumber, boolean hasEmail) {
        channelAdapter = new ChannelAdapter(getParentFragmentManager(), hasEmail, hasMobileNumber);
        channelAdapter.setChannelListener(SelectChannelFragment.this::onItemClick);
        channelAdapter.setActionListener(new OnChannelActionListener() {
            @Override
            public void onPhoneChanged(ChannelItem item, PhoneNumber number, boolean action) {
                if (action) {
                    selectedItem = item;
                }
                if (listener != null) {
                    listener.onInputValidityChanged(action);
                }
            }

            @Override
            public void onEmailChanged(ChannelItem item, String email, boolean action) {
                if (action) {
                    selectedItem = item;
                }
                if (listener != null) {
                    listener.onInputValidityChanged(action);
                }
            }
        });
    }

    /**
     * Types are 0 for Belrazo, 20 for Line, 10 for WeChat and 30 for WhatsApp, and the fourth
     * argument is whether the item is usable. Belrazo is always usable, while Line and WeChat need
     * an email. The items capture the current email and phoneNumber fields, so those fields must
     * be set before this is called.
     */
    private List<ChannelItem> buildChannelItems(boolean isValidMobileNumber, boolean isValidEmail, boolean hasClient, boolean isPhoneNumberValid) {
        List<ChannelItem> itemList = new ArrayList<>();
        if (shouldShowBelrazoChannel()) {
            itemList.add(new ChannelItem(-1, -1, 0, true, email, phoneNumber));
        }
        if (MepCoreManager.getInstance().getUserManager().getGroupObject().hasLineIntegration()) {
            itemList.add(new ChannelItem(R.drawable.selector_social_line, R.string.social_line, 20, isValidEmail, email, phoneNumber));
        }

        if (MepCoreManager.getInstance().getUserManager().getGroupObject().hasWeChatIntegration()) {
            itemList.add(new ChannelItem(R.drawable.selector_social_wechat, R.string.social_wechat, 10, isValidEmail, email, phoneNumber));
        }

        if (MepCoreManager.getInstance().getUserManager().getGroupObject().hasWhatsAppIntegration()) {
            //!! must have phone & email
            boolean isWhatsAppValid = hasClient || isValidMobileNumber && isPhoneNumberValid && isValidEmail;
            itemList.add(new ChannelItem(R.drawable.selector_social_whatsapp, R.string.social_whatsapp, 30, isWhatsAppValid, email, phoneNumber));
        }
        return itemList;
    }

    /**
     * Locks the list, input and invitation box while the request runs, and onChannelError reverses
     * each step. With no selection the channel type falls back to 0 with null contact details. An
     * empty or whitespace-only message is replaced by the default welcome text.
     */
    private void sendInvitation() {
        if (channelAdapter != null) {
            channelAdapter.setEditable(true);
        }

        if (invitationContainer != null) {
            invitationContainer.setAlpha(0.4f);
        }

        String defaultMsg = ApplicationDelegate.getString2(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        String msg = defaultMsg;
        if (messageInput != null) {
            messageInput.setEnabled(false);

            msg = messageInput.getText().toString().trim();
            if (TextUtils.isEmpty(msg)) {
                msg = defaultMsg;
            }
        }

        if (presenter != null) {
            String email = selectedItem != null ? selectedItem.getEmail() : null;
            String phone = selectedItem != null ? selectedItem.getPhone() : null;
            int type = selectedItem != null ? selectedItem.type : 0;
            // An existing client is sent as a User. Otherwise the name fields read from the
            // new-client arguments are used with the selected item's contact details.
            if (getClient() == null) {
                presenter.createChannel(clientName, firstName, lastName, email, phone, type, msg);
            } else {
                presenter.createChannel2(getClient(), type, msg);
            }
        }
    }

    private boolean shouldShowBelrazoChannel() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("show_belrazo_channel", false);
    }

    private void onItemClick(ChannelItem item) {
        this.selectItem(item);
    }

    /**
     * Email is checked before phone. With no selection, or no valid value on it, the invite is
     * sent straight away without a registration check.
     */
    @Override
    public void onInvite() {
        if (selectedItem != null && selectedItem.isEmailValid()) {
            presenter.checkEmailRegistered(selectedItem.getEmail());
        } else if (selectedItem != null && selectedItem.isPhoneValid()) {
            presenter.checkPhoneNumberRegistered(selectedItem.getPhone());
        } else {
            this.sendInvitation();
        }
    }

    /**
     * Any non-null member stops the invite when an item is selected. If the member is neither a
     * contact nor an existing client, the item is still flagged, with a null message. A null
     * member, or no selection, continues with sendInvitation.
     */
    @Override
    public void onMemberRegistered(BizGroupMember member) {
        String error = null;
        if (member != null && member.isInContacts()) {
            error = this.getResources().getString(R.string.This_user_already_exists_in_your_contacts);
        } else if (member != null && member.isExistingClient()) {
            error = this.getResources().getString(R.string.this_client_already_exists);
        }
        if (selectedItem != null && member != null) {
            selectedItem.setError(true);
            selectedItem.setErrorMessage(error);
            channelAdapter.updateItem(selectedItem);
            listener.showProgress(false);
        } else {
            this.sendInvitation();
        }
    }

    /**
     * Event 250 is posted before navigating. openProfile is only set in the new-client flow. The
     * activity finishes in every case, including when no relation is found.
     */
    @Override
    public void onChannelCreated(UserBinder userBinder) {
        EventDispatcher.getInstance().post(new Payload(250));
        if (openProfile) {
            UserRelation relation = MepCoreManager.getInstance().getSessionInfo().getBoardRelation(userBinder);
            if (relation != null) {
                this.startActivity(ProfileDetailsActivity.createIntent(requireActivity(), relation));
            }
        } else {
            new OpenChat(this.getContext(), null).open(userBinder);
        }
        requireActivity().finish();
    }

    @Override
    public void onChannelError(int errorCode, String errorMessage) {
        Log.e("SelectChannelFragment", "errorCode=" + errorCode + ",errorMessage=" + errorMessage);
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());

        // Code 3000 selects the no-connection text, and any other code gets the generic retry
        // text.
        if (errorCode == 3000) {
            builder.title(R.string.No_internet_connection)
                    .message(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.title(R.string.Something_went_wrong)
                    .message(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        // After the dialog is shown, the remaining steps undo the locking done by sendInvitation
        // so the user can edit and try again.
        builder.setNegativeButton(R.string.Dismiss, null)
               .setPositiveButton(R.string.Retry, (dialog, id) -> onRetry(dialog, id))
               .showDialog();
        if (listener != null) {
            listener.showProgress(false);
        }

        if (channelAdapter != null) {
            channelAdapter.setEditable(false);
        }

        if (messageInput != null) {
            messageInput.setEnabled(true);
        }
        if (invitationContainer != null) {
            invitationContainer.setAlpha(1.0f);
        }
    }

    @Override
    public void showWelcomeMessage(String message) {
        if (messageInput != null) {
            messageInput.setText(message);
        }
    }

    @Override
    public void setListener12(ViewListener listener) {
        this.listener = listener;
    }

    /**
     * Re-evaluates the invitation box when underlying data changes, since the group's
     * welcome-message setting can change after selection.
     */
    @Override
    public void onDataChanged() {
        if (selectedItem != null) {
            updateInvitationVisibility(selectedItem.type == 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter lives as long as the fragment and is only attached in onViewCreated, once
        // the views it calls back into exist.
        presenter = new ChannelPresenter();
        presenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_channel,
                container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detaching without destroying keeps the presenter for a recreated view while stopping
            // callbacks into views that are gone.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        User client = this.getClient();

        boolean isValidEmail = false;
        boolean isValidMobileNumber = false;
        boolean hasClient = false;
        boolean isPhoneNumberValid = false;

        //Avatar
        MXCoverView avatarView = view.findViewById(R.id.user_avatar);
        nameView = view.findViewById(R.id.tv_name);
        subtitleView = view.findViewById(R.id.tv_subtitle);

        if (client != null) {
            phoneNumber = client.getPhoneNumber();
            email = client.getEmail();
            isValidMobileNumber = !TextUtils.isEmpty(phoneNumber);
            if (isValidMobileNumber) {
                isPhoneNumberValid = AppInfo.isValidPhoneNumber(phoneNumber);
            }
            isValidEmail = !TextUtils.isEmpty(email);

            CoverLoader.showUserAvatarFor(avatarView, client, false);
            nameView.setText(UserNames.getDisplayName(client));
            subtitleView.setText(formatSubtitle(email, phoneNumber));
        } else {
            Bundle args = this.getArguments();
            if (args != null) {
                phoneNumber = args.getString("is_new_client_phone_num");
                clientName = args.getString("is_new_client_name");
                firstName = args.getString("is_new_client_first_name");
                lastName = args.getString("is_new_client_last_name");
                email = args.getString("is_new_client_email");
                openProfile = args.getBoolean("open_profile", false);
                // The returned value is not used.
                args.getString("is_new_client_format_phone_num");
                isValidEmail = !TextUtils.isEmpty(email);
                isValidMobileNumber = !TextUtils.isEmpty(phoneNumber);

                CoverLoader.showUserAvatarFor(avatarView, new User(), false);
                String fullName = NameUtils.joinFullName(firstName, lastName, email, "");
                nameView.setText(fullName);
                subtitleView.setText(formatSubtitle(email, phoneNumber));
            }
            // Set even when there are no arguments, which makes the WhatsApp item usable in the
            // new-client flow whatever the phone number is.
            hasClient = true;
            isPhoneNumberValid = true;
        }

        channelList = view.findViewById(R.id.rv_channels);
        channelList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter must be set on the list before items are added, and the validity flags must
        // be final by this point because the items copy them.
        setupAdapter(isValidMobileNumber, isValidEmail);
        channelList.setAdapter(channelAdapter);
        List<ChannelItem> itemList = buildChannelItems(isValidMobileNumber, isValidEmail, hasClient, isPhoneNumberValid);
        channelAdapter.setItems(itemList);

        invitationContainer = view.findViewById(R.id.invitation_container);
        TextView tv_tips = view.findViewById(R.id.tv_phone_number_required);
        // The branches are tried in order and only the first match applies. If none matches, the
        // tip keeps its layout visibility.
        if (!isValidMobileNumber && !isValidEmail) {
            tv_tips.setText(R.string.Only_client_accounts_with_email_address_can_connect_via_WeChat_or_WhatsApp);
            tv_tips.setVisibility(View.VISIBLE);
        } else if (!isValidMobileNumber && MepCoreManager.getInstance().getUserManager().getGroupObject().hasWhatsAppIntegration()) {
            tv_tips.setText(R.string.Only_client_accounts_with_phone_numbers_can_connect_via_WhatsApp);
            tv_tips.setVisibility(View.VISIBLE);
        } else if ((!isValidEmail) && (MepCoreManager.getInstance().getUserManager().getGroupObject().hasWeChatIntegration() || MepCoreManager.getInstance().getUserManager().getGroupObject().hasWhatsAppIntegration())) {
            tv_tips.setText(R.string.Only_client_accounts_with_email_address_can_connect_via_WeChat_or_WhatsApp);
            tv_tips.setVisibility(View.VISIBLE);
        } else if (isValidMobileNumber && !isPhoneNumberValid) {
            tv_tips.setVisibility(View.GONE);
        }

        messageInput = view.findViewById(R.id.et_msg);

        // Attaching last ensures all views and the adapter are ready before the presenter can call
        // back, for example through showWelcomeMessage.
        presenter.attach(this);
    }

}
