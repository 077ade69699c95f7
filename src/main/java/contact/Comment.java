/*
 * Builds the contact-support page from three rows whose visibility is decided once, in
 * onViewCreated. The Contact Us row always opens the form for the session's domain. The e-mail row
 * appears only when the current org has a support address. The report row also needs the tip-off
 * flag that newInstance puts in the arguments. Both e-mail rows go through one mailto helper,
 * sendEmail, which differs only in whether a subject is set.
 */
package contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.util.Log;

import app.collab.MepCoreManager;
import app.model.GroupObject;
import app.mvp.MxFragment;
import app.session.SessionHolder;

/**
 * The contact-support page (SupportActivity): the in-app Contact Us form of the current server,
 * an e-mail to the org's support address (when the org has one) and, where the caller allows a
 * tip-off (a conversation's settings), a report to that address.
 */
public class Comment extends MxFragment {
    private static final String TAG = "ContactSupport";
    private static final String ARG_TIP_OFF_ENABLED = "tip_off_enabled";

    /**
     * Build the page through this factory so the flag travels in the arguments bundle, which the
     * framework restores when the fragment is recreated.
     */
    public static Comment newInstance(boolean tipOffEnabled) {
        Comment fragment = new Comment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_TIP_OFF_ENABLED, tipOffEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact_support, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_contact_support);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back finishes the whole host activity rather than popping this fragment.
        toolbar.setNavigationOnClickListener(v -> requireActivity().finish());

        view.findViewById(R.id.tv_support_contact_us).setOnClickListener(v ->
                startActivity(ContactUsActivity.createIntent(requireContext(), SessionHolder.getInstance().getDomain())));

        // The address is read once here, and the row listeners below capture this value for as
        // long as the page is open.
        final String supportEmail = getSupportEmail();
        boolean hasEmail = !TextUtils.isEmpty(supportEmail);
        View emailRow = view.findViewById(R.id.tv_support_email);
        emailRow.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        emailRow.setOnClickListener(v -> sendEmail(supportEmail, null));

        // A fragment created without arguments reads tip-off as off.
        boolean tipOff = getArguments() != null && getArguments().getBoolean(ARG_TIP_OFF_ENABLED, false);
        View reportRow = view.findViewById(R.id.tv_support_report);
        // The report row needs both the caller's flag and an address. For example, tipOff true
        // with no support e-mail leaves the row hidden.
        reportRow.setVisibility(tipOff && hasEmail ? View.VISIBLE : View.GONE);
        reportRow.setOnClickListener(v -> sendEmail(supportEmail, getString(R.string.Report_a_Concern)));
    }

    /**
     * Returns null when there is no current org or the org has no address; the caller tests the
     * result with TextUtils.isEmpty, so an empty address counts the same as null.
     */
    private static String getSupportEmail() {
        GroupObject org = MepCoreManager.getInstance().getUserManager().getGroup();
        return org == null ? null : org.getSupportEmail();
    }

    private void sendEmail(String address, String subject) {
        // ACTION_SENDTO with a mailto URI lets only e-mail apps handle the intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        // The plain e-mail row passes null, so no subject is set; the report row passes the
        // Report_a_Concern string.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app that can handle mailto, startActivity throws; the tap is then only
            // logged and the page stays as it is.
            Log.w(TAG, "sendEmail: no e-mail app", e);
        }
    }
}
