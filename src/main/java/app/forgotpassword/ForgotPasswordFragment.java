/*
 * Collects three values in a reset form and sends them, with the "domain" fragment argument, to a
 * ForgotPasswordPresenter, which calls back through ForgotPasswordView to toggle loading, report
 * success or show an error dialog. The submit button stays disabled until the first and third
 * fields hold non-blank text and the second holds a valid email, re-checked on every edit. The
 * presenter is created in onCreate, attached in onViewCreated and destroyed in onDestroyView, so a
 * submit can only be made between the last two.
 */
package app.forgotpassword;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.password.ForgotPasswordActivity;

import app.image.Action;
import app.image.ActionQueue;
import app.image.AppManager;
import app.image.InputValidator;
import app.image.SnackbarUtils;
import app.meet.client.MEPClient;
import app.mvp.MxFragment;

import dialog.AlertDialogBuilder;

public class ForgotPasswordFragment extends MxFragment implements ForgotPasswordView, TextWatcher {
    private ForgotPasswordPresenter presenter;
    private EditText usernameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private MaterialButton submitButton;
    private View progressView;

    /**
     * Used as the retry action for the network check, so a retry runs the whole submit path again,
     * including a fresh network check.
     */
    private void retrySubmit() {
        submit();
    }

    /**
     * The domain goes into the arguments Bundle rather than a field, so it survives the fragment
     * being recreated and is read back in submit.
     */
    public static ForgotPasswordFragment newInstance(String domain) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void submit() {
        // With no network the helper returns false and keeps retrySubmit to call later; nothing is
        // sent now.
        if (!AndroidUtils.checkNetworkWithRetry(getContext(), () -> retrySubmit())) {
            return;
        }

        String username = usernameInput.getText().toString();
        // Only the email is trimmed; the other two values are sent as typed, though
        // afterTextChanged judged them by their trimmed length.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String domain = getArguments().getString("domain");
        presenter.requestPasswordReset(domain, email, username, password);
        AndroidUtils.hideSoftKeyboard(getActivity(), emailInput);
    }

    @Override
    public void showErrorDialog() {
        FragmentActivity activity = getActivity();
        // The dialog needs an activity, so a result arriving after the fragment is detached shows
        // nothing.
        if (activity == null) {
            return;
        }
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.Sorry)
                .setMessage(R.string.password_retrieval_fail)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // All three checks must pass: for example "  " in the first field trims to length 0 and
        // keeps the button disabled even with a valid email. The null checks cover calls made
        // before onViewCreated has found the views.
        boolean enabled = usernameInput != null && usernameInput.getText().toString().trim().length() > 0
                && emailInput != null && InputValidator.isValidEmail(emailInput.getText().toString().trim())
                && passwordInput != null && passwordInput.getText().toString().trim().length() > 0;

        submitButton.setEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void showResetSuccess() {
        // The success message is queued as an Action that receives an Activity instead of being
        // shown on this fragment's view, because the lines that follow finish activities.
        ActionQueue.getInstance().enqueue(new Action() {
            @Override
            public void run(Activity activity) {
                SnackbarUtils.showFromResource(activity.findViewById(android.R.id.content),
                        R.string.password_retrieval_success, Snackbar.LENGTH_SHORT);
            }
        });
        // When linked, only the reset screens are finished; otherwise every activity except
        // OnBoardingActivity is finished.
        if (MEPClient.isLinked()) {
            AppManager.getInstance().finishActivitiesOf(ForgotPasswordActivity.class);
            getActivity().finish();
        } else {
            AppManager.getInstance().finishActivitiesExcept(OnBoardingActivity.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ForgotPasswordPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching here lets the presenter obtain its server API before any submit is possible.
        presenter.attachView(this);

        MaterialToolbar toolbar = view.findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        usernameInput = view.findViewById(R.id.firstName);
        emailInput = view.findViewById(R.id.email_address);
        passwordInput = view.findViewById(R.id.lastName);

        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        submitButton.setEnabled(false);

        progressView = view.findViewById(R.id.progress);

        // The fragment is the watcher for all three fields, so an edit to any one re-checks all of
        // them.
        usernameInput.addTextChangedListener(this);
        emailInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
    }

    @Override
    public void hideLoading() {
        // Restores the label cleared by showLoading and re-enables the button without re-running
        // the field check.
        submitButton.setText(R.string.submit);
        submitButton.setEnabled(true);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        // Clearing the label makes room for the progress view, and disabling the button blocks a
        // second submit while a request runs.
        submitButton.setText(null);
        submitButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
    }
}
