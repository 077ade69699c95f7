/*
 * Hosts a stack of fragments in one activity. On a fresh start, onCreate inflates the stack layout
 * and instantiates the primary fragment whose class name and arguments come from intent extras.
 * Back presses go first to the fragment in the stack container, then pop the back stack, then
 * finish the activity. Touch events are first shown to registered listeners, and intent arguments
 * can ask for keyboard hiding on a down event.
 */
package com.belrazo.binder.ui.common;

import app.mvp.MxActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.image.FragmentUtil;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;

/**
 * Activity that hosts a stack of fragments.
 *
 */
public class MXStackActivity extends MxActivity {
    /**
     * Each listener sees every touch before normal dispatch. Its boolean result is ignored, so it
     * cannot consume the event.
     */
    private ArrayList<TouchDispatchListener> touchListeners = new ArrayList<>();

    /**
     * Returns false when the intent, the nested argument bundle or the key is missing.
     */
    private boolean shouldClearEditTextFocus() {
        Intent intent = super.getIntent();
        if (intent != null) {
            Bundle args = intent.getBundleExtra("primary_fragment_args");
            if (args != null) {
                return args.getBoolean("extra_need_clear_focus_for_edittext", false);
            }
        }
        return false;
    }

    @Override
    protected void handleBackPressed() {
        boolean consumed = false;

        // let the primary fragment handle the back press first
        Fragment top = getPrimaryFragment();
        if (top instanceof BackPressHandler) {
            // if the fragment handled the event, then consumed is true, else false
            consumed = ((BackPressHandler) top).handleBackPress();
        }

        if (!consumed) {
            FragmentManager fm = super.getSupportFragmentManager();
            // Pops only while more than one entry remains. With one entry or none, the activity
            // finishes instead.
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
            } else {
                super.finish();
                // On tablets, passing zero for both animations suppresses the closing transition.
                if (AndroidUtils.isTablet(this)) {
                    // no transition animation when back pressed on tablet
                    super.overridePendingTransition(0, 0);
                }
            }
        }
    }

    protected void setupPrimaryFragment(Bundle args) {
        // A null bundle means a fresh creation. On restore the fragment manager re-creates its own
        // fragments, so adding another would duplicate the primary one.
        if (args == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                String clazz = intent.getStringExtra("primary_fragment_clazz");
                Bundle fragmentArgs = intent.getBundleExtra("primary_fragment_args");
                // A missing or empty class name adds no fragment, leaving the container empty.
                if (!TextUtils.isEmpty(clazz)) {
                    Fragment fragment = Fragment.instantiate(this, clazz, fragmentArgs);
                    super.addFragment(fragment, "fragment_tag_primary");
                }
            }
        } else {
            FragmentManager manager = getSupportFragmentManager();
            FragmentUtil.findFragmentByTag(manager, "fragment_tag_primary");
        }
    }

    /** Shows a fragment on top of the stack (UIDeviceHelper.addFragmentToStack). */
    public void pushFragment(Fragment fragment, String tag) {
        addFragment(fragment, tag);
    }

    /** Removes the top fragment of the stack. */
    public void popFragment() {
        popBackStackSafely();
    }

    protected Fragment getPrimaryFragment() {
        // Looked up by container id, not by the primary tag.
        return findFragmentById(R.id.layout_stack);
    }

    /**
     * whether the primary fragment should be shown on full screen
     */
    protected boolean isFullscreenForced() {
        boolean force = false;
        Intent intent = super.getIntent();
        if (intent != null) {
            force = intent.getBooleanExtra("force_fullscreen", false);
        }
        return force;
    }

    public boolean shouldHideKeyboard(View v, MotionEvent event) {
        // Returning false means the keyboard is never hidden unless a subclass overrides this.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (TouchDispatchListener l : touchListeners) {
            l.dispatchTouch(ev);
        }

        if (shouldClearEditTextFocus()) {

            // Only a down event checks the focused view for keyboard hiding, then takes the normal
            // path.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (shouldHideKeyboard(v, ev)) {
                    AndroidUtils.hideSoftKeyboard2(this, v);
                }

                return super.dispatchTouchEvent(ev);
            }
            // Other events go straight to the window and then to onTouchEvent, the same order the
            // platform's default dispatch uses.
            if (getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
            return onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // use the full-screen app theme on tablet when full screen is forced
        if (isFullscreenForced() && AndroidUtils.isTablet(this)) {
            // The theme must be set before super.onCreate so the views inflated afterwards use it.
            super.setTheme(R.style.MXAppTheme);
        }
        super.onCreate(savedInstanceState);

        // Touches outside a dialog-styled window do not close the activity.
        super.setFinishOnTouchOutside(false);

        // The layout is inflated without a parent because it becomes the whole content view.
        rootView = super.getLayoutInflater().inflate(R.layout.activity_stack, null);
        super.setContentView(rootView);

        // The stub is only found after setContentView has put the layout into the window.
        stubView = super.findViewById(R.id.view_stub);
        // Runs last so the stack container already exists when the primary fragment is added.
        setupPrimaryFragment(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onBackStackChanged() {
        // Only the fragment in the stack container is told, and only if it implements
        // BackStackListener.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        if (fragment instanceof BackStackListener) {
            ((BackStackListener) fragment).onStackChanged();
        }
    }

    public interface TouchDispatchListener {
        boolean dispatchTouch(MotionEvent event);
    }
}
