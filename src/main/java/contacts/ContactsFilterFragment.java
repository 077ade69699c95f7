/*
 * Lets the user pick one contact filter and returns the choice to the calling activity as a
 * result. The selection is held in filterType, an int code, plus availableOnly, which matters only
 * with code 2. filterType is 15 for no row checked, or 1, 4, 2 or 8 for the internal, teams,
 * clients and client-groups rows. onCreate seeds both values from the fragment arguments, and row
 * clicks and the client dialog change them. Every change then goes through refreshViews, which
 * redraws the checkmarks and enables Apply only when the state differs from those arguments. Apply
 * returns RESULT_OK with both values, and toolbar navigation returns RESULT_CANCELED.
 */
package contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.collab.MepCoreManager;
import app.mvp.MxFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.mepsdk.R;

import dialog.AlertDialogBuilder;

public class ContactsFilterFragment extends MxFragment implements View.OnClickListener {
    /**
     * Read from the is_User_Presence_Enabled argument in onCreate, default true. Together with
     * restricted it decides whether the clients row opens the All/Available dialog or selects all
     * clients directly and hides the sub-label.
     */
    private boolean presenceEnabled = true;
    /**
     * Taken from the board manager once, in onCreate.
     */
    private boolean restricted = false;
    private ImageView internalCheck;
    private ImageView teamsCheck;
    private ImageView clientsCheck;
    private ImageView clientGroupsCheck;
    private TextView subClientsText;
    /**
     * Current filter code. 15 checks no row and is what Clear All restores; 1, 4, 2 and 8 check
     * one row each. Any other value checks nothing and leaves the Clear All button's enabled state
     * as it was.
     */
    private int filterType = 15;
    /**
     * Only meaningful while filterType is 2; every other row click resets it to false.
     */
    boolean availableOnly = false;

    /**
     * Kept so readDialogChoice can read the checked list position when OK is pressed.
     */
    private AlertDialog filterDialog;

    private Button clearAllButton;
    private Button applyButton;

