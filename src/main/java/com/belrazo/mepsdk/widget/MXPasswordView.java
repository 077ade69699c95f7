/*
 * Password entry widget that checks the typed text against a set of rules and shows each rule as a
 * colored row beneath the field. setPasswordRuleVos turns a JSON object into ConnectInfo entries
 * in the shared rules list, where host holds the rule kind, port the required count and path the
 * allowed special characters. validatePassword writes each rule's connected flag, and the nested
 * RuleAdapter reads those flags to color its rows. Every keystroke revalidates and clears any
 * shown error, while losing focus calls updateErrorState(true), which sets showingError so unmet
 * rules are drawn in the negative color. The rule list stays GONE until the field first gains
 * focus.
 */
package com.belrazo.mepsdk.widget;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.json.JsonWrapper;

import app.feed.model.ConnectInfo;
import app.image.InputValidator;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import theme.ThemeColors;

public class MXPasswordView extends FrameLayout implements TextWatcher {

    /**
     * Shared with RuleAdapter, which binds one row per entry. Each entry carries both its rule
     * settings and its last check result, so the rows change only after a rebind.
     */
    private List<ConnectInfo> rules = new ArrayList<>();
    private EditText passwordEdit;
    private RecyclerView ruleRecycler;
    private TextInputLayout passwordLayout;
    private RuleAdapter ruleAdapter;
    /**
     * True only between updateErrorState(true) and the next keystroke or updateErrorState(false).
     * RuleAdapter reads it to pick the negative color for unmet rules.
     */
    private boolean showingError;

