/*
 * Hosts the status and out-of-office editors as child fragments in one container that shares a
 * single toolbar. The fragment_index argument picks the first editor: 0 for status, 1 for
 * out-of-office. Callbacks from that editor push a message or status editor on top, and the close
 * callbacks of those editors navigate back one step. A back stack listener shows the top editor,
 * hides the one below it, refreshes the toolbar, and finishes the activity once no editor is left.
 * The embeddable_fragment flag reaches each child this fragment adds, so their layouts can inflate
 * with the branding theme.
 */
package app.conversations;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.branding.BrandingManager;
import app.events3.EventCallback;
import app.mvp.MxFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PresenceEditContainerFragment extends MxFragment {
    /**
     * Tags of the four editor fragments; the back stack handling uses them to tell editors apart
     * from any other child.
     */
    private static final String presenceTag = EditPresenceFragment.class.getSimpleName();
    private static final String oooTag = OooEditFragment.class.getSimpleName();
    private static final String messageTag = EditOooMessageFragment.class.getSimpleName();
    private static final String statusTag = EditStatusMessageFragment.class.getSimpleName();

    private MaterialToolbar toolbar;
    private EventCallback<Void> finishCallback;

    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Returns true for any tag that is not one of the four editor tags, including null;
     * onBackStackChanged drops those fragments and keeps only the editors.
     */
    private static boolean isRootFragmentTag(String tag) {
        if (presenceTag.equals(tag)) {
            return false;
        }
        if (statusTag.equals(tag)) {
            return false;
        }
        if (oooTag.equals(tag)) {
            return false;
        }
        return !messageTag.equals(tag);
    }

    /**
     * Kept as fields so that the same instances can be given again to restored children in
     * onViewCreated.
     */
    private final EditOooMessageFragment.CloseListener messageEditListener = () -> onMessageEditDone();
    private final EditStatusMessageFragment.DismissListener statusEditListener = () -> onStatusEditDone();
    private final OooEditFragment.OooActions oooListener =  new OooEditFragment.OooActions() {
        @Override
        public void onDismiss() {
            navigateBack();
        }

        // Opens the message editor on top, using the message's bundle or an empty bundle for a new
        // message. The editor is added rather than replacing the one below, so that one stays in
        // the manager and reappears after a pop.
        @Override
        public void onDelete(@Nullable final PresenceMessage message) {
            EditOooMessageFragment messageFragment = EditOooMessageFragment.newInstance();
            Bundle args = message != null ? message.toBundle() : new Bundle();
            if (isEmbeddable()) {
                args.putBoolean("embeddable_fragment", true);
            }
            messageFragment.setArguments(args);
            messageFragment.setCloseListener(messageEditListener);
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                    .add(R.id.layout_fragment, messageFragment, messageTag)
                    .addToBackStack(null)
                    .commit();
        }

        // Same as onDelete with no message, which opens an empty editor.
        @Override
        public void onAdd() {
           onDelete(null);
        }

    };
    private final EditPresenceFragment.Listener statusListener =new EditPresenceFragment.Listener() {

        @Override
        public void onHome() {
            navigateBack();
        }

        @Override
        public void onAdd() {
            onDelete(null);
        }

        // Same flow as the out-of-office path, but opens the status message editor under
        // statusTag.
        @Override
        public void onDelete(@Nullable final PresenceMessage template) {
            EditStatusMessageFragment statusFragment = EditStatusMessageFragment.newInstance();
            Bundle args = template != null ? template.toBundle() : new Bundle();
            if (isEmbeddable()) {
                args.putBoolean("embeddable_fragment", true);
            }
            statusFragment.setDismissListener(statusEditListener);
            statusFragment.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                    .add(R.id.layout_fragment, statusFragment, statusTag)
                    .addToBackStack(null)
                    .commit();
        }
    };

    /**
     * Stored in a field so that the same instance can be removed in onDestroy.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> onBackStackChanged();
    private void onMessageEditDone() {
        navigateBack();
    }

    private void onStatusEditDone() {
        navigateBack();
    }

    /**
     * Runs after each back stack change. With editors [status, status message], the last one is
     * shown and the one before it hidden; with a single editor it is shown; with none the activity
     * finishes.
     */
    private void onBackStackChanged() {
        FragmentManager fm = getChildFragmentManager();
        // Copied so that non-editor fragments can be removed during iteration without touching the
        // manager's own list.
        List<Fragment> fragments = new ArrayList<>(fm.getFragments());
        final Iterator<Fragment> it = fragments.iterator();
        while (it.hasNext()) {
            String tag = it.next().getTag();
            if (isRootFragmentTag(tag)) {
                it.remove();
            }
        }
        int size = fragments.size();
        if (size == 0) {
            getActivity().finish();
        } else if (size > 1) {
            fm.beginTransaction().show(fragments.get(size - 1)).hide(fragments.get(size - 2)).commit();
            refreshToolbar();
        } else {
            fm.beginTransaction().show(fragments.get(0)).commit();
            refreshToolbar();
        }
    }

    private void onNavigationClick(final View view) {
        navigateBack();
    }

    public PresenceEditContainerFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final Context context = requireContext();
        if (isEmbeddable()) {
            final int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d("EditPresenceActivity", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            LayoutInflater wrapped = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
            rootView = wrapped.inflate(R.layout.mep_fragment_container_edit_presence, container, /*attach*/false);
        } else {
            rootView = inflater.inflate(R.layout.mep_fragment_container_edit_presence, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here because onViewCreated added it to the child manager.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setHasOptionsMenu(true);

        toolbar =  view.findViewById(R.id.toolbar);
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Navigation clicks go through navigateBack, so the toolbar icon follows the same
            // pop-or-finish rule.
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }

        int index = 0;
        Bundle args = getArguments();

        if (args != null) {
            // If the arguments or the key are missing, the index is 0 and the status editor opens;
            // any index other than 0 or 1 adds no editor.
            index = args.getInt("fragment_index", 0);
        }

        FragmentManager children = getChildFragmentManager();
        children.addOnBackStackChangedListener(backStackListener);
        Fragment fragment = children.findFragmentById(R.id.layout_fragment);

        // Null only on first creation; after recreation the manager restores the children itself
        // and nothing is added here.
        if (fragment == null) {
            String tag = null;
            if (index == 0) {
                fragment = new EditPresenceFragment();
                ((EditPresenceFragment)fragment).setListener3(statusListener);
                tag = presenceTag;
            } else if (index == 1) {
                fragment = new OooEditFragment();
                ((OooEditFragment) fragment).setListener(oooListener);
                tag = oooTag;
            }
            if (fragment != null) {
                // The container's own arguments, including fragment_index and embeddable_fragment,
                // go to the first editor unchanged.
                fragment.setArguments(args);
                // Also added to the back stack, so the count is 1 while only the first editor is
                // showing, and navigateBack treats that as the last step.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.layout_fragment, fragment, tag)
                        .addToBackStack(null)
                        .commit();
            }
        }

        // Make sure every child fragment has its callback listener set
        for (Fragment f : children.getFragments()) {
            // Restored children are new instances whose listener fields were not kept, so they
            // receive the current listeners here.
            if (f instanceof EditPresenceFragment) {
                ((EditPresenceFragment) f).setListener3(statusListener);
            } else if (f instanceof OooEditFragment) {
                ((OooEditFragment) f).setListener(oooListener);
            } else if (f instanceof EditOooMessageFragment) {
                ((EditOooMessageFragment) f).setCloseListener(messageEditListener);
            } else if (f instanceof EditStatusMessageFragment) {
                ((EditStatusMessageFragment) f).setDismissListener(statusEditListener);
            }
        }

        ViewGroup rootLayout = view.findViewById(R.id.layout_root);
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar_layout);


        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
             androidx.core.graphics.Insets insetsSystem = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // apply the top inset as padding to the app bar and the bottom inset as padding to the root layout

            appBarLayout.setPadding(
                    appBarLayout.getPaddingLeft(), insetsSystem.top,
                    appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom()
            );

            rootLayout.setPadding(
                    rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(),
                    rootLayout.getPaddingRight(), insetsSystem.bottom
            );

            // The insets are returned unchanged, so they are still passed on to the child views.
            return insets;
        });
        // Posted so that it runs after the child transaction above, which commit applies later,
        // has taken effect.
        toolbar.post(() -> refreshToolbar());
    }

    private void refreshToolbar() {
        // Stops calls that arrive while the fragment is not added, such as the posted refresh.
        if (!super.isAdded()) {
            Log.w("EditPresenceActivity", "refreshToolbar: fragment not added!");
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        // A back arrow is shown while entries above the first editor are on the back stack,
        // otherwise a close icon.
        if (fm.getBackStackEntryCount() > 1) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close);
        }
        // The title follows the topmost fragment in the container: an existing message or status
        // gives the edit title, and none gives the new title.
        Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
        if (fragment instanceof OooEditFragment) {
            toolbar.setTitle(R.string.Presence_OOO);
        } else if (fragment instanceof EditOooMessageFragment) {
            toolbar.setTitle(((EditOooMessageFragment) fragment).message != null ? R.string.Edit_Message : R.string.New_Message);
        } else if (fragment instanceof EditPresenceFragment) {
            toolbar.setTitle(R.string.mep_Status);
        } else if (fragment instanceof EditStatusMessageFragment) {
            toolbar.setTitle(((EditStatusMessageFragment) fragment).presence != null ? R.string.Edit_Status : R.string.New_Status);
        }
    }

    /**
     * With one back stack entry or none, going back ends the flow, through the finish callback if
     * one is set or otherwise by finishing the activity; with more entries, one editor is popped.
     */
    public void navigateBack() {
        FragmentManager fm = getChildFragmentManager();
        Log.d("EditPresenceActivity", "getBackStackEntryCount: {}", fm.getBackStackEntryCount());
        if (fm.getBackStackEntryCount() <= 1) {
            if (finishCallback != null) {
                finishCallback.onItemClick(null, null);
            } else {
                getActivity().finish();
            }
        } else {
            // The pop is applied asynchronously; onBackStackChanged refreshes the toolbar again
            // once it takes effect.
            fm.popBackStack();
            refreshToolbar();
        }
    }
}