    /**
     * Cancel handler: closes the dialog without touching filterType or availableOnly.
     */
    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void applyFilter() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact_filter_type", filterType);
        bundle.putBoolean("contact_filter_available_client", availableOnly);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The result goes to the host activity, which is then finished; this is the only path that
        // sends RESULT_OK.
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        getHostActivity().finish();
    }

    /**
     * Restores the defaults (no row, all clients), not the argument values, so Apply stays enabled
     * after Clear All whenever the arguments held a different filter.
     */
    private void resetFilter() {
        filterType = 15;
        availableOnly = false;
        refreshViews();
    }

    private void showFilterDialog() {
        String allClients = getString(R.string.All_clients);
        String availableClients = getString(R.string.Available_clients);
        final CharSequence[] filterList = {allClients, availableClients};
        // With no client filter active no option is pre-checked; with filterType 2, option 1
        // (Available) is checked when availableOnly is true, otherwise option 0.
        int checkedItem = -1;
        if (filterType == 2) {
            checkedItem = availableOnly ? 1 : 0;
        }

        // The item listener is null, so taps only move the radio check and the choice is read in
        // onDialogPositive. setCancelable(false) leaves OK and Cancel as the only ways to close
        // it.
        filterDialog = (new AlertDialogBuilder(getContext()))
                .setTitle(R.string.Filter_by)
                .setPositiveButton(R.string.OK, this::onDialogPositive)
                .setNegativeButton(com.belrazo.mepsdk.R.string.Cancel, ContactsFilterFragment::onNegativeClick)
                .setSingleChoiceItems(filterList, checkedItem, null)
                .setCancelable(false)
                .show();
    }

    /**
     * No-op until onViewCreated has bound the toolbar button.
     */
    private void setClearAllEnabled(boolean isClearAll) {
        if (clearAllButton != null) {
            clearAllButton.setEnabled(isClearAll);
        }
    }

    private boolean readAvailableClientArg() {
        // Defaults to false when there are no arguments or the key is absent.
        return getArguments() != null ? getArguments().getBoolean("contact_filter_available_client", false) : false;
    }

    private int readFilterTypeArg() {
        // Without arguments this yields 15. With arguments but no contact_filter_type key, getInt
        // returns 0, which refreshViews treats as no row checked.
        return getArguments() != null ? getArguments().getInt("contact_filter_type") : 15;
    }


    /**
     * Updates availableOnly from the dialog's checked position and always returns 2, the clients
     * code. If no position is checked (INVALID_POSITION), availableOnly keeps its previous value.
     * Example: filterType is 4, the user checks Available and presses OK; availableOnly becomes
     * true and filterType becomes 2.
     */
    private int readDialogChoice() {
        if (filterDialog != null) {
            String allClients = getString(R.string.All_clients);
            String availableClients = getString(R.string.Available_clients);
            final CharSequence[] filterList = {allClients, availableClients};
            int checkedItem = filterDialog.getListView().getCheckedItemPosition();
            if (checkedItem != AdapterView.INVALID_POSITION) {
                // update live filters: available clients
                CharSequence filterItem = filterList[checkedItem];
                // Labels are compared rather than indexes, so position 0 gives false and position
                // 1 gives true.
                if (TextUtils.equals(filterItem, getString(R.string.All_clients))) {
                    availableOnly = false;
                } else if (TextUtils.equals(filterItem, getString(R.string.Available_clients))) {
                    availableOnly = true;
                }
            }
        }
        return 2;
    }

    private boolean hasChanges() {
        // availableOnly counts as a change only under the client filter. Example: the arguments
        // hold type 2 with false and the user picks Available, so 2 equals 2 but true differs from
        // false and Apply is enabled.
        return filterType != readFilterTypeArg() || (filterType == 2 && availableOnly != readAvailableClientArg());
    }

    // listeners
    private void onClearAllClick(View view) {
        resetFilter();
    }

    private void onNavigationClick(View view) {
        // Leaving through the toolbar discards the selection and sends no extras.
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finish();
    }

    private void onDialogPositive(DialogInterface dialog, int which) {
        // Pressing OK always switches to the client filter, even when no option was checked.
        filterType = readDialogChoice();
        refreshViews();
    }

    protected void refreshViews() {
        // All checkmarks are hidden first so that at most one is visible after the branches below.
        internalCheck.setVisibility(View.GONE);
        teamsCheck.setVisibility(View.GONE);
        clientsCheck.setVisibility(View.GONE);
        clientGroupsCheck.setVisibility(View.GONE);
        // The sub-label is only ever hidden here and never shown again, so otherwise its
        // visibility comes from the layout.
        if (!presenceEnabled || restricted) {
            subClientsText.setVisibility(View.GONE);
        }
        // Reset so that an earlier Available label does not linger after another row is chosen.
        subClientsText.setText(R.string.All_clients);

        if (filterType == 15) {
            // None checked
            setClearAllEnabled(false);
        } else if (filterType == 1) {
            // INTERNAL filter enabled
            internalCheck.setVisibility(View.VISIBLE);
            setClearAllEnabled(true);
        } else if (filterType == 4) {
            // TEAM filter enabled
            teamsCheck.setVisibility(View.VISIBLE);
            setClearAllEnabled(true);
        } else if (filterType == 2) {
            // CLIENT filter enabled
            clientsCheck.setVisibility(View.VISIBLE);
            if (availableOnly) {
                subClientsText.setText(R.string.Available_clients);
            } else {
                subClientsText.setText(R.string.All_clients);
            }
            setClearAllEnabled(true);
        } else if (filterType == 8) {
            clientGroupsCheck.setVisibility(View.VISIBLE);
            setClearAllEnabled(true);
        }

        // Null until onViewCreated. Apply is enabled only when the selection differs from the
        // arguments.
        if (applyButton != null) {
            applyButton.setEnabled(hasChanges());
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_internal) {
            filterType = 1;
            availableOnly = false;
            refreshViews();
        } else if (id == R.id.layout_teams) {
            filterType = 4;
            availableOnly = false;
            refreshViews();
        } else if (id == R.id.layout_clients) {
            // Without presence, or when restricted, the availability dialog is skipped and clients
            // means all clients.
            if (!presenceEnabled || restricted) {
                filterType = 2;
                availableOnly = false;
                refreshViews();
            } else {
                // The selection waits for the dialog's OK button; Cancel leaves the state
                // unchanged.
                showFilterDialog();
            }
        } else if (id == R.id.layout_client_groups) {
            filterType = 8;
            availableOnly = false;
            refreshViews();
        } else if (id == R.id.btn_apply) {
            applyFilter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments seed the state that hasChanges later compares against.
        filterType = readFilterTypeArg();
        availableOnly = readAvailableClientArg();
        if (getArguments() != null) {
            presenceEnabled = getArguments().getBoolean("is_User_Presence_Enabled", true);
        }
        // Read once at creation; later changes are not reflected on this screen.
        restricted = MepCoreManager.getInstance().getBoardManager().isRestricted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts_filter, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbarLayout = view.findViewById(R.id.toolbar);

        Menu menu = toolbarLayout.getMenu();
        MenuItem allClearItem = menu.findItem(R.id.menu_item_btn);
        // The Clear All button lives in the toolbar menu item's action view, not in the fragment
        // layout.
        clearAllButton = allClearItem.getActionView().findViewById(R.id.btn_menu);
        clearAllButton.setText(com.belrazo.mepsdk.R.string.Clear_All);
        clearAllButton.setOnClickListener(this::onClearAllClick);
        // Starts disabled; the refreshViews call at the end sets its real state.
        setClearAllEnabled(false);


        toolbarLayout.setNavigationOnClickListener(this::onNavigationClick);

        applyButton = view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);

        view.findViewById(R.id.layout_internal).setOnClickListener(this);
        view.findViewById(R.id.layout_teams).setOnClickListener(this);
        view.findViewById(R.id.layout_clients).setOnClickListener(this);

        view.findViewById(R.id.layout_client_groups).setOnClickListener(this);

        // The row and its divider are shown together, and only when the current org has client
        // groups enabled.
        view.findViewById(R.id.layout_client_groups).setVisibility(MepCoreManager.getInstance().getUserManager().getCurrentOrg().isClientGroupEnabled() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divider_client_groups).setVisibility(MepCoreManager.getInstance().getUserManager().getCurrentOrg().isClientGroupEnabled() ? View.VISIBLE : View.GONE);

        internalCheck = view.findViewById(R.id.iv_checkmark_internal);
        teamsCheck = view.findViewById(R.id.iv_checkmark_teams);
        clientsCheck = view.findViewById(R.id.iv_checkmark_clients);
        clientGroupsCheck = view.findViewById(R.id.iv_checkmark_client_groups);
        subClientsText = view.findViewById(R.id.tv_sub_clients);
        // Must run after the lookups above, since refreshViews dereferences the checkmarks and
        // sub-label without null checks.
        refreshViews();
    }
}