    public MXPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.password_rule_layout, this);

        passwordLayout = root.findViewById(R.id.textInputLayout);
        passwordEdit = root.findViewById(R.id.et_password);
        passwordEdit.setFocusable(true);
        // The view itself is the TextWatcher, so each edit runs onTextChanged and revalidates.
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(v, hasFocus));
        ruleRecycler = root.findViewById(R.id.password_rule_recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        ruleRecycler.setLayoutManager(layoutManager);
        // Puts 4dp between rows, and the same gap above the first row and below the last, through
        // SpacingItemDecoration.
        ruleRecycler.addItemDecoration(new SpacingItemDecoration(UIDeviceHelper.dpToPx(context, 4)));
        ruleAdapter = new RuleAdapter();
        ruleRecycler.setAdapter(ruleAdapter);
        // Hidden until the field first gains focus.
        ruleRecycler.setVisibility(GONE);
    }

    /**
     * Losing focus hides the keyboard and asks for the error state, which appears only if the
     * current text fails a rule. Gaining focus reveals the rule list, shows the keyboard and
     * clears any error.
     */
    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            AndroidUtils.hideSoftKeyboard2(getContext(), this.passwordEdit);
        } else {
            ruleRecycler.setVisibility(VISIBLE);
            AndroidUtils.showKeyboard(getContext(), this.passwordEdit);
        }
        updateErrorState(!hasFocus);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Rechecks every rule against password, stores each outcome in the rule's connected flag, and
     * returns true only when all rules pass. With no rules it returns true (0 == 0) and skips the
     * rebind. The lookahead patterns count matches anywhere after the start, so order does not
     * matter. For a lowercase rule with port 2, "aB1c" matches at index 0 because two lowercase
     * letters follow, while "aB1" fails at every index. Rules are only added with port above 0, so
     * each pattern needs at least one character.
     */
    public boolean validatePassword(String password) {
        int matchedCount = 0;
        if (rules.size() > 0) {
            for (ConnectInfo rule : rules) {
                // Length rule: an empty text fails; otherwise the text needs at least port
                // characters. For example, port 8 passes "abcd1234" and fails "abc123".
                if (rule.getHost().equals("character")) {
                    if (TextUtils.isEmpty(password)) {
                        rule.setConnected(false);
                    } else {
                        rule.setConnected(password.length() >= rule.getPort());
                    }
                }
                if (rule.getHost().equals("lowercase")) {
                    Pattern p = Pattern.compile("(?=(?:.*?[a-z]){" + rule.getPort() + "})");
                    Matcher m = p.matcher(password);
                    rule.setConnected(m.find());
                }
                if (rule.getHost().equals("uppercase")) {
                    Pattern p = Pattern.compile("(?=(?:.*?[A-Z]){" + rule.getPort() + "})");
                    Matcher m = p.matcher(password);
                    rule.setConnected(m.find());
                }
                if (rule.getHost().equals("digit")) {
                    Pattern p = Pattern.compile("(?=(?:.*?\\d){" + rule.getPort() + "})");
                    Matcher m = p.matcher(password);
                    rule.setConnected(m.find());
                }
                // The allowed characters from path go inside a character class, so every character
                // with a meaning there is escaped. Backslashes are escaped first; done later, the
                // backslashes added for - ^ [ ] would be doubled and would stop escaping them.
                // Example: path -_] becomes the class [\-_\]].
                if (rule.getHost().equals("special")) {
                    // Escape characters that would break the character class
                    String regx = rule.getPath();
                    regx = regx.replace("\\", "\\\\");
                    regx = regx.replace("-", "\\-");
                    regx = regx.replace("^", "\\^");
                    if (!TextUtils.isEmpty(regx)) {
                        if (regx.contains("[")) {
                            regx = regx.replace("[", "\\[");
                        }

                        if (regx.contains("]")) {
                            regx = regx.replace("]", "\\]");
                        }
                    }
                    Pattern p = Pattern.compile("(?=(?:.*?[" + regx + "]){" + rule.getPort() + "})");
                    Matcher m = p.matcher(password);
                    rule.setConnected(m.find());
                }
                // Counted after whichever branch ran. A rule kind matching none of the five checks
                // keeps its previous flag.
                if (rule.isConnected()) {
                    matchedCount++;
                }
            }
            // Rebinds the rows so each one's color follows its new flag.
            if (ruleAdapter != null) {
                ruleAdapter.notifyDataSetChanged();
            }
        }
        return matchedCount == rules.size();
    }

    public void dropPasswordFocus() {
        if (passwordEdit != null) {
            passwordEdit.clearFocus();
        }
    }

    public String getPassword() {
        String password = "";
        if (passwordEdit != null) {
            password = passwordEdit.getText().toString();
        }
        return password;
    }

    public void requestPasswordFocus() {
        if (passwordEdit != null) {
            passwordEdit.requestFocusFromTouch();
        }
    }

    public void clearPassword() {
        if (passwordEdit != null) {
            passwordEdit.setText("");
            passwordEdit.requestFocus();
        }
    }

    /**
     * Records requestError in showingError before anything else, so the rebind at the end colors
     * unmet rules negative only while an error is requested. The error text is set only when an
     * error is requested and the current text fails validation; every other case clears it.
     */
    public void updateErrorState(boolean requestError) {
        this.showingError = requestError;
        // Because of the &&, validation runs, and refreshes each rule's flag, only when an error
        // is requested.
        if (requestError && !validatePassword(getPassword())) {
            if (passwordLayout != null) {
                passwordLayout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2);
                passwordLayout.setError("showError");
                if (passwordLayout.getChildCount() == 2) {
                    passwordLayout.getChildAt(1).setVisibility(GONE);
                }
            }
        } else {
            passwordLayout.setError("");
        }

        if (ruleAdapter != null) {
            ruleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit drops the error state, so unmet rules go back from the negative color to the
        // neutral one while the user types. Rows still switch to the met color as rules pass.
        showingError = false;
        if (!TextUtils.isEmpty(passwordLayout.getError())) {
            passwordLayout.setError("");
        }
        validatePassword(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setHintText(String hint) {
        if (passwordLayout != null) {
            passwordLayout.setHint(hint);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener actionListener) {
        if (passwordEdit != null) {
            passwordEdit.setOnEditorActionListener(actionListener);
        }
    }

    /**
     * Replaces all rules with those the JSON defines, in a fixed order: character, lowercase,
     * uppercase, digit, special. A kind is skipped when its key is absent or its count is 0 or
     * less. The special rule also needs a special_characters entry that is not blank, which is
     * stored as the rule's path. A null argument leaves the current rules untouched.
     */
    public void setPasswordRuleVos(JsonWrapper ruleVos) {
        if (ruleVos != null) {
            rules.clear();
            if (ruleVos.hasKey("character")) {
                ConnectInfo ruleVo = new ConnectInfo("character", ruleVos.getInt("character"));
                if (ruleVo.getPort() > 0) {
                    rules.add(ruleVo);
                }
            }
            if (ruleVos.hasKey("lowercase")) {
                ConnectInfo ruleVo = new ConnectInfo("lowercase", ruleVos.getInt("lowercase"));
                if (ruleVo.getPort() > 0) {
                    rules.add(ruleVo);
                }
            }
            if (ruleVos.hasKey("uppercase")) {
                ConnectInfo ruleVo = new ConnectInfo("uppercase", ruleVos.getInt("uppercase"));
                if (ruleVo.getPort() > 0) {
                    rules.add(ruleVo);
                }
            }
            if (ruleVos.hasKey("digit")) {
                ConnectInfo ruleVo = new ConnectInfo("digit", ruleVos.getInt("digit"));
                if (ruleVo.getPort() > 0) {
                    rules.add(ruleVo);
                }
            }
            if (ruleVos.hasKey("special")) {
                if (ruleVos.hasKey("special_characters") && !InputValidator.isBlank(ruleVos.getString("special_characters"))) {
                    ConnectInfo ruleVo = new ConnectInfo("special", ruleVos.getInt("special"), ruleVos.getString("special_characters"));
                    if (ruleVo.getPort() > 0) {
                        rules.add(ruleVo);
                    }
                }
            }
            if (ruleAdapter != null) {
                ruleAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        passwordLayout.setPasswordVisibilityToggleEnabled(enabled);
    }

    /**
     * Binds one row per rule, in list order. The color shows the state: met, unmet while an error
     * is shown, or unmet otherwise. The text names the kind with its count and uses the plural
     * string when the count is above 1; port 1 selects the singular form and port 3 the plural.
     */
    private class RuleAdapter extends RecyclerView.Adapter<RuleViewHolder> {

        @Override
        public int getItemCount() {
            return rules.size();
        }

        @Override
        public void onBindViewHolder(RuleViewHolder holder, int position) {
            ConnectInfo ruleVo = rules.get(position);
            if (ruleVo.isConnected()) {
                holder.textView.setTextColor(ApplicationDelegate.getColor2(R.color.password_rule_right));
            } else {
                if (showingError) {
                    holder.textView.setTextColor(ApplicationDelegate.getColor2(R.color.colorNegative));
                } else {
                    holder.textView.setTextColor(ThemeColors.getColor(holder.textView, R.attr.colorOnSurfaceVariant));
                }
            }
            String text = "";
            if (ruleVo.getHost().equals("character")) {
                text = ApplicationDelegate.getFormattedString(R.string.Use_x_or_more_characters, ruleVo.getPort());
            } else if (ruleVo.getHost().equals("lowercase")) {
                if (ruleVo.getPort() > 1) {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_lower_cases, ruleVo.getPort());
                } else {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_lower_case, ruleVo.getPort());
                }
            } else if (ruleVo.getHost().equals("uppercase")) {
                if (ruleVo.getPort() > 1) {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_upper_cases, ruleVo.getPort());
                } else {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_upper_case, ruleVo.getPort());
                }
            } else if (ruleVo.getHost().equals("digit")) {
                if (ruleVo.getPort() > 1) {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_numeric_characters, ruleVo.getPort());
                } else {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_numeric_character, ruleVo.getPort());
                }
            } else if (ruleVo.getHost().equals("special")) {
                if (ruleVo.getPort() > 1) {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_special_characters, ruleVo.getPort());
                } else {
                    text = ApplicationDelegate.getFormattedString(R.string.At_least_x_special_character, ruleVo.getPort());
                }
            }
            holder.textView.setText(text);
        }

        @Override
        public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_password_rule_item, parent, false);
            return new RuleViewHolder(view);
        }
    }

    /**
     * Holds the row's indicator and text views, looked up once when the row is created.
     */
    private class RuleViewHolder extends RecyclerView.ViewHolder {

        private ImageView indicatorView;
        private TextView textView;

        public RuleViewHolder(View itemView) {
            super(itemView);
            indicatorView = itemView.findViewById(R.id.password_rule_indicator);
            textView = itemView.findViewById(R.id.password_rule_text);
        }
    }

    /**
     * Gives the first row spacing above it and every row spacing below it. With the 4dp passed in,
     * rows sit 4dp apart and the list has 4dp at each end.
     */
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // getChildAdapterPosition gives the row's adapter index, so only index 0 gets the top
            // offset.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }

    /**
     * Same as validatePassword, including updating the rule flags and rebinding the rows;
     * isPasswordValid below is identical.
     */
    public boolean isValidPassword(String password) {
        return validatePassword(password);
    }

    public boolean isPasswordValid(String password) {
        return validatePassword(password);
    }

    /** Shows the unmet rules as errors (or clears them). */
    public void showError(boolean show) {
        updateErrorState(show);
    }

    /**
     * Same as resetError: both clear the error and drop showingError.
     */
    public void clearError() {
        updateErrorState(false);
    }

    public void resetError() {
        updateErrorState(false);
    }

    public void focusPassword() {
        requestPasswordFocus();
    }

    /** Empties the field (and so its error) and gives it the focus. */
    public void reset() {
        clearPassword();
    }

    /** Starts the field over: empty, no error, rules shown as unmet. */
    public void initView() {
        // The setText("") inside clearPassword runs onTextChanged, which revalidates the empty
        // text. The updateErrorState(false) that follows drops showingError and rebinds the rows
        // even when requestFocus causes no focus change.
        clearPassword();
        updateErrorState(false);
    }
}
