/*
 * Collects the details of a user to invite (full name, an optional user id, an email address or
 * phone number, client groups and CDL roles) and mirrors each edit into a UserProvisionViewModel
 * shared at activity scope. onCreate reads the arguments, obtains the view model and registers one
 * callback on both its existing-member and status fields. onViewCreated looks up the views, builds
 * the email/phone tabs, the client-groups bottom sheet and the CDL picker, and prefills fields
 * from the view model. Text watchers and the phone watcher push each change into the view model
 * and clear earlier check results. The shared callback turns registration statuses into dialogs or
 * inline errors and locks the inputs while sending. Contact import runs from a permission request
 * to a picker launcher, then to two contacts queries, and finally into the fields.
 */
package com.belrazo.mepsdk.provision;

import app.clientgroups.ClientGroupsAdapter;
import app.clientgroups.ClientGroupsTouchListener;
import app.clientgroups.SelectionTrackerFactoryKt;
import app.collab.MepCoreManager;
import dialog.AlertDialogBuilder;
import bus.AppEventBus;
import app.events2.Payload;
import app.model.BizGroupMember;
import app.model.GroupRole;
import app.model.User;
import app.model.UserTeam;
import app.mvp.PresenterFragment;
import parcel.ParcelUtils;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import app.chatdata.Resource;
import app.image.PhoneFormatter;
import app.image.UserNames;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.cdl.CDLActivity;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.CDLRoleVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CustomSpinner;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment of the invite flow that owns the input views but keeps no submitted data itself;
 * every value typed, picked or imported is written into the shared view model, which other code
 * reads when it sends the invite.
 */
