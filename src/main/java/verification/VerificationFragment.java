/*
 * Shows the outcome of a verification and lets the user continue. Two factories pack either a
 * member or an account into the arguments, plus the domain, phone flag and code, and onCreate
 * reads them back. On start the group's settings decide the title and message. The next button
 * repeats the same decision to call the hosting activity's object or account callback.
 */
package verification;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.model.BizGroupMember;
import app.model.GroupObject;
import app.mvp.MxFragment;

public class VerificationFragment extends MxFragment {
    private GroupObject user;
    private BizGroupMember target;
    private String verificationCode;
    private String account;
    private String domain;
    private boolean isPhoneNumber;
    private boolean hasLinkedPhone;

    private TextView titleView;
    private TextView messageView;

    public static VerificationFragment newInstanceForObject(String domain, BizGroupMember member, boolean phoneNum, String verificationCode) {
        VerificationFragment fragment = new VerificationFragment();

        Bundle args = new Bundle();
        // Member ids are stored only for a non-null member, and onCreate rebuilds target only when
        // both ids are non-empty.
        if (member != null) {
            args.putString("object_id", member.getObjectId());
            args.putString("item_id", member.getId());
        }
        // An empty domain is left out so that onStart falls back to the current group.
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putBoolean("is_phone_num", phoneNum);
        args.putString("verification_code", verificationCode);

        fragment.setArguments(args);

        return fragment;
    }

    public static VerificationFragment newInstanceForAccount(String domain, String account, boolean isPhoneNumber, String verificationCode) {
        VerificationFragment fragment = new VerificationFragment();

        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putString("account", account);
        args.putBoolean("is_phone_num", isPhoneNumber);
        args.putString("verification_code", verificationCode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String objectId = args.getString("object_id");
            String itemId = args.getString("item_id");
            // A missing or empty id leaves target null, which sends both updateViews and the
            // button to the linked-phone branch.
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
                target = new BizGroupMember(objectId, itemId);
            }

            verificationCode = args.getString("verification_code");
            account = args.getString("account");
            // Defaults to false when absent, though both factories store it.
            isPhoneNumber = args.getBoolean("is_phone_num", false);

            domain = args.getString("domain");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a domain the current group is used at once. Otherwise the fetched group is
        // stored in user and the views update when it arrives; fetch errors leave the layout text
        // unchanged.
        if (TextUtils.isEmpty(domain)) {
            final GroupObject self = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
            updateViews(self);
        } else {
            MepCoreManager.getInstance().getUserManager().fetchGroupInfo(domain, new ResultCallback2<>() {
                @Override
                public void onResult(GroupObject group) {
                    user = group;
                    updateViews(group);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // ignored
                }
            });
        }
    }

    private void updateViews(GroupObject self) {
        // hasLinkedPhone is set from the group's isClientSelfSignupEnabled and later gates the
        // button's account callback.
        hasLinkedPhone = self.isClientSelfSignupEnabled();
        // The active-target branch wins over the linked-phone one; when neither holds, the title
        // and message keep the layout's text.
        if (target != null && target.isActive()) {
            titleView.setText(R.string.Your_disabled);
            messageView.setText(R.string.Contact_provider_get_enabled);
        } else if (hasLinkedPhone) {
            // The brand name is read from the current group, not from the group passed in.
            String brandName = MepCoreManager.getInstance().getUserManager().getCurrentGroup().getBrandName();
            String title = TextUtils.isEmpty(brandName) ? getString(R.string.Default_client) :
                    getString(R.string.client_title, brandName);

            titleView.setText(title);
            messageView.setText(R.string.Weve_sent_a_verification_message);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_verification);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        titleView = view.findViewById(R.id.tv_verification_title);
        messageView = view.findViewById(R.id.tv_verification_content);
        Button btn = view.findViewById(R.id.btn_next_verification);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same branch order as updateViews, so the callback matches the text shown. Before
                // updateViews runs, hasLinkedPhone is false, so a tap with no active target does
                // nothing.
                if (target != null && target.isActive()) {
                    if (getActivity() instanceof VerificationCallbacks) {
                        ((VerificationCallbacks) getActivity()).onObjectVerified(domain, target, isPhoneNumber, verificationCode);
                    }
                } else if (hasLinkedPhone) {
                    // No two-factor value is passed; the account and code come straight from the
                    // arguments.
                    if (getActivity() instanceof VerificationCallbacks) {
                        ((VerificationCallbacks) getActivity()).onAccountVerifiedWithCode(domain, account, isPhoneNumber, verificationCode, null);
                    }
                }
            }
        });
    }
}
