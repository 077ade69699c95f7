/*
 * Edits a user's display name and saves it through EditNamePresenterImpl. The user comes from the
 * "UserObjectVO" argument in onCreate and is handed to the presenter before any view exists.
 * onViewCreated prefills the field, caps its length and attaches the presenter. The Save menu item
 * validates the length and emptiness, then sends the display, given and remaining names.
 * onNameSaved finishes with RESULT_OK on success, or re-enables editing and shows a generic error.
 */
package app.cyneza;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;

import dialog.AlertDialogBuilder;

import app.core2.ApplicationDelegate;
import app.image.ImePadding;
import app.image.UserNames;
import app.model.User;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;
import app.util.StringUtils;

public class EditNameFragment extends MxPresenterFragment<EditNamePresenter> implements EditNameView {

    private Toolbar toolbar;
    private TextInputLayout nameLayout;
    private TextInputEditText nameInput;
    private MenuItem editMenuItem;
    /**
     * Built from the parcelable argument; it stays null when the argument is missing, and
     * onViewCreated then skips the length filter and prefill.
     */
    private User userObject;

    /**
     * Compares against the display name; an input equal to the display name
     * disables Save.
     */
    private void updateSaveState() {
        // The trimmed input is compared, so " Jane " against the display name "Jane" keeps Save
        // disabled.
        final String inputValue = nameInput.getText().toString().trim();
        if (inputValue.equals(userObject.getDisplayName())) {
            setSaveEnabled(false);
        } else {
            setSaveEnabled(true);
        }
    }

    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns focus to the name field after the length error is dismissed.
     */
    private void onErrorDialogOk(DialogInterface dialog, int which) {
        nameInput.requestFocusFromTouch();
    }

    private void showLengthError() {
        // The dialog is not cancelable, so only OK dismisses it, which refocuses the field.
        final AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.Error)
                .setMessage(R.string.Character_limit_exceeded)
                .setPositiveButton(R.string.OK, this::onErrorDialogOk)
                .setCancelable(false);
        builder.show();
    }

    private void setSaveEnabled(boolean enabled) {
        // The item is null until the menu is created. Calls from the text watcher during the
        // initial setText in onViewCreated can arrive first, and are dropped.
        if (editMenuItem != null) {
            editMenuItem.setEnabled(enabled);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested in onCreate so the Save item and the home button reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Unwraps the wrapped parcelable into a UserObjectVO, then converts it to a User.
            UserObjectVO userObjectVO = ParcelUtils.unwrap(arguments.getParcelable("UserObjectVO"));
            if (userObjectVO != null) {
                userObject = userObjectVO.toUserObject();
            }
        }
        presenter = new EditNamePresenterImpl();
        // Hands the user to the presenter before any view exists; in EditNamePresenterImpl,
        // setData also creates the save service.
        presenter.setData(userObject);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_client_name, menu);
        editMenuItem = menu.findItem(R.id.menu_edit);
        // Save starts disabled; it turns on only after a later edit makes the trimmed input differ
        // from the display name.
        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView so onViewCreated can pad its bottom for the keyboard.
        rootView = inflater.inflate(R.layout.fragment_edit_name, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home closes the screen without setting a result.
            getHostActivity().finish();
            return true;
        } else if (itemId == R.id.menu_edit) {
            final String nameInputValue = nameInput.getText().toString().trim();
            // Length is measured on the untrimmed text. The field's filter allows the larger of
            // the stored name's length and the limit. So with a limit L and a stored name of L+5
            // characters, up to L+5 characters can be typed, and only then can this error appear.
            if (nameInput.getText().length() > getResources().getInteger(R.integer.name_max_length)) {
                showLengthError();
            } else {
                if (!StringUtils.isNullOrEmpty(nameInputValue)) {
                    if (presenter != null) {
                        // Field and Save are disabled during the save; onNameSaved(false) turns
                        // them back on.
                        nameLayout.setEnabled(false);
                        setSaveEnabled(false);
                        // UserNames splits the trimmed name into a given name and the rest.
                        String firstName = UserNames.getGivenName(nameInputValue);
                        String lastName = UserNames.getRestOfName(nameInputValue);
                        presenter.saveName(nameInputValue, firstName, lastName);
                    }
                } else if (StringUtils.isNullOrEmpty(nameInputValue) || StringUtils
                        .isNullOrEmpty(nameInputValue.trim())) {
                    // Reached for input that is blank after trimming; the field is marked as
                    // required.
                    nameLayout.setError(ApplicationDelegate.getString2(R.string.Required_field));
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        // Pads the root's bottom for the on-screen keyboard.
        ImePadding.padBottomForIme(rootView);

        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();
        nameLayout = view.findViewById(R.id.ti_full_name);
        nameInput = view.findViewById(R.id.et_full_name);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveState();
                // Hides the error once the text is non-empty by StringUtils' check.
                if (!StringUtils.isNullOrEmpty(s.toString())) {
                    nameLayout.setErrorEnabled(false);
                }
            }
        });
        if (userObject != null) {
            // Takes the larger value so an existing name longer than the resource limit is not cut
            // off when prefilled.
            int maxLength = Math
                    .max(userObject.getDisplayName().length(), getResources().getInteger(R.integer.name_max_length));
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            // Set after the filter is installed; this fires the watcher, which leaves Save
            // disabled because the text equals the display name.
            nameInput.setText(userObject.getDisplayName());
        }
        // Attached last; the presenter only reports back after saveName.
        presenter.attachView(this);
    }

    @Override
    public void onNameSaved(boolean result) {
        // Success returns RESULT_OK and closes; failure restores editing and shows a generic error
        // dialog.
        if (result) {
            getHostActivity().setResult(Activity.RESULT_OK);
            getHostActivity().finish();
        } else {
            setSaveEnabled(true);
            nameLayout.setEnabled(true);
            AndroidUtils.showSomethingWentWrongWithOk(getHostActivity(), null);
        }
    }

}
