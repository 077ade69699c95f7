/*
 * Combines a country-prefix field and a phone number field into one view that keeps a single
 * libphonenumber PhoneNumber up to date. The starting country comes from the default time zone's
 * region (API 24+) or the locale, falling back to the default region when it is not listed;
 * tapping the prefix opens CountryPickerDialog through a FragmentManager the host must supply.
 * Each text change strips the field down to its digits, stores them as the national number and
 * notifies the PhoneNumberWatcher when the value changes. setCountry swaps the formatting watcher
 * and updates the country code, and validation and the formatted strings are all computed from
 * that shared PhoneNumber.
 */
package com.belrazo.mepsdk.widget.country;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.icu.util.TimeZone;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import android.telephony.PhoneNumberFormattingTextWatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.mepsdk.R;

import java.util.Locale;

public class EditPhoneNumberView extends ConstraintLayout {

    /**
     * Receives the view's own PhoneNumber instance, which later edits change in place, so copy it
     * if a snapshot is needed.
     */
    public interface PhoneNumberWatcher {
        void onPhoneNumberChanged(@NonNull PhoneNumber phoneNumber);
    }

    private TextInputLayout countryGroupLayout;
    private TextInputEditText countryPrefixInput;
    private TextInputLayout phoneGroupLayout;
    private TextInputEditText phoneNumberInput;
    private TextView errorView;

    /**
     * Whether errorView may be shown; showing it also needs non-empty error text.
     */
    private boolean errorEnabled = false;

    /**
     * While null, tapping the prefix opens nothing.
     */
    private FragmentManager fragmentManager;
    /**
     * Current region; it is the default region when parsing and preselects the picker row.
     */
    private String countryCode;

    /**
     * Holds whichever watcher is attached to phoneNumberInput so setCountry can detach it before
     * adding another.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePhoneNumber();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * A national number of 0 stands for no digits entered.
     */
    private final PhoneNumber phoneNumber = new PhoneNumber();

    private PhoneNumberWatcher phoneNumberListener;

    private static final ColorFilter lightTintFilter = new LightingColorFilter(0xFF000000, 0xFFBCC2CC);

    private static final ColorFilter darkTintFilter = new LightingColorFilter(0xFF000000, 0xFF606369);

