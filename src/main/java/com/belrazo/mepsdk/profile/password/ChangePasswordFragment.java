/*
 * Collects a new password and hands it, with the previous password read from the fragment
 * arguments under "pwd", to the Listener set through setPresenter. The Save button is a custom
 * action view placed on the toolbar menu. Tapping it runs a network check, hides the keyboard,
 * validates the password locally and only then calls onSubmit. setPresenter has to be called
 * before the view is created, because onViewCreated calls the listener. Password rules can arrive
 * at any time through setPasswordRules, but they take effect only once the password view exists.
 */
package com.belrazo.mepsdk.profile.password;

import app.core2.ApplicationDelegate;
import app.collab.MepCoreManager;
import app.image.ImePadding;
import app.mvp.MxFragment;

import api.json.JsonWrapper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPasswordView;

public class ChangePasswordFragment extends MxFragment implements View.OnClickListener {

    private MenuItem saveMenuItem;
    private MXPasswordView passwordView;

    private Listener presenter;

    @Override
    public void onClick(View view) {}

    private void onSaveClicked(View v) {
        savePassword();
    }

    private void savePassword() {
        // When the network and business check fails, nothing is validated or submitted.
        if (!AndroidUtils.checkNetworkAndBiz(this.getContext())) {
            return;
        }

        UIDeviceHelper.hideKeyboardFromView(getActivity(), passwordView);

        // Clearing first keeps an error from an earlier attempt from staying on screen after a
        // valid entry.
        passwordView.clearError();
        if (!passwordView.isPasswordValid(passwordView.getPassword())) {
            passwordView.showError(true);
            return;
        }

        // The arguments must carry "pwd", and that value becomes the oldPassword passed to
        // onSubmit.
        presenter.onSubmit(getArguments().getString("pwd"), passwordView.getPassword());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_new_action, menu);

        // The item with id menu_item_next is reused as Save. Its ActionButtonView sends clicks to
        // onSaveClicked, so those clicks never reach onOptionsItemSelected.
        saveMenuItem = menu.findItem(R.id.menu_item_next);
        ActionButtonView saveButton = new ActionButtonView(requireContext());
        saveButton.setText(getString(R.string.Save));
        saveButton.setOnClickListener(this::onSaveClicked);
        saveMenuItem.setActionView(saveButton);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_change_password,container,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is the up arrow enabled in onViewCreated, and it is mapped to back
        // navigation.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padTopForIme(view.findViewById(R.id.changePasswordBarLayout));

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.changePasswordToolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and so the Save button, is requested only when the host is an
                // AppCompatActivity whose support action bar is non-null.
                setHasOptionsMenu(true);
            }
        }

        passwordView = view.findViewById(R.id.password_view);
        passwordView.setHintText(ApplicationDelegate.getString2(R.string.Hint_New_Password));
        // Whether the show/hide toggle appears follows the current user's config.
        boolean enable = MepCoreManager.getInstance().getUserManager().getUserConfig().isPasswordVisibilityToggleEnabled();
        passwordView.setPasswordVisibilityToggleEnabled(enable);
        passwordView.initView();

        // The presenter must already be set by setPresenter here, or this call throws a
        // NullPointerException.
        presenter.onCancel();
    }

    void setPresenter(Listener presenter) {
        this.presenter = presenter;
    }

    interface Listener {
        void onSubmit(String oldPassword, String newPassword);
        void onCancel();
    }

    /**
     * Rules that arrive before onViewCreated has assigned passwordView are dropped, not stored for
     * later.
     */
    public void setPasswordRules(JsonWrapper rules) {
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(rules);
        }
    }
}
