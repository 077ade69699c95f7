/*
 * Runs a screen that resends an invitation to a contact or binder by email or phone, using two
 * radio rows added at runtime. onCreate picks the presenter from the arguments, onViewCreated
 * finds the views and attaches the presenter, and showInviteeInfo fills in the name, the last
 * invitation time and the option rows. The row handlers keep the shared fields phoneSelected,
 * email and phoneNumber in step with the checked row and its input, and they enable the done item
 * only for valid input. Done hands those fields to the presenter, which answers through the
 * in-use, error and finish callbacks.
 */
package app.conversation;

import app.mvp.MxActivity;
import app.mvp.MxPresenterFragment;

import app.util.StringUtils;

import app.common.AppInfo;
import app.common.MeetUiUtil;

import parcel.ParcelUtils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import app.model.BizGroupMember;
import app.model.Board;
import app.model.EntityBase;
import app.model.UserBinder;
import app.model.UserRelation;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.collab.MepCoreManager;

import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.image.ImePadding;
import app.image.InputValidator;
import app.image.PhoneFormatter;
import app.image.UserNames;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.concurrent.atomic.AtomicReference;

public class ResendInviteFragment2 extends MxPresenterFragment<ResendInvitePresenter> implements ResendInviteView, MxActivity.BackPressHandler {
    private MenuItem doneMenuItem;
    private String email = null;
    private TextInputLayout emailLayout;
    private RadioButton emailRadio;
    private UserRelation inviteInfo;
    private TextView lastTimeView;
    private LinearLayout optionsLayout;
    private EditPhoneNumberView phoneInput;
    private RadioButton phoneRadio;
    /**
     * Holds the phone value to send: the contact's number for a static row or the input's E.164
     * text for an editable one. Clicking the email row clears it, just as clicking the phone row
     * clears email.
     */
    private String phoneNumber = null;
    /**
     * Takes the checked row's editable flag, not its channel. It is true only while an editable
     * row is checked, meaning a row for a channel the contact has no value for.
     */
    private boolean phoneSelected = false;
    private TextView nameView;

