/*
 * Blocking dialog shown when the portal's billing has lapsed, offering a contact button and a
 * logout button. onViewCreated looks up the views and wires both buttons to onClick, then
 * updateViews picks texts and visibility. That choice depends on whether the user is an org admin
 * and whether the group's subscription status is 300. onClick sends the contact button to
 * contactSupport and the logout button to logoutOrDismiss. A spinner may be shown during a
 * multi-org logout, and onDestroy clears it if this dialog still owns it.
 */
package app.landing;

import app.session.SessionHolder;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import app.common.AppInfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.task.DeviceHelper;

import app.binder.SessionManager;

import app.collab.MepCoreManager;

import app.image.AppManager;

import app.branding.BrandingManager;

import app.model.AccountEntity;

public class BillingExpiredDialog extends DialogFragment implements View.OnClickListener {
    private AppCompatTextView titleView;
    private AppCompatTextView contentView;
    private MaterialButton contactUsButton;
    private MaterialButton logoutButton;
    private int type = 3;

    /**
     * True only when the current group's subscription status is exactly 300. This one check picks
     * the contact target and, for non-admins, whether logout is hidden.
     */
    private boolean isFreemiumOrgExpired() {
        int status = MepCoreManager.getInstance().getUserManager().getGroup().getSubscriptionStatus();
        Log.d("BillingExpiredDialog", "isFreemiumOrgExpired: groupSubscriptionStatus={}", status);
        return status == 300;
    }

    /**
     * The type goes into the arguments bundle so it survives fragment recreation. onCreate reads
     * it back with getArguments(), which is null unless the dialog is built here.
     */
    public static BillingExpiredDialog newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("arg_type", type);
        BillingExpiredDialog fragment = new BillingExpiredDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Freemium-expired orgs go to the in-app contact screen for the session's domain. Otherwise an
     * email compose intent addressed to the group's support email is tried.
     */
    private void contactSupport() {
        if (isFreemiumOrgExpired()) {
            startActivity(ContactUsActivity.createIntent(requireContext(), SessionHolder.getInstance().getDomain()));
            return;
        }
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:" + MepCoreManager.getInstance().getUserManager().getGroup().getSupportEmail()));
        // The intent is started only when some activity can handle mailto, which avoids an
        // ActivityNotFoundException; with no mail app the tap does nothing.
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void updateViews() {
        int sub;
        String title;
        String subtitle;
        String contactButtonText;
        // Logout is first made visible (0 is View.VISIBLE), so only the freemium non-admin branch
        // below leaves it hidden (8 is View.GONE).
        this.logoutButton.setVisibility(0);
        // Admins get the web-portal message and no contact button (sub 0). Everyone else gets the
        // contact-administrator message and the button (sub 1).
        if (SessionManager.getInstance().getPermissions().isOrgAdmin()) {
            title = getString(R.string.Your_portal_is_no_longer_active);
            subtitle = getString(R.string.Please_access_your_admin_portal_on_the_web_for_more_information);
            contactButtonText = "";
            sub = 0;
        } else {
            title = getString(R.string.Portal_cannot_be_accessed);
            subtitle = getString(R.string.Please_contact_the_administrator_of_your_portal_to_continue);
            if (isFreemiumOrgExpired()) {
                contactButtonText = getString(R.string.Contact_Us);
                this.logoutButton.setVisibility(8);
            } else {
                contactButtonText = getString(R.string.Contact_Administrator);
            }
            sub = 1;
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
        if (this.contentView != null) {
            this.contentView.setText(subtitle);
        }
        if (this.contactUsButton != null) {
            // Example: an admin gives sub 0, so the contact button is GONE with empty text. A
            // non-admin in a freemium-expired org sees Contact Us and no logout button.
            this.contactUsButton.setVisibility(sub == 0 ? 8 : 0);
            this.contactUsButton.setText(contactButtonText);
        }
    }

    /**
     * Linked in multi-org mode, the current account is logged out asynchronously. Linked
     * otherwise, the client is unlinked without dismissing here. Not linked, the dialog just
     * dismisses.
     */
    private void logoutOrDismiss() {
        if (MEPClient.isLinked()) {
            if (AndroidUtils.isMultiOrgMode(requireContext())) {
                // The spinner is shown on the top activity and hidden in onLoggedOut or
                // onNoAccountLeft.
                ProgressHudManager.showSpinner(AppManager.getInstance().getTopActivity());
                AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountSwitchListener() {
                    @Override // com.belrazo.mepsdk.account.AccountManager.AccountSwitchListener
                    public void onLoggedOut(AccountEntity loggedOutAccount, AccountEntity currentAccount) {
                        BillingExpiredDialog.this.dismiss();
                        MEPClientInternal.openMainWindow(AppManager.getInstance().getTopActivity());
                        ProgressHudManager.dismiss();
                    }

                    @Override // com.belrazo.mepsdk.account.AccountManager.AccountSwitchListener
                    public void onNoAccountLeft(AccountEntity loggedOutAccount) {
                        ProgressHudManager.dismiss();
                    }

                    @Override // com.belrazo.mepsdk.account.AccountManager.AccountSwitchListener
                    public void onOtherAccountDeleted(AccountEntity account) {
                    }

                    @Override // com.belrazo.mepsdk.account.AccountManager.AccountSwitchListener
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
                return;
            } else {
                MEPClient.unlink(null);
                return;
            }
        }
        dismiss();
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "BillingExpiredDialog");
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (v.getId() == R.id.button_billing_expired) {
            contactSupport();
        } else if (v.getId() == R.id.button_billing_expired_logout) {
            logoutOrDismiss();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 1 is DialogFragment.STYLE_NO_TITLE; the theme comes from branding for this
        // context.
        setStyle(1, BrandingManager.getInstance().getThemeRes(super.getContext()));
        // Back press and outside taps leave the dialog open, so only the two buttons act.
        setCancelable(false);
        this.type = getArguments().getInt("arg_type");
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.billing_expired_layout, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        ProgressHudManager.dismissIfOwner(AppManager.getInstance().getTopActivity());
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        this.titleView = (AppCompatTextView) v.findViewById(R.id.tv_billing_expired_title);
        this.contentView = (AppCompatTextView) v.findViewById(R.id.tv_billing_expired_content);
        this.contactUsButton = (MaterialButton) v.findViewById(R.id.button_billing_expired);
        this.contactUsButton.setOnClickListener(this);
        this.logoutButton = (MaterialButton) v.findViewById(R.id.button_billing_expired_logout);
        this.logoutButton.setOnClickListener(this);
        // This must run after the lookups, because updateViews calls setVisibility on logoutButton
        // without a null check.
        updateViews();
    }
}