public class InputUserInfoFragment extends PresenterFragment
        implements EditPhoneNumberView.PhoneNumberWatcher, View.OnClickListener, TabLayout.OnTabSelectedListener {
    private static final String TAG = "InputUserInfoFragment";
    /**
     * Argument keys are written by newInstance; the invite-internal and send-invite keys are read
     * in onCreate, and the editable and search-text keys are read on demand by isEditable and
     * getSearchText.
     */
    private static final String ARG_IS_INVITE_INTERNAL = "arg_is_invite_internal";
    private static final String ARG_IS_FROM_SEND_INVITE = "arg_is_from_send_invite";
    private static final String ARG_EDITABLE = "editable";
    private static final String ARG_SEARCH_TEXT = "arg_search_text";
    /**
     * Tab tags decide which input is visible in onTabSelected, which contact picker
     * onImportClicked opens, and whether the view model's phone mode is true.
     */
    private static final String TAB_EMAIL = "email_addr";
    private static final String TAB_PHONE = "phone_num";
    /**
     * Request codes passed to permissionHelper.requestByCode when a contact picker is about to
     * open.
     */
    private static final int REQ_PERM_PICK_EMAIL_CONTACT = 20130;
    private static final int REQ_PERM_PICK_PHONE_CONTACT = 20130;

    /**
     * Obtained from ViewModelProvider(requireActivity()), so it is the same instance that any
     * other caller using this activity's provider receives, and the state it holds outlives this
     * fragment's view.
     */
    private UserProvisionViewModel viewModel;
    private TabLayout tabLayout;
    private EditPhoneNumberView phoneInput;
    private EditText fullNameInput;
    private EditText userIdInput;
    private EditText emailInput;
    private TextInputLayout fullNameLayout;
    private TextInputLayout userIdLayout;
    private TextInputLayout clientGroupsLayout;
    private TextInputLayout cdlLayout;
    private TextInputLayout emailLayout;
    private CustomSpinner clientGroupsSpinner;
    private CustomSpinner cdlSpinner;
    private BottomSheetDialog clientGroupsDialog;
    private RecyclerView groupsRecycler;
    private ClientGroupsAdapter groupsAdapter;
    private ClientGroupsTouchListener groupsDecoration;
    /**
     * Read from the arguments in onCreate; when true, the CDL and client-groups fields are hidden
     * and the user id field follows the internal-user-id setting rather than the general one.
     */
    private boolean isInviteInternal;
    private boolean fromSendInvite;
    /**
     * Set only in non-editable mode when onViewCreated prefills a non-empty name or email;
     * setFieldsEnabled checks these flags so the prefilled inputs stay disabled after a SENDING
     * state ends.
     */
    private boolean nameLocked;
    private boolean emailLocked;

    /**
     * A single callback is registered on two observable fields, and the sender argument tells
     * which one changed: the existing-member field drives error reporting, and the status field
     * drives enabling of the inputs.
     */
    private final Observable.OnPropertyChangedCallback inviteStateCallback =
            new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    ObservableField<BizGroupMember> existingMemberField =
                            viewModel.getExistingMemberLiveData();
                    boolean enabled = true;
                    if (sender == existingMemberField) {
                        BizGroupMember bizGroupMember = existingMemberField.get();

                        String reason = null;
                        // The status is read from the view model at the moment the member field
                        // changes, so this branch reacts to whichever registration status is
                        // stored at that point.
                        UserProvisionViewModel.RegistrationStatus registrationStatus =
                                viewModel.getRegistrationStatusLiveData().get();
                        if (registrationStatus
                                == UserProvisionViewModel.RegistrationStatus
                                .CLIENT_ALREADY_ASSIGNED_TO_YOU) {
                            // The first three statuses open modal dialogs and leave reason null,
                            // so no inline error is set for them; only the last three statuses
                            // produce inline text.
                            showClientAssignedError();
                        } else if (registrationStatus
                                == UserProvisionViewModel.RegistrationStatus
                                .USER_ALREADY_EXISTS_WITH_DIFF_NAME) {
                            showUserExistsWithDiffNameError(bizGroupMember);
                        } else if (registrationStatus
                                == UserProvisionViewModel.RegistrationStatus
                                .USER_DEACTIVATED) {
                            showUserDeactivatedError();
                        } else if (registrationStatus
                                == UserProvisionViewModel.RegistrationStatus
                                .EMAIL_ALREADY_IN_USE) {
                            reason = getResources().getString(R.string.Email_address_already_in_use);
                        } else if (registrationStatus
                                == UserProvisionViewModel.RegistrationStatus
                                .PHONE_ALREADY_IN_USE) {
                            reason = getResources().getString(R.string.Phone_number_already_in_use);
                        } else if (registrationStatus
                                == UserProvisionViewModel.RegistrationStatus
                                .USER_ALREADY_EXISTS_IN_CONTACTS) {
                            reason = getResources().getString(R.string.This_user_already_exists_in_your_contacts);
                        }

                        // The inline error goes to whichever input the selected tab made visible.
                        // setError shows the text, and then setErrorEnabled(member != null) keeps
                        // it visible only when a matching member was returned; a null member hides
                        // it again.
                        if (emailLayout.isShown()) {
                            if (!TextUtils.isEmpty(reason)) {
                                emailLayout.setError(reason);
                                emailLayout.setErrorEnabled(bizGroupMember != null);
                            }
                        } else if (phoneInput.isShown()) {
                            if (!TextUtils.isEmpty(reason)) {
                                phoneInput.setError(reason);
                                phoneInput.setErrorEnabled(bizGroupMember != null);
                            }
                        }

                    } else if (sender == viewModel.getStatusLiveData()) {

                        // All inputs are locked while the view model is SENDING and unlocked for
                        // any other state, except those locked in non-editable mode.
                        enabled = viewModel.getStatusLiveData().get()
                                != UserProvisionViewModel.ViewState.SENDING;
                        setFieldsEnabled(enabled);
                    }

                }
            };

    /**
     * Each view is null-checked because the status callback is registered in onCreate, before
     * onViewCreated has looked the views up, and it can fire while no view exists.
     */
    private void setFieldsEnabled(boolean enabled) {

        // A TextInputLayout enables its children too, so each layout is set before its input.
        if (fullNameLayout != null) fullNameLayout.setEnabled(enabled);
        if (fullNameInput != null) fullNameInput.setEnabled(enabled && !nameLocked);
        if (userIdInput != null) userIdInput.setEnabled(enabled);
        // The user id layout is enabled only in editable mode, which matches onViewCreated, where
        // it is disabled for non-editable use.
        if (userIdLayout != null) userIdLayout.setEnabled(enabled && isEditable());
        if (emailLayout != null) emailLayout.setEnabled(enabled);
        if (emailInput != null) emailInput.setEnabled(enabled && !emailLocked);
        if (phoneInput != null) phoneInput.setEnabled(enabled);
        if (clientGroupsSpinner != null) clientGroupsSpinner.setEnabled(enabled);
        if (cdlSpinner != null) cdlSpinner.setEnabled(enabled);

    }

    /**
     * On every change the whole field is read back, trimmed and stored as the name. For example, "
     * Ann Lee " is stored as "Ann Lee" while the field still shows the spaces.
     */
    private final TextWatcher fullNameWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    viewModel.getNameLiveData().set(fullNameInput.getText().toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            };

    /**
     * Unlike the name, the user id is stored untrimmed, and it goes into the view model's title
     * field.
     */
    private final TextWatcher userIdWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    viewModel.getTitleLiveData().set(userIdInput.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            };

    /**
     * Each edit stores the raw email text, drops the result of any earlier check on the address
     * and hides the inline error that the state callback may have shown.
     */
    private final TextWatcher emailWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    viewModel.getEmailLiveData().set(emailInput.getText().toString());

                    // clear the API result
                    viewModel.clearCheckedEmail();

                    // hide the error if any
                    emailLayout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            };

    /**
     * The method reference is held in a field so that observe and removeObserver receive the same
     * Observer instance.
     */
    private final Observer<Resource<List<UserTeam>>> groupsObserver =
            this::handleGroupsState;
    /**
     * All three launchers are registered during field initialization, that is, while the fragment
     * is constructed; the Activity Result API requires registration before the fragment is
     * created.
     */
    private final ActivityResultLauncher<Intent> selectCdlsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onCdlsSelected);
    private final ActivityResultLauncher<Intent> pickEmailLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onEmailPicked);
    private final ActivityResultLauncher<Intent> pickPhoneLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onPhonePicked);

    /**
     * CDL is shown only for external invites when the org has CDL enabled and defines at least one
     * CDL role. For example, an internal invite returns false whatever the org settings are.
     */
    private boolean shouldShowCdl() {
        return !isInviteInternal
                && MepCoreManager.getInstance().getUserManager().getGroup().isCdlEnabled()
                && !MepCoreManager.getInstance().getUserManager().getGroup().getCdlRoles().isEmpty();
    }

    /**
     * Client groups are shown only for external invites whose org has client groups enabled;
     * handleGroupsState can still hide the field later.
     */
    private boolean shouldShowClientGroups() {
        return !isInviteInternal
                && MepCoreManager.getInstance().getUserManager().getGroup().isClientGroupEnabled();
    }

    /**
     * Returns null when there are no arguments or when newInstance got an empty search text,
     * because that method stores the key only for non-empty text.
     */
    private String getSearchText() {
        return getArguments() == null
                ? null
                : getArguments().getString(ARG_SEARCH_TEXT);
    }

    /**
     * Returns false when the fragment has no arguments, so a fragment created without newInstance
     * behaves as non-editable.
     */
    private boolean isEditable() {
        return getArguments() == null ? false : getArguments().getBoolean(ARG_EDITABLE);
    }

    /**
     * Only REQUESTING, COMPLETED and FAILED are handled. Any other status leaves the progress HUD as it
     * is. A completed but empty list hides the client-groups field even if the org setting enabled
     * it.
     */
    private void handleGroupsState(Resource<List<UserTeam>> groups) {
        Resource.ResourceStatus status = groups.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            ProgressHudManager.showProgress(requireContext());
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            ProgressHudManager.hideProgress();
            List<UserTeam> teams = groups.getData();
            // A null or empty list hides the field rather than showing an empty picker.
            if (null != teams && !teams.isEmpty()) {
                clientGroupsLayout.setVisibility(View.VISIBLE);
                // input data
                groupsAdapter.setItems(teams);
                // The notify call covers only the positions 0 to size-1 of the new list.
                groupsAdapter.notifyItemRangeChanged(0, teams.size());
            } else {
                clientGroupsLayout.setVisibility(View.GONE);
            }
        } else if (status == Resource.ResourceStatus.FAILED) {
            ProgressHudManager.hideProgress();
        }
    }

    /**
     * The spinner's focus is dropped first, so it is released whether the picker returned OK, was
     * cancelled or sent no data.
     */
    private void onCdlsSelected(ActivityResult result) {
        Log.d(TAG, "selectCDLsLauncher result={}", result);
        cdlSpinner.clearFocus();
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }

            Bundle bundle = data.getExtras();
            List<CDLRoleVO> selectedRolesVO =
                    ParcelUtils.unwrap(bundle.getParcelable("CDLRoleVO"));
            // A null list leaves both the spinner text and the view model untouched, while an
            // empty list clears both.
            if (selectedRolesVO != null) {
                List<GroupRole> selectedRoles = new ArrayList<>();
                for (CDLRoleVO vo : selectedRolesVO) {
                    selectedRoles.add(vo.toCDLRole());
                }

                // save the roles for later use
                if (!selectedRoles.isEmpty()) {
                    List<String> roles = new ArrayList<>();
                    for (GroupRole selectedRole : selectedRoles) {
                        roles.add(selectedRole.getName());
                    }
                    // The role names are joined for display; for example, roles named A and B show
                    // as "A, B" while the GroupRole objects themselves go to the view model.
                    cdlSpinner.setText(String.join(", ", roles));
                    viewModel.setSelectedRoles(selectedRoles);
                } else {
                    cdlSpinner.setText("");
                    viewModel.clearSelectedRoles();
                }
            }
        }
    }

    /**
     * A null data URI is not checked here; handleEmailContact ignores it.
     */
    private void onEmailPicked(ActivityResult result) {
        Log.d(TAG, "mPickEmailLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            handleEmailContact(uri);
        }
    }

    /**
     * The URI is checked here because handlePhoneContact passes it straight to the CursorLoader
     * without its own check.
     */
    private void onPhonePicked(ActivityResult result) {
        Log.d(TAG, "mPickPhoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }

            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            handlePhoneContact(uri);
        }
    }

    /**
     * Two queries run in turn. The first reads the picked email row for its address and contact
     * id, and the second reads the structured-name row of that contact from the Data table.
     * Calling loadInBackground directly runs each query on the thread that delivered the picker
     * result.
     */
    private void handleEmailContact(Uri uri) {
        if (null != uri) {
            // query the contact IDs
            Cursor cursor =
                    new CursorLoader(
                            requireContext(),
                            uri,
                            null,
                            null,
                            null,
                            null)
                            .loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                String email = null;
                if (emailIndex >= 0) {
                    email = cursor.getString(emailIndex);
                }
                // fullName starts empty here, while the phone path starts it at null; both paths
                // turn a missing name into "" before setText.
                String fullName = "";
                String family = null;
                String given;
                int cidIdx =
                        cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                String cid = cidIdx >= 0 ? cursor.getString(cidIdx) : null;
                // query the contact name
                Uri nameUri = ContactsContract.Data.CONTENT_URI;
                String[] projection =
                        new String[]{
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        };
                String where =
                        ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                                + " = ? AND "
                                + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
                                + " = ?";
                // The contact id from the first cursor is bound as the second selection argument,
                // so the name query is limited to that one contact's name rows.
                String[] whereParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, cid};
                String sortOrder =
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
                Cursor nameCursor =
                        new CursorLoader(
                                requireContext(),
                                        nameUri,
                                projection,
                                where,
                                whereParams,
                                sortOrder)
                                .loadInBackground();
                // Only the first row, ordered by given name, supplies the name; a contact with no
                // name row leaves fullName empty.
                if (nameCursor != null && nameCursor.moveToNext()) {
                    int givenIdx =
                            nameCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    given = null;
                    if (givenIdx >= 0) {
                        given = nameCursor.getString(givenIdx);
                    }
                    family = null;
                    int familyIdx =
                            nameCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    if (familyIdx >= 0) {
                        family = nameCursor.getString(familyIdx);
                    }
                    fullName = UserNames.formatFullName(given, family);
                    nameCursor.close();
                } else {
                    // given is assigned on both branches because it is logged below and Java
                    // requires it to be definitely assigned.
                    given = null;
                    if (nameCursor != null) {
                        nameCursor.close();
                    }
                }

                Log.i(TAG, "handleEmailContact: email={},family={},given={},fullName={}", email, family, given, fullName);

                email = TextUtils.isEmpty(email) ? "" : email;
                emailInput.setText(email);

                // The length cap is the larger of the imported name's length and the configured
                // name limit, so a long contact name is not cut. For example, with a limit of 10
                // and a 14-character name, the filter allows 14.
                int maxLength =
                        Math.max(
                                TextUtils.isEmpty(fullName) ? 0 : fullName.length(),
                                getResources().getInteger(R.integer.name_max_length));
                // The filter is installed before setText because InputFilters also apply to text
                // set in code; set in the other order, the name would be truncated.
                fullNameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                fullName = TextUtils.isEmpty(fullName) ? "" : fullName;
                fullNameInput.setText(fullName);
                // The first cursor stays open until both fields are filled and is closed on the
                // empty-result branch too.
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This mirrors handleEmailContact, but it reads the phone NUMBER column and expects a non-null
     * URI, which onPhonePicked checks before calling.
     */
    private void handlePhoneContact(Uri uri) {
        // query the contact IDs
        Cursor cursor =
                new CursorLoader(requireContext(), uri, null, null, null, null).loadInBackground();
        if (cursor != null && cursor.moveToFirst()) {
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phone = null;
            if (phoneIndex >= 0) {
                phone = cursor.getString(phoneIndex);
            }
            String fullName = null;
            String family = null;

            int cidIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            String cid = cidIdx >= 0 ? cursor.getString(cidIdx) : null;
            // query the contact name
            Uri nameUri = ContactsContract.Data.CONTENT_URI;
            String[] projection =
                    new String[]{
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    };
            String where =
                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                            + " = ? AND "
                            + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
                            + " = ?";
            String[] whereParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, cid};
            String sortOrder = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
            Cursor nameCursor =
                    new CursorLoader(
                            requireContext(),
                                    nameUri,
                            projection,
                            where,
                            whereParams,
                            sortOrder)
                            .loadInBackground();
            // As in the email path, only the first name row is used, and a missing row leaves
            // fullName null until it is turned into "" below.
            if (nameCursor != null && nameCursor.moveToNext()) {
                int givenIdx =
                        nameCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                String given = null;
                if (givenIdx >= 0) {
                    given = nameCursor.getString(givenIdx);
                }
                family = null;
                int familyIdx =
                        nameCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                if (familyIdx >= 0) {
                    family = nameCursor.getString(familyIdx);
                }
                fullName = UserNames.formatFullName(given, family);
                nameCursor.close();
            } else if (nameCursor != null) {
                nameCursor.close();
            }
            // init the dialer view
            phone = TextUtils.isEmpty(phone) ? "" : phone;
            // The number text as read from the contact, or "" when there is none, is handed to the
            // phone view, which fires onPhoneNumberChanged through the watcher set in
            // onViewCreated.
            phoneInput.setE164PhoneNumber(phone);
            fullName = TextUtils.isEmpty(fullName) ? "" : fullName;
            fullNameInput.setText(fullName);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs however the sheet closes, including after onApplyGroups dismisses it, and takes focus
     * off the spinner that opened it.
     */
    private void onClientGroupsDismiss(DialogInterface dialog) {
        clientGroupsSpinner.clearFocus();
    }

    /**
     * Attached as the show listener only for one device model; it forces the sheet to open fully
     * expanded instead of at its default peek height.
     */
    private static void expandBottomSheet(DialogInterface dialog) {
        ((BottomSheetDialog) dialog).getBehavior().setState(3);//STATE_EXPANDED
    }

    /**
     * The adapter's current selection replaces whatever was applied before. An empty selection
     * clears both the spinner text and the teams in the view model, and dismissing the sheet then
     * triggers onClientGroupsDismiss.
     */
    private void onApplyGroups(View view) {

        // save in the view model
        List<UserTeam> groups = groupsAdapter.getSelectedItems();
        if (!groups.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (UserTeam group : groups) {
                names.add(group.getName());
            }
            clientGroupsSpinner.setText(String.join(", ", names));
            viewModel.setSelectedTeams(groups);
        } else {
            clientGroupsSpinner.setText("");
            viewModel.clearSelectedTeams();
        }

        clientGroupsDialog.dismiss();
    }

    /**
     * Only a FAILED state carrying error code 4096 opens the character-limit dialog; every other
     * state from stringResourceLiveData is ignored.
     */
    private void onCharacterLimitState(Resource<?> state) {

        if (state.getStatus() == Resource.ResourceStatus.FAILED
                && state.getErrorCode() == 4096) {
            showCharacterLimitError();
        }
    }

    /**
     * The int parameter lets this method serve as the callback given to requestByCode. The picker
     * is started through pickEmailLauncher, so its result arrives in onEmailPicked and not through
     * the request code.
     */
    private void pickEmailContact(int requestCode) {
        Log.d(TAG, "pickEmailContact: ");
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Picking by the email content type makes the returned URI point at an email data row,
        // which is why handleEmailContact can read the DATA and CONTACT_ID columns from it.
        intent.setDataAndType(Uri.parse("content://contacts"), ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        pickEmailLauncher.launch(intent);
    }

    private void pickPhoneContact(int requestCode) {
        Log.d(TAG, "pickPhoneContact: ");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(Uri.parse("content://contacts"), ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        pickPhoneLauncher.launch(intent);
    }

    /**
     * The dismiss button of this dialog does nothing beyond closing it.
     */
    private void showClientAssignedError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitleRes(R.string.error_client_assigned);
        builder.setMessageRes(R.string.error_client_assigned_msg);
        builder.setPositiveButton(R.string.Dismiss, (dlg, which) -> {});
        builder.showDialog();
    }

    // User already exists in your Binders, but account is deactivated
    private void showUserDeactivatedError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitleRes(R.string.error_user_deactivated);
        builder.setMessageRes(R.string.error_user_deactivated_msg);
        builder.setPositiveButton(R.string.Dismiss, this::onDeactivatedDismiss);
        builder.showDialog();
    }

    /**
     * Dismissing the deactivated-user dialog touches the submit-enabled state through its notifyChange()
     * call.
     */
    private void onDeactivatedDismiss(DialogInterface dlg, int which) {
        viewModel.getSubmitEnabledLiveData().notifyChange();
    }

    /**
     * The OK action of the character-limit dialog returns focus to the name field so the user can
     * shorten the name.
     */
    private void focusFullName(DialogInterface dlg, int which) {
        fullNameInput.requestFocusFromTouch();
    }

    /**
     * Continue sends the invite even though the existing user's name differs from the one entered.
     */
    private void onContinueWithDiffName(DialogInterface dialog, int which) {
        viewModel.sendInvite();
    }

    /**
     * Cancel acts only when the fragment was opened from the send-invite flow: it posts
     * Payload(250) on the app event bus and then finishes the activity. Otherwise the dialog just
     * closes and the form stays as it is.
     */
    private void onCancelWithDiffName(DialogInterface dialog, int which) {
        Log.d(TAG, "showUserExistsWithDiffNameError: mIsFromSendInvite={}", fromSendInvite);
        if (fromSendInvite) {
            AppEventBus.getDefault().post(new Payload(250));
            requireActivity().finish();
        }
    }

    // User already exists in your Binders
    private void showUserExistsWithDiffNameError(User user) {
        if (null == user) {
            Log.d(TAG, "showUserExistsWithDiffNameError: user not exists");
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitleRes(R.string.error_user_exists);
        if (emailLayout.isShown()) {
            builder.setMessageText(getString(R.string.error_email_exists_with_diff_name, user.getDisplayName(), user.getEmail()));
        } else if (phoneInput.isShown()) {
            // The stored phone number is shown in international format next to the existing
            // display name.
            builder.setMessageText(getString(R.string.error_phone_number_exists_with_diff_name, user.getDisplayName(), PhoneFormatter.toInternationalFormat(user.getPhoneNumber())));
        }
        builder.setPositiveButton(R.string.Continue, this::onContinueWithDiffName);
        builder.setNegativeButton(R.string.Cancel, this::onCancelWithDiffName);
        builder.showDialog();
    }

    /**
     * The search text is stored only when it is non-empty, so getSearchText returns null for both
     * a null and an empty string.
     */
    public static Fragment newInstance(boolean editable, boolean isInviteInternal, boolean isFromSendInvite, String searchText) {
        Fragment fragment = new InputUserInfoFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EDITABLE, editable);
        args.putBoolean(ARG_IS_INVITE_INTERNAL, isInviteInternal);
        args.putBoolean(ARG_IS_FROM_SEND_INVITE, isFromSendInvite);
        if (!TextUtils.isEmpty(searchText)) {
            args.putString(ARG_SEARCH_TEXT, searchText);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tag of the selected tab decides which picker opens; a tab with any other tag does
     * nothing.
     */
    private void onImportClicked() {
        int pos = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        if (TAB_EMAIL.equals(tab.getTag())) {
            pickEmailWithPermission();
        } else if (TAB_PHONE.equals(tab.getTag())) {
            pickPhoneWithPermission();
        }
    }

    /** Asks for the contacts permission (READ_CONTACTS, code 20130) before a contact picker opens. */
    private final permission.PermissionHelper<Fragment> permissionHelper = permission.PermissionHelper.newFragmentHelper(this);

    /**
     * Results are forwarded to the helper so it can finish the request started by
     * pickEmailWithPermission or pickPhoneWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    private void pickEmailWithPermission() {
        permissionHelper.requestByCode(requireContext(),
                REQ_PERM_PICK_EMAIL_CONTACT, this::pickEmailContact);
    }

    private void pickPhoneWithPermission() {
        permissionHelper.requestByCode(requireContext(),
                REQ_PERM_PICK_PHONE_CONTACT, this::pickPhoneContact);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_input_user_info, container, false);
        return rootView;
    }

    /**
     * The arguments are read before setInviteInternal so the view model gets the right mode. The
     * callbacks added here are removed in onDestroy, and resetRegion runs last on each creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            isInviteInternal = args.getBoolean(ARG_IS_INVITE_INTERNAL, false);
            fromSendInvite = args.getBoolean(ARG_IS_FROM_SEND_INVITE, false);
        }

        Log.d(TAG, "onCreate: mIsInviteInternal={}, mIsFromSendInvite={}", isInviteInternal, fromSendInvite);

        viewModel = new ViewModelProvider(requireActivity()).get(UserProvisionViewModel.class);
        viewModel.setInviteInternal(isInviteInternal);

        // check for existing member
        viewModel.getExistingMemberLiveData().addOnPropertyChangedCallback(inviteStateCallback);
        viewModel.getStatusLiveData().addOnPropertyChangedCallback(inviteStateCallback);

        viewModel.resetRegion();
    }

    @Override
    public void onDestroy() {
        fullNameInput.removeTextChangedListener(fullNameWatcher);
        emailInput.removeTextChangedListener(emailWatcher);
        viewModel.getExistingMemberLiveData().removeOnPropertyChangedCallback(inviteStateCallback);
        viewModel.getStatusLiveData().removeOnPropertyChangedCallback(inviteStateCallback);
        viewModel.managedGroupsLiveData.removeObserver(groupsObserver);
        tabLayout.removeOnTabSelectedListener(this);
        groupsRecycler.removeOnItemTouchListener(groupsDecoration);
        super.onDestroy();
    }

    /**
     * The order of steps matters. The tabs are built first, but onTabSelected touches phoneInput
     * and emailLayout, so the first tab is applied by hand only at the end, once those views
     * exist. setupTabs attaches its listener after adding the tabs, so the automatic selection of
     * the first tab is never delivered to it.
     */
    @Override
    public void onViewCreated(
            @NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabs);
        setupTabs();

        // Observing with the view's lifecycle owner stops delivery when the view is destroyed,
        // even though the view model lives on.
        viewModel.managedGroupsLiveData.observe(getViewLifecycleOwner(), groupsObserver);

        fullNameInput = view.findViewById(R.id.et_full_name);
        fullNameLayout = view.findViewById(R.id.ti_full_name);
        fullNameLayout.setHint(getResources().getString(R.string.Full_name) + "*");
        fullNameInput.addTextChangedListener(fullNameWatcher);

        // update the userId field
        boolean userIdEnabled =
                MepCoreManager.getInstance().getUserManager().getGroup().isUserIdEnabled() && !isInviteInternal;
        boolean userIdInternalEnabled =
                MepCoreManager.getInstance().getUserManager().getGroup().isInternalUserIdEnabled() && isInviteInternal;
        boolean userIdVisible = userIdEnabled || userIdInternalEnabled;
        userIdLayout = view.findViewById(R.id.ti_user_id);
        if (userIdVisible) {
            userIdLayout.setVisibility(View.VISIBLE);
        } else {
            userIdLayout.setVisibility(View.GONE);
        }

        // update the client group field
        clientGroupsLayout = view.findViewById(R.id.ti_client_groups);
        clientGroupsLayout.setVisibility(
                shouldShowClientGroups() ? View.VISIBLE : View.GONE);

        // update the cdl field
        cdlLayout = view.findViewById(R.id.ti_cdl);
        cdlLayout.setVisibility(shouldShowCdl() ? View.VISIBLE : View.GONE);

        userIdInput = view.findViewById(R.id.et_user_id);
        userIdInput.addTextChangedListener(userIdWatcher);

        emailInput = view.findViewById(R.id.et_email);
        emailInput.addTextChangedListener(emailWatcher);
        emailLayout = view.findViewById(R.id.ti_email);
        emailLayout.setHint(getResources().getString(R.string.Email_Address) + "*");

        // The bottom sheet is built once per view and reused each time the client-groups spinner
        // asks for its popup.
        clientGroupsDialog =
                new BottomSheetDialog(requireContext());
        clientGroupsDialog.setContentView(R.layout.modal_assign_client_groups);
        // The sheet dismisses with its slide animation; set before the listeners are attached.
        clientGroupsDialog.setDismissWithAnimation(true);
        clientGroupsDialog.setOnDismissListener(this::onClientGroupsDismiss);

        // expand the bottom sheet when shown on this device model
        if ("EVA-AL00".equalsIgnoreCase(Build.MODEL)) {
            clientGroupsDialog.setOnShowListener(InputUserInfoFragment::expandBottomSheet);
        }

        clientGroupsSpinner = view.findViewById(R.id.et_client_groups);
        // The spinner asks its delegate whether the popup is showing and to show it, and here the
        // popup is the bottom sheet.
        clientGroupsSpinner.setDelegate(
                new CustomSpinner.PopupDelegate() {
                    @Override
                    public boolean isShowing() {
                        return clientGroupsDialog.isShowing();
                    }

                    @Override
                    public void showPopup() {
                        clientGroupsDialog.show();
                    }
                });

        // setup buttons
        clientGroupsDialog
                .findViewById(R.id.btn_apply)
                .setOnClickListener(this::onApplyGroups);

        // The recycler and the apply button live in the sheet's content view, so they are looked
        // up through the dialog rather than the fragment view.
        groupsRecycler = clientGroupsDialog.findViewById(R.id.rv_groups);
        groupsDecoration = new ClientGroupsTouchListener(requireContext(), groupsRecycler);
        groupsRecycler.addOnItemTouchListener(groupsDecoration);

        groupsRecycler.setLayoutManager(new FixedLinearLayoutManager(requireContext()));
        groupsAdapter = new ClientGroupsAdapter(requireContext());

        groupsRecycler.setAdapter(groupsAdapter);
        groupsAdapter.setTracker(
                SelectionTrackerFactoryKt.createSelectionTracker(groupsRecycler));

        // In non-editable mode the fields are filled from the view model, and the name and email
        // are locked only when non-empty. The user id is always written, even when null, and its
        // layout is disabled.
        if (!isEditable()) {
            // populate the name if any
            String fullName = viewModel.getNameLiveData().get();
            if (!TextUtils.isEmpty(fullName)) {
                fullNameInput.setText(fullName);
                fullNameInput.setEnabled(false);
                nameLocked = true;
            }
            // populate the id/email.
            String userName = viewModel.getTitleLiveData().get();
            // The watchers are already attached, so each setText here writes the same value back
            // into the view model; for email this also clears the checked result.
            userIdInput.setText(userName);
            userIdLayout.setEnabled(false);

            String email = viewModel.getEmailLiveData().get();
            if (!TextUtils.isEmpty(email)) {
                emailInput.setText(email);
                emailInput.setEnabled(false);
                emailLocked = true;
            }
        } else {
            // In editable mode the name and email come from the view model only when a search text
            // was passed, and they stay editable; the name filter is widened the same way as for
            // imported contacts.
            if (!TextUtils.isEmpty(getSearchText())) {
                // input the search text
                Log.d(TAG, "onViewCreated: from search view");
                String fullName = viewModel.getNameLiveData().get();
                if (!TextUtils.isEmpty(fullName)) {
                    int maxLength =
                            Math.max(
                                    fullName.length(),
                                    getResources().getInteger(R.integer.name_max_length));
                    fullNameInput.setFilters(
                            new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    fullNameInput.setText(fullName);
                }

                String email = viewModel.getEmailLiveData().get();
                if (!TextUtils.isEmpty(email)) {
                    emailInput.setText(email);
                }
            }
        }

        cdlSpinner = view.findViewById(R.id.et_ti_cdl);
        cdlSpinner.setDelegate(
                new CustomSpinner.PopupDelegate() {
                    @Override
                    public boolean isShowing() {
                        // The CDL picker is a separate activity, so there is no popup here for the
                        // spinner to track.
                        return false;
                    }

                    @Override
                    public void showPopup() {
                        // The current selection is passed into the picker so that it opens with
                        // those roles already chosen; the result returns to onCdlsSelected.
                        selectCdlsLauncher.launch(
                                CDLActivity.newInviteIntent(requireContext(), viewModel.selectedRoles));
                    }
                });

        phoneInput = view.findViewById(R.id.epnv_input_ext_user);
        phoneInput.setHint(getResources().getString(R.string.Phone_Number) + "*");
        phoneInput.setFragmentManager(getParentFragmentManager());
        // With this fragment set as the watcher, every phone edit reaches onPhoneNumberChanged.
        phoneInput.setPhoneNumberWatcher(this);
        view.findViewById(R.id.container_import).setOnClickListener(this);
        phoneInput.clearFocus();
        onTabSelected(tabLayout.getTabAt(0));
        // Groups are fetched only when the field may be shown, and the results reach
        // handleGroupsState through the observer registered above.
        if (shouldShowClientGroups()) {
            // load managed user groups
            viewModel.loadManagedUserGroups();
        }

        // This subscription exists only to catch the character-limit failure handled in
        // onCharacterLimitState.
        viewModel.stringResourceLiveData.observe(getViewLifecycleOwner(), this::onCharacterLimitState);
    }

    /**
     * The email tab is always added and the phone tab only when phone invites are enabled, with
     * isPhoneTabFirst setting their order. The tab strip is hidden when just one tab exists; for
     * example, with phone invites off only email remains and the strip is GONE.
     */
    private void setupTabs() {
        int tabCount = 0;
        if (viewModel.isPhoneTabFirst()) {
            if (viewModel.isPhoneInviteEnabled()) {
                tabLayout.addTab(
                        tabLayout
                                .newTab()
                                .setText(R.string.By_Phone)
                                .setTag(TAB_PHONE));
                ++tabCount;
            }
            // Email always shown
            tabLayout.addTab(
                    tabLayout
                            .newTab()
                            .setText(R.string.By_Email)
                            .setTag(TAB_EMAIL));
            ++tabCount;
        } else {
            tabLayout.addTab(
                    tabLayout
                            .newTab()
                            .setText(R.string.By_Email)
                            .setTag(TAB_EMAIL));
            ++tabCount;
            if (viewModel.isPhoneInviteEnabled()) {
                tabLayout.addTab(
                        tabLayout
                                .newTab()
                                .setText(R.string.By_Phone)
                                .setTag(TAB_PHONE));
                ++tabCount;
            }
        }
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setVisibility(tabCount <= 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * When the fragment stops being visible to the user, the keyboard is hidden, using the name
     * input as the view to dismiss it from.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            UIDeviceHelper.hideKeyboardFromView(getContext(), fullNameInput);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    /**
     * Exactly one of the two inputs is visible afterwards, and the view model's phone mode is true
     * only for the phone tag. Errors on both inputs are cleared, so an error from one tab is not
     * shown after switching back.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Object tag = tab.getTag();
        if (TAB_EMAIL.equals(tag)) {
            phoneInput.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
        } else if (TAB_PHONE.equals(tag)) {
            emailLayout.setVisibility(View.GONE);
            phoneInput.setVisibility(View.VISIBLE);
        }
        viewModel.getPhoneModeLiveData().setValue(TAB_PHONE.equals(tag));

        // clear error status
        emailLayout.setErrorEnabled(false);
        phoneInput.setErrorEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.container_import) {
            onImportClicked();
        }
    }

    /**
     * The dialog cannot be cancelled, so it only closes through OK, which moves focus to the name
     * field.
     */
    public void showCharacterLimitError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitleRes(R.string.Error)
                .setMessageRes(R.string.Character_limit_exceeded)
                .setPositiveButton(R.string.OK, this::focusFullName)
                .setCancelable(false);
        builder.showDialog();
    }

    /**
     * Each change stores the parsed number, drops the result of any earlier phone check and hides
     * the inline error, mirroring emailWatcher.
     */
    @Override
    public void onPhoneNumberChanged(PhoneNumber contact) {
        viewModel.getPhoneNumberLiveData().setValue(contact);
        // clear the API result
        viewModel.clearCheckedPhone();

        // hide the error if any
        phoneInput.setErrorEnabled(false);
    }
}
