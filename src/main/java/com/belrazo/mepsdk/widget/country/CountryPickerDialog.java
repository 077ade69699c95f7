/*
 * Dialog fragment that lists every entry of CountryCodes.COUNTRIES with its dial prefix and
 * reports the tapped region code to a listener. setInitialCountry must be called before the dialog
 * is shown, because onCreateView hands the stored listener to the adapter and the stored index
 * drives scrolling. Once laid out, a dialog taller than 468dp is capped at that height and the
 * list scrolls to the preselected row.
 */
package com.belrazo.mepsdk.widget.country;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import java.util.Arrays;
import java.util.List;

public class CountryPickerDialog extends DialogFragment {

    /**
     * View of the shared array; selectedIndex and adapter positions both index into it.
     */
    private static final List<CountryInfo> COUNTRIES = Arrays.asList(CountryCodes.COUNTRIES);

    private OnCountrySelectedListener countrySelectedListener;
    /**
     * Stays 0, the first listed region, when setInitialCountry gets no code or an unlisted one.
     */
    private int selectedIndex = 0;
    private RecyclerView countryList;

    void setInitialCountry(String countryCode, OnCountrySelectedListener countrySelectedListener) {
        if (!TextUtils.isEmpty(countryCode)) {
            for (int i = 0; i < COUNTRIES.size(); i++) {
                // Exact, case-sensitive match, so "us" would not select the United States row.
                if (COUNTRIES.get(i).code.equals(countryCode)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // Stored whether or not a code matched; a null listener leaves every row without a click
        // handler.
        this.countrySelectedListener = countrySelectedListener;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(R.layout.layout_country_code_picker, container, false);
        countryList = view.findViewById(R.id.country_code_picker_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        countryList.setLayoutManager(layoutManager);
        CountryAdapter adapter = new CountryAdapter(countrySelectedListener);
        countryList.setAdapter(adapter);
        // Runs after each layout of the content. Example: content 600dp tall exceeds 468dp, so the
        // window height is set to 468dp and the list scrolls to selectedIndex; content 400dp tall
        // leaves both the window and the scroll position unchanged. getDialog() is checked again
        // because it can be null when this runs.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = view.getHeight();
                if (getDialog() != null) {
                    Window window = getDialog().getWindow();
                    if (window != null) {
                        if (height > UIDeviceHelper.dpToPx(getContext(), 468.0f)) {
                            final WindowManager.LayoutParams attributes = window.getAttributes();
                            attributes.height = UIDeviceHelper.dpToPx(getContext(), 468.0f);
                            window.setAttributes(attributes);

                            countryList.scrollToPosition(selectedIndex);
                        }
                    }
                }
            }
        });
        return view;
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(String countryCode);
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView prefixView;

        CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.country_code_name);
            prefixView = itemView.findViewById(R.id.country_code_number_prefix);
        }
    }

    /**
     * Static, so it reads COUNTRIES and getDialCode directly but none of the dialog's fields; the
     * listener is passed in instead.
     */
    static final class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {
        private final OnCountrySelectedListener listener;

        CountryAdapter(final OnCountrySelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return COUNTRIES.size();
        }

        @Override
        public void onBindViewHolder(final CountryViewHolder holder, final int position) {
            final CountryInfo country = COUNTRIES.get(position);
            holder.nameView.setText(country.nameResId);
            // The dial prefix is recomputed through libphonenumber on every bind.
            holder.prefixView.setText(CountryCodes.getDialCode(country.code));
            // The listener is fixed per adapter, so every row gets a handler or none does; a click
            // reports the region code captured at bind time.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        listener.onCountrySelected(country.code);
                    }
                });
            }
        }

        @NonNull
        @Override
        public CountryViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code_picker, parent, false);
            CountryViewHolder holder = new CountryViewHolder(view);
            return holder;
        }
    }

}