    /**
     * Inflates the phone row and appends it to optionsLayout. showIcon is the editable flag: true
     * gives a number input, false shows origin as text, and the two views get opposite visibility
     * values. The row is usable only if the presenter allows phone invites and origin is empty or
     * a valid phone. Its input is enabled only when the row is also checked. For example, with
     * phone allowed, origin empty and checked false, the radio is enabled but the input stays
     * disabled until the radio is checked.
     */
    private void addPhoneOption(final boolean showIcon, boolean checked, String origin) {
        boolean phoneEnabled = ((ResendInvitePresenter) this.presenter).isPhoneInviteEnabled() && (StringUtils.isNullOrEmpty(origin) || AppInfo.isValidPhone(origin));
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mep_layout_resend_invite_via_phone_num, null);
        this.phoneRadio = convertView.findViewById(R.id.radio_button_phone);
        // The dark-mode color is applied only on API 29 and later; older versions always get the
        // other color.
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
            this.phoneRadio.setTextColor(-1);
        } else {
            this.phoneRadio.setTextColor(-16777216);
        }
        final TextView phoneText = convertView.findViewById(R.id.tv_phone_num);
        this.phoneInput = convertView.findViewById(R.id.edit_phone_num);
        this.phoneInput.setFragmentManager(getParentFragmentManager());
        // Each number change revalidates the input and stores its E.164 form, whichever row is
        // selected.
        this.phoneInput.setPhoneNumberWatcher(phone -> {
            onPhoneNumberChanged(showIcon, phone);
        });
        this.phoneInput.setEnabled(phoneEnabled && checked);
        this.phoneRadio.setEnabled(phoneEnabled);
        this.phoneRadio.setChecked(checked);
        // Each radio comes from its own inflated layout, so the click handlers uncheck the other
        // row's radio themselves.
        this.phoneRadio.setOnClickListener(v -> {
            ResendInviteFragment2.this.onPhoneOptionClicked(showIcon, origin, v);
        });
        this.phoneRadio.setOnCheckedChangeListener(
                (button, isChecked) ->
                ResendInviteFragment2.this.onPhoneCheckChanged(phoneText, button, isChecked)
        );
        // The contact's number is shown only if the profile permissions allow it and canAccessChat
        // accepts inviteInfo; otherwise a dash is shown. inviteInfo must already be set, which
        // showInviteeInfo does before adding rows.
        if (MyProfileInteractorImpl.getInstance().getPermissions().isAllowed() && MeetUiUtil.canAccessChat(inviteInfo)) {
            phoneText.setText(PhoneFormatter.getUserPhone(inviteInfo));
        } else {
            phoneText.setText("-");
        }
        phoneText.setEnabled(checked);
        phoneText.setVisibility(showIcon ? 8 : 0);
        this.phoneInput.setVisibility(showIcon ? 0 : 8);
        // A row added as checked sets up the shared state the way a click would, and a static row
        // also stores origin as phoneNumber.
        if (checked) {
            this.phoneSelected = showIcon;
            if (!showIcon) {
                this.phoneNumber = origin;
            }
        }
        // If the container was not found yet, the row is built but never attached.
        LinearLayout linearLayout = this.optionsLayout;
        if (linearLayout != null) {
            linearLayout.addView(convertView);
        }
    }

    /**
     * The first argument is the row's editable flag. False always enables done; true enables it
     * only when isValid, so an editable email of "a@" disables done. Every call also clears shown
     * input errors, which removes an in-use error once the user edits or reselects.
     */
    private void updateValidation(boolean phone, boolean isValid) {
        setDoneEnabled(!phone || isValid);
        clearInputErrors();
    }

    /**
     * Selecting the email row unchecks the phone radio and revalidates against the email input. It
     * then sets email to origin for a static row, or to the typed text for an editable row, which
     * also gets focus. phoneNumber is cleared.
     */
    private void onEmailOptionClicked(boolean showIcon, EditText emailInput, String origin, View view) {
        RadioButton radioButton = this.phoneRadio;
        if (radioButton != null) {
            radioButton.setChecked(false);
        }
        updateValidation(showIcon, InputValidator.isValidEmail(emailInput.getText().toString()));
        this.phoneSelected = showIcon;
        if (!showIcon) {
            this.email = origin;
        } else {
            emailInput.requestFocus();
            this.email = emailInput.getText().toString();
        }
        this.phoneNumber = null;
    }

    private void refreshEmailRadio() {
        this.emailRadio.invalidate();
    }

    /**
     * Keeps the input and the text enabled only while this radio is checked, and schedules a
     * redraw of the radio 500 ms later.
     */
    private void onEmailCheckChanged(EditText emailInput, TextView emailText, CompoundButton buttonView, boolean isChecked) {
        emailInput.setEnabled(isChecked);
        emailText.setEnabled(isChecked);
        this.emailRadio.postDelayed(() -> {
            ResendInviteFragment2.this.refreshEmailRadio();
        }, 500L);
    }

    /**
     * Validity comes from the phone view's own check, not from the parsed number passed in.
     */
    private void onPhoneNumberChanged(boolean editable, PhoneNumber phone) {
        updateValidation(editable, phoneInput.isValidNumber());
        phoneNumber = phoneInput.getE164Number();
    }

    /**
     * Mirrors onEmailOptionClicked for the phone row: it unchecks email, validates the phone
     * input, takes origin or the input's E.164 number, and clears email. For a static row the
     * editable flag is false, so done is enabled whatever the input holds.
     */
    private void onPhoneOptionClicked(boolean editable, String origin, View v) {
        CompoundButton compoundButton = emailRadio;
        if (compoundButton != null) {
            compoundButton.setChecked(false);
        }
        updateValidation(editable, phoneInput.isValidNumber());
        phoneSelected = editable;
        if (!editable) {
            phoneNumber = origin;
        } else {
            phoneNumber = phoneInput.getE164Number();
        }
        email = null;
    }

    private void refreshPhoneRadio() {
        phoneRadio.invalidate();
    }

    private void onPhoneCheckChanged(TextView phoneText, CompoundButton buttonView, boolean isChecked) {
        phoneInput.setEnabled(isChecked);
        phoneText.setEnabled(isChecked);
        phoneRadio.postDelayed(() -> refreshPhoneRadio(), 500L);
    }

    /**
     * The label is shown only for a nonzero time, but its text is set in either case. The holder
     * must already contain a value before this runs.
     */
    private void updateLastInvitationTime(AtomicReference<Long> lastTime) {
        lastTimeView.setVisibility(lastTime.get() != 0 ? 0 : 8);
        TextView textView = lastTimeView;
        textView.setText(getString(R.string.Last_invitation_sent, DateTextFormatter.formatRelativeDateTime(lastTime.get(), false, false)));
    }

    /**
     * Shows progress in the done item and disables it so that repeated taps don't submit again
     * before the presenter answers through a view callback.
     */
    private void sendInvitation() {
        showProgress(true);
        setDoneEnabled(false);
        submitToPresenter();
    }

    /**
     * Each view exists only after its row has been added, hence the null checks. The email error
     * is cleared only while its layout is shown.
     */
    private void clearInputErrors() {
        EditPhoneNumberView editPhoneNumberView = phoneInput;
        if (editPhoneNumberView != null) {
            editPhoneNumberView.setErrorEnabled(false);
        }
        TextInputLayout textInputLayout = emailLayout;
        if (textInputLayout != null && textInputLayout.isShown()) {
            emailLayout.setError("");
            emailLayout.setErrorEnabled(false);
        }
    }

    /**
     * Passes the three shared fields as they currently stand. Nothing is sent when there is no
     * presenter.
     */
    private void submitToPresenter() {
        if (presenter != null) {
            ((ResendInvitePresenter) presenter).submitInvite(phoneSelected, email, phoneNumber);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the done item.
     */
    private void setDoneEnabled(boolean isValid) {
        MenuItem menuItem = doneMenuItem;
        if (menuItem != null) {
            menuItem.setEnabled(isValid);
        }
    }

    /**
     * errorCode is not used; the same generic message is shown for every error code.
     */
    private void showSendError(int errorCode) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_were_unable_to_send_this_invitation_please_try_again);
        alertDialogBuilder.setNegativeButton(R.string.Dismiss, null).show();
    }

    /**
     * Email counterpart of addPhoneOption. An editable row shows a text field; every change to it
     * revalidates and stores the text in email. A static row shows origin. Unlike the phone radio,
     * this radio is never disabled.
     */
    private void addEmailOption(final boolean editable, boolean checked, String origin) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.mep_layout_resend_invite_via_eamil, null);
        this.emailRadio = layout.findViewById(R.id.radio_button_email);
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
            this.emailRadio.setTextColor(-1);
        } else {
            this.emailRadio.setTextColor(-16777216);
        }
        final TextView emailText = layout.findViewById(R.id.tv_email);
        this.emailLayout = layout.findViewById(R.id.ti_email);
        final EditText emailInput = layout.findViewById(R.id.et_email);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ResendInviteFragment2.this.updateValidation(editable, InputValidator.isValidEmail(s.toString()));
                ResendInviteFragment2.this.email = s.toString();
            }
        });
        emailInput.setEnabled(checked);
        this.emailRadio.setChecked(checked);
        this.emailRadio.setOnClickListener(v -> ResendInviteFragment2.this.onEmailOptionClicked(editable, emailInput, origin, v));
        this.emailRadio.setOnCheckedChangeListener(
            (buttonView, isChecked) ->
            ResendInviteFragment2.this.onEmailCheckChanged(emailInput, emailText, buttonView, isChecked));
        if (MyProfileInteractorImpl.getInstance().getPermissions().isAllowed() && MeetUiUtil.canAccessChat(inviteInfo)) {
            emailText.setText(origin);
        } else {
            emailText.setText("-");
        }
        emailText.setEnabled(checked);
        emailText.setVisibility(editable ? 8 : 0);
        emailLayout.setVisibility(editable ? 0 : 8);
        if (checked) {
            phoneSelected = editable;
            if (!editable) {
                email = origin;
            }
        }
        LinearLayout linearLayout = optionsLayout;
        if (linearLayout != null) {
            linearLayout.addView(layout);
        }
        // For a checked editable row, the first validation of the field's text is posted to the
        // layout's queue instead of running immediately.
        if (editable && checked) {
            emailLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateValidation(editable, InputValidator.isValidEmail(emailInput.getText().toString()));
                }
            });
        }
    }

    /**
     * Stores the relation for the rows' permission checks. It then fills in the name, using the
     * board's display name when a board is given and the contact's plain name otherwise, along
     * with the last activity time, and rebuilds the rows.
     */
    @Override
    public void showInviteeInfo(Board board, UserRelation userRelationVO) {
        inviteInfo = userRelationVO;
        if (nameView != null) {
            TextView textView = nameView;
            String name = board != null ? BinderUtil.getChannelDisplayName(board) : UserNames.getPlainContactName(userRelationVO);
            textView.setText(name);
        }
        if (lastTimeView != null) {
            // A holder is needed because the lambda and the anonymous callback can capture only
            // effectively final locals, yet the value is set afterwards.
            final AtomicReference<Long> lastTime = new AtomicReference<>();
            final Runnable updateTime = () -> updateLastInvitationTime(lastTime);
            if (board != null) {
                lastTime.set(BinderUtil.getChannelLastActivity(board));
                updateTime.run();
            } else {
                lastTime.set(userRelationVO.getInvitedTime());
                // With no recorded invite time (zero or less), the time is fetched from the user's
                // conversation. On error it is only logged and the label is left unchanged.
                if (lastTime.get() <= 0) {
                    MepCoreManager.getInstance().getActivityManager().queryConversation(
                            userRelationVO.getUserId(), 2, new ResultCallback2<UserBinder>() {
                                @Override
                                public void onResult(UserBinder userBinder) {
                                    if (userBinder != null) {
                                        lastTime.set(BinderUtil.getMeetLastActivity(userBinder));
                                        updateTime.run();
                                    }
                                }

                                @Override
                                public void onError(int i, String message) {
                                    Log.e("queryMyRelationConversation", "queryMyRelationConversation errorCode={}, message={}", Integer.valueOf(i), message);
                                }
                            });
                } else {
                    updateTime.run();
                }
            }
        }
        // Earlier rows are removed so that repeated calls don't stack duplicate rows.
        LinearLayout linearLayout = optionsLayout;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
        }
        String email = userRelationVO.getEmail();
        String phoneNumber = userRelationVO.getPhoneNumber();
        boolean isPhoneInviteEnabled = presenter != null ? ((ResendInvitePresenter) presenter).isPhoneInviteEnabled() : false;
        boolean isEmailInviteEnabled = presenter != null ? ((ResendInvitePresenter) presenter).isEmailInviteEnabled() : false;
        boolean hasEmail = StringUtils.isNullOrEmpty(email) ^ true;
        boolean hasPhone = StringUtils.isNullOrEmpty(phoneNumber) ^ true;
        // Each branch adds both rows with exactly one checked, and a channel the contact lacks
        // becomes the editable row. Email only: static email checked, editable phone. Phone only:
        // static phone checked if phone invites are enabled and the number is valid, otherwise
        // editable email checked. Both: static phone checked when usable, otherwise static email.
        // Neither: no rows are added.
        if (hasEmail && !hasPhone) {
            addEmailOption(false, true, email);
            addPhoneOption(true, false, phoneNumber);
        } else if (hasPhone && !hasEmail) {
            boolean isValidPhone = AppInfo.isValidPhone(phoneNumber);
            boolean phoneChecked = isPhoneInviteEnabled && isValidPhone;
            addPhoneOption(false, phoneChecked, phoneNumber);
            addEmailOption(true, !phoneChecked, email);
        } else if (hasPhone && hasEmail) {
            boolean isValidPhone = AppInfo.isValidPhone(phoneNumber);
            boolean phoneUsable = isPhoneInviteEnabled && isValidPhone;
            addEmailOption(false, !phoneUsable, email);
            addPhoneOption(false, phoneUsable, phoneNumber);
        }
    }

    /**
     * Stops the progress and keeps done disabled. The error shown on the phone input lasts until
     * the next updateValidation call clears it.
     */
    @Override
    public void showPhoneInUse(BizGroupMember bizGroupMember) {
        showProgress(false);
        setDoneEnabled(false);
        EditPhoneNumberView editPhoneNumberView = phoneInput;
        if (editPhoneNumberView != null) {
            editPhoneNumberView.setError(getResources().getString(R.string.Phone_number_already_in_use));
            phoneInput.setErrorEnabled(true);
        }
    }

    /**
     * A progress layout replaces the done item's view while sending; a null view restores the
     * plain item.
     */
    public void showProgress(boolean isVisible) {
        if (isVisible) {
            MenuItem n = doneMenuItem;
            if (n != null) {
                doneMenuItem.setActionView(R.layout.toolbar_item_progress);
            }
        } else {
            MenuItem n = doneMenuItem;
            if (n != null) {
                doneMenuItem.setActionView(null);
            }
        }
    }

    /**
     * The error text is set only while the email field is visible, and the error display is turned
     * on only when a member is given.
     */
    @Override
    public void showEmailInUse(BizGroupMember bizGroupMember) {
        showProgress(false);
        setDoneEnabled(false);
        String error = getResources().getString(R.string.Email_address_already_in_use);
        if (emailLayout.isShown()) {
            emailLayout.setError(error);
            emailLayout.setErrorEnabled(bizGroupMember != null);
        }

    }

    /**
     * Unlike the in-use cases, done is re-enabled here so the same selection can be sent again.
     */
    @Override
    public void showInviteError(int errorCode) {
        showProgress(false);
        setDoneEnabled(true);
        showSendError(errorCode);
    }

    /**
     * Hands back the argument the screen was opened with, preferring UserBinderVO, plus isSuccess,
     * then finishes. Without an activity or arguments it does nothing.
     */
    @Override
    public void finishWithResult(boolean success) {
        if (getActivity() == null || getArguments() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        if (getArguments().getParcelable("UserBinderVO") != null) {
            bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        } else if (getArguments().getParcelable("UserRelationVO") != null) {
            bundle.putParcelable("UserRelationVO", getArguments().getParcelable("UserRelationVO"));
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("isSuccess", success);
        getActivity().setResult(-1, intent);
        getActivity().finish();
    }

    /**
     * Chooses the presenter once from the arguments. A UserBinderVO yields InvitePresenter with
     * the binder; otherwise ResendInvitePresenterForRelation gets the relation, which stays null
     * if neither argument is present. The presenter is attached only later, in onViewCreated.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EntityBase binder = null;
        EntityBase relation = null;
        if (getArguments() != null) {
            UserBinderVO lob = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
            binder = lob != null ? lob.toUserBinder() : null;
            UserRelationVO rob = (UserRelationVO) ParcelUtils.unwrap(getArguments().getParcelable("UserRelationVO"));
            if (rob != null) {
                relation = rob.toUserRelation();
            }
        }

        if (binder != null) {
            presenter = new InvitePresenter();
            ((ResendInvitePresenter) presenter).setData(binder);
        } else {
            presenter = new ResendInvitePresenterForRelation();
            ((ResendInvitePresenter) presenter).setData(relation);
        }
    }

    /**
     * Done starts out enabled here; any setDoneEnabled call made earlier did nothing because
     * doneMenuItem was still null.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_resend_invite_toolbar, menu);
        doneMenuItem = menu.findItem(R.id.menu_done);
        setDoneEnabled(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.mep_fragment_resend_invite, viewGroup, false);
        return rootView;
    }

    /**
     * Up finishes with an unsuccessful result and still falls through to the superclass. Done
     * sends the invitation and consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finishWithResult(false);
        } else if (itemId == R.id.menu_done) {
            sendInvitation();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The views are looked up before attachView, so callbacks from the presenter can find them.
     * The options menu is requested only when the toolbar became the action bar.
     */
    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar));
        ImePadding.padBottomForIme(rootView);
        AppCompatActivity dialogFragment = (AppCompatActivity) getActivity();
        if (dialogFragment != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            dialogFragment.setSupportActionBar(toolbar);
            ActionBar supportActionBar = dialogFragment.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        nameView = view.findViewById(R.id.tv_name);
        lastTimeView = view.findViewById(R.id.tv_last_time);
        optionsLayout = view.findViewById(R.id.layout_select_option);
        ((ResendInvitePresenter) presenter).attachView(this);
    }

    /**
     * Back is always consumed and reported as an unsuccessful finish, the same as the up button.
     */
    @Override
    public boolean handleBackPress() {
        finishWithResult(false);
        return true;
    }
}