    public EditPhoneNumberView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPhoneNumberView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.enabled});
        boolean enabled = typedArray.getBoolean(0, true);
        typedArray.recycle();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Using this as root attaches the layout's views directly to this ConstraintLayout.
        View rootView = inflater.inflate(R.layout.widget_edit_phone_number_view, this);
        countryGroupLayout = rootView.findViewById(R.id.epnv_country_group);
        countryPrefixInput = rootView.findViewById(R.id.epnv_country_number_prefix);
        // prefixClickListener is declared below, but field initializers run before the constructor
        // body, so it is already set here.
        countryPrefixInput.setOnClickListener(prefixClickListener);
        phoneGroupLayout = rootView.findViewById(R.id.epnv_phone_group);
        phoneNumberInput = rootView.findViewById(R.id.epnv_phone_number);
        errorView = rootView.findViewById(R.id.epnv_error);
        String country = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = TimeZone.getRegion(TimeZone.getDefault().getID());
        } else {
            country = Locale.getDefault().getCountry();
        }
        // Example: a detected "FJ" is not listed, so the view starts on "US".
        if (!CountryCodes.isSupportedRegion(country)) {
            country = CountryCodes.defaultRegion();
        }
        setCountry(country);
        setEnabled(enabled);
    }

    private final View.OnClickListener prefixClickListener = new View.OnClickListener() {
        private void selectCountry(CountryPickerDialog dialog, String countryCode) {
            setCountry(countryCode);
            dialog.dismiss();
        }

        @Override
        public void onClick(View view) {
            if (phoneNumberInput.hasFocus()) {
                phoneNumberInput.clearFocus();
            }
            if (fragmentManager != null) {
                CountryPickerDialog dialog = new CountryPickerDialog();
                // The callback closes over this dialog, so a selection both sets the country and
                // dismisses it.
                dialog.setInitialCountry(countryCode, country -> selectCountry(dialog, country));
                dialog.show(fragmentManager, "country_picker");
            }
        }
    };

    /**
     * Rebuilds the national number from the field's digits, ignoring spaces, dashes and brackets,
     * e.g. "(415) 555-0100" gives 4155550100. Leading zeros are lost ("0123" gives 123), and more
     * digits than a long can hold wrap around without any error.
     */
    private void updatePhoneNumber() {
        Editable editable = phoneNumberInput.getText();
        String input = editable == null ? null : editable.toString();
        long nationalNumber = 0;
        if (input != null) {
            for (int i = 0, n = input.length(); i < n; i++) {
                char c = input.charAt(i);
                if (Character.isDigit(c)) {
                    int digit = Character.digit(c, 10);
                    nationalNumber *= 10;
                    nationalNumber += digit;
                }
            }
        }
        // Fires only on a value change, so an edit that only moves formatting characters notifies
        // nobody.
        if (nationalNumber != phoneNumber.getNationalNumber()) {
            this.phoneNumber.setNationalNumber(nationalNumber);
            if (phoneNumberListener != null) {
                phoneNumberListener.onPhoneNumberChanged(phoneNumber);
            }
        }
    }

    /**
     * Formats the text as the user types for the given region, then recomputes the number from the
     * result.
     */
    private class CountryTextWatcher extends PhoneNumberFormattingTextWatcher {
        CountryTextWatcher(final String countryCode) {
            super(countryCode);
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            super.onTextChanged(s, start, before, count);
            updatePhoneNumber();
        }
    }

    private void setCountry(String countryCode) {
        this.countryCode = countryCode;
        // The country code changes before the watchers are swapped, so the notification below
        // carries the new code with the existing national number.
        phoneNumber.setCountryCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode));
        countryGroupLayout.setHint(CountryCodes.getDialCode(countryCode));
        // Removing before adding keeps exactly one formatting watcher attached; existing text is
        // not reformatted until the next edit.
        phoneNumberInput.removeTextChangedListener(textWatcher);
        textWatcher = new CountryTextWatcher(countryCode);
        phoneNumberInput.addTextChangedListener(textWatcher);
        if (phoneNumberListener != null && phoneNumber.getNationalNumber() != 0) {
            phoneNumberListener.onPhoneNumberChanged(phoneNumber);
        }
    }

    public boolean isValidNumber() {
        return PhoneNumberUtil.getInstance().isValidNumber(this.phoneNumber);
    }

    /**
     * E.g. country code 1 with national number 4155550100 gives "+14155550100".
     */
    public String getE164Number() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public String getInternationalNumber() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Parses with the current region as the default, so input without '+' is read as a local
     * number of that region. The region comes from the number, or from its country code when
     * getRegionCodeForNumber finds none. The text is set before setCountry, so the new country is
     * reported afterwards with the parsed digits. A parse failure is printed and leaves the view
     * unchanged.
     */
    public void setE164PhoneNumber(String e164Num) {
        try {
            PhoneNumber pNum = PhoneNumberUtil.getInstance().parse(e164Num, countryCode);
            String _countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(pNum);
            if (_countryCode == null) {
                _countryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(pNum.getCountryCode());
            }
            phoneNumberInput.setText(PhoneNumberUtil.getInstance().getNationalSignificantNumber(pNum));
            phoneNumberInput.setSelection(phoneNumberInput.getText().length());
            setCountry(_countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Both group layouts are set explicitly, since disabling a parent view does not disable
        // its children.
        countryGroupLayout.setEnabled(enabled);
        phoneGroupLayout.setEnabled(enabled);
    }

    /**
     * Display is switched on the first time an error is set. When it is already on, visibility is
     * re-evaluated for the new text.
     */
    public void setError(CharSequence error) {
        // The text is set first so the visibility check sees it; null or empty text keeps the view
        // hidden.
        errorView.setText(error);
        if (!errorEnabled) {
            setErrorEnabled(true);
        } else {
            setErrorEnabled(true);
        }
    }

    /**
     * Used to enable/disable showing the error text below the number input.
     *
     * <p>
     * NOTE: The error message passed to setError() will only be displayed if
     * this property is set to true.
     * </p>
     *
     * @param enabled
     *         true if the view has an error
     */
    public void setErrorEnabled(boolean enabled) {
        if (errorEnabled != enabled) {
            errorEnabled = enabled;
        }
        // Visibility is recomputed on every call, not only when the flag changes.
        if (!errorEnabled || TextUtils.isEmpty(errorView.getText())) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set Fragment Manager
     *
     * @param fragmentManager
     *         FragmentManager
     */
    public void setFragmentManager(@Nullable final FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The hint goes on the number field's layout; the prefix layout's hint is the dial code set by
     * setCountry.
     */
    public void setHint(String hint) {
        if (phoneGroupLayout != null) {
            phoneGroupLayout.setHint(hint);
        }
    }

    public void setImeOptions(int imeOptions) {
        phoneNumberInput.setImeOptions(imeOptions);
    }

    /**
     * Shows the message on the number field's TextInputLayout, apart from errorView, and removes
     * the error icon.
     */
    public void setNumberInputLayoutError(String message) {
        if (phoneGroupLayout != null) {
            phoneGroupLayout.setError(message);
            phoneGroupLayout.setErrorIconDrawable(null);
        }
    }


    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        phoneNumberInput.setOnEditorActionListener(listener);
    }

    /**
     * Set Phone Number Event Listener
     *
     * @param listener
     *         Phone Number Event Listener
     */
    public void setPhoneNumberWatcher(@Nullable final PhoneNumberWatcher listener) {
        this.phoneNumberListener = listener;
    }
}
