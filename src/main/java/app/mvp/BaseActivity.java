package app.mvp;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.util.Log;

import app.image.AppManager;

import java.util.ArrayList;
import java.util.List;

import permission.PermissionHelper;

/**
 * Base of the app's activities (MxActivity and the plain screens): it shows CommonDialogs, keeping
 * those asked for after the state was saved until it resumes, hears their events, and opens the app
 * settings from the permission rationale dialog.
 */
public abstract class BaseActivity extends AppCompatActivity implements CommonDialog.DialogListener {
    private static final String TAG = "BaseActivity";

    private final List<Object[]> queuedDialogs = new ArrayList<>();
    protected final PermissionHelper<BaseActivity> basePermissionHelper = PermissionHelper.forActivityHost(this);

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // The app's screens stack up in AppManager (its top activity hosts the session dialogs).
        AppManager.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    /**
     * Back, for the screen to handle (e.g. pop its own stack first); by default Back does what it
     * does without this hook (callbacks added later and the default: finish).
     */
    protected void handleBackPressed() {
        backCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        backCallback.setEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (shouldApplyWindowInsets()) {
            View content = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            ViewCompat.requestApplyInsets(content);
        }
    }

    /**
     * True for a screen that draws behind the system bars and wants its content padded clear of
     * them; false (the default) for the rest.
     */
    protected boolean shouldApplyWindowInsets() {
        return false;
    }

    /**
     * True for the screens of the sign-in flow (onboarding, login); false for the rest.
     */
    protected boolean isLoginFlowActivity() {
        return false;
    }

    public void showDialog(DialogFragment dialog, String tag) {
        showDialogOrQueue(dialog, tag, false);
    }

    /**
     * Shows the dialog now, or on the next onResume when the state is already saved. With
     * addToBackStack, Back closes it as a back-stack pop.
     */
    public void showDialogOrQueue(DialogFragment dialog, String tag, boolean addToBackStack) {
        Log.i(TAG, "showDialogOrQueue(), tag={}, addToBackStack={}", tag, addToBackStack);
        if (getSupportFragmentManager().isStateSaved()) {
            queuedDialogs.add(new Object[]{dialog, tag, addToBackStack});
            return;
        }
        if (addToBackStack) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            dialog.show(ft, tag);
        } else {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Object[]> pending = new ArrayList<>(queuedDialogs);
        queuedDialogs.clear();
        for (Object[] p : pending) {
            showDialogOrQueue((DialogFragment) p[0], (String) p[1], (Boolean) p[2]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        basePermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDialogShow(CommonDialog dialog) {
    }

    @Override
    public void onDialogHide(CommonDialog dialog) {
    }

    @Override
    public void onDialogDismissed(CommonDialog dialog) {
        String tag = dialog.getTag();
        if (tag != null && tag.startsWith("permission_rationale_dialog")) {
            basePermissionHelper.openAppSettings();
        }
    }
}
