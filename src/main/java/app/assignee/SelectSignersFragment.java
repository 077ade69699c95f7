/*
 * Lets the user build, order and submit the list of signers for an e-signature document in a
 * binder. onCreate reads the arguments (binder id, optional workflow signees, edit flag, file) and
 * seeds a presenter. onViewCreated wires the list, order switch and add button, then attaches the
 * presenter, which reports back through the BinderView callbacks such as setEditable, displayItems
 * and showBinderInfo. A picked contact comes back through onContactPicked, sometimes passes an
 * eligibility check via SignerCallback, and lands in addSignerFromResult. Next sends the list
 * through submitSigners, and showBinderInfo then opens the next step as a fragment in edit mode or
 * as an activity otherwise.
 */
package app.assignee;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignStepFragment;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.util.Log;

import app.core2.ApplicationDelegate;
import app.feed.model.ContactInfo;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.ImePadding;
import app.mvp.MxFragment;
import app.binder.ResultCallback2;
import app.model.Board;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.util.StringUtils;

import parcel.ParcelUtils;

import app.config.AppConfig;

import com.yanzhenjie.recyclerview.SwipeMenu;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

public class SelectSignersFragment extends MxFragment implements BinderView, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = "SelectSignersFragment";

    private MaterialButton continueButton;
    private AppCompatTextView subtitle;
    private DragableRecyclerView signersView;
    private SelectedSignerAdapter signerAdapter;
    private SwitchCompat signerSwitch;
    private TextView signerOrderTitle;
    private TextView signerListTitle;
    private TextView deleteWarning;

    private MenuItem nextMenuItem;

    private SignatureFile signatureFile;

    private String binderId;
    private boolean isEdit = false;
    private Board binder;

    private SigneeListContract presenter;
    /**
     * Drag positions are written on every move event and reset to 0 when a drag ends.
     */
    int dragFromPosition;
    private int dragToPosition;

    /**
     * Filled only from workflow arguments with at least one signee; otherwise it stays null and
     * the presenter gets no initial signees.
     */
    private List<SigningTask> signers;

    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created,
     * which registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> contactPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onContactPicked);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Workflow launches carry their own binder id and a prebuilt signee list; plain launches
        // only give "binderId". Arguments are expected to be set, as newInstance does.
        if (getArguments().containsKey("workflow_binder_id")) {
            binderId = getArguments().getString("workflow_binder_id");
            // The list arrives raw, so each entry is cast to BinderSigneeVO and converted to a
            // SigningTask.
            List signees = ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (signees != null && !signees.isEmpty()) {
                this.signers = new ArrayList(signees.size());
                for (BinderSigneeVO signeeVO : (List<BinderSigneeVO>) signees) {
                    SigningTask signee = signeeVO.toBinderSignee();
                    this.signers.add(signee);
                }
            }
        } else {
            binderId = getArguments().getString("binderId");
        }
        isEdit = getArguments().getBoolean("e_sign_is_edit", false);
        BinderFileVO file = ParcelUtils.unwrap(getArguments()
                .getParcelable("BinderFileVO"));
        if (file != null) {
            this.signatureFile = file.toSignatureFile();
        }
        // The Board holds only the id here; the presenter fills in the rest after attachView.
        binder = new Board();
        binder.setObjectId(binderId);
        presenter = new BinderPresenter();
        presenter.setData(binder);
        if (signers != null) {
            presenter.setSignees(signers);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.select_signers_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after onDestroyView, which already called presenter.destroy(), so detaching and
        // dropping the reference is the last step.
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.applyTopInset(view.findViewById(R.id.app_bar_layout));
        ImePadding.applyBottomInset(rootView);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_select_signers);
        // The toolbar becomes the action bar, which needs an AppCompatActivity host; the up arrow
        // then asks before leaving.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        initRecyclerView();
        initSwitchViews();

        subtitle = rootView.findViewById(R.id.select_signer_subtitle);
        continueButton = rootView.findViewById(R.id.select_signer_continue);
        continueButton.setOnClickListener(this);
        deleteWarning = rootView.findViewById(R.id.delete_warning_layout);
        // The editable flag and the document are handed over before attachView; in edit mode the
        // file is the source document, otherwise the document to sign.
        presenter.setEditable(isEdit);
        if (isEdit) {
            presenter.setSourceDocument(signatureFile);
        } else {
            presenter.setDocument(signatureFile);
        }
        presenter.attachView(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items from other menu owners so only this fragment's Next item shows.
        menu.clear();
        inflater.inflate(R.menu.menu_new_action, menu);
        nextMenuItem = menu.findItem(R.id.menu_item_next);
        // A custom action view replaces the item's default look, so its click is routed back into
        // onOptionsItemSelected through onNextClicked.
        ActionButtonView button = new ActionButtonView(requireContext());
        button.setText(getString(R.string.Next));
        button.setOnClickListener(this::onNextClicked);
        nextMenuItem.setActionView(button);
        // Next starts disabled; updateViewVisibility(true) enables it once the adapter holds at
        // least one signer.
        updateNextMenu(Boolean.FALSE);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_next) {
            // Any disabled signer in the list blocks Next and shows the delete warning until those
            // rows are removed.
            if (signerAdapter != null && signerAdapter.hasDisabled()) {
                deleteWarning.setVisibility(View.VISIBLE);
            } else {
                if (presenter != null) {
                    // Outside edit mode the list always goes through submitSigners. In edit mode
                    // with an adapter it goes straight to showFields and skips the lock step.
                    if (!isEdit) {
                        ensureFloatView();
                        submitSigners();
                    } else if (signerAdapter != null) {
                        presenter.showFields(signerAdapter.getItems());
                    } else {
                        ensureFloatView();
                        submitSigners();
                    }
                }
            }
        }
        // Always falls through to super, even after handling Next.
        return super.onOptionsItemSelected(item);
    }

    private void onNavigationClicked(View v) {
        showLeaveDialog();
    }

    private void onNextClicked(View v) {
        onOptionsItemSelected(nextMenuItem);
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        presenter.refresh();
    }

    /**
     * Positive action of the not-in-conversation dialog; the signer is added only if the user
     * confirms.
     */
    private void onConfirmAddSigner(User assignee, DialogInterface dialog, int which) {
        signerAdapter.addItem(assignee);
        updateViewVisibility(true);
    }

    /**
     * Marks the config dirty only on a user click; programmatic setChecked in setEditable does not
     * pass through here.
     */
    private static void onSwitchClick(View v) {
        AppConfig.getInstance().markDirty(true);
    }

    private void onContactPicked(ActivityResult result) {
        // -1 is Activity.RESULT_OK. The contact's item is cast to User and its pending key is
        // cleared before the signer is checked.
        if (result.getResultCode() == -1 && result.getData() != null) {
            ContactInfo contact = result.getData().getParcelableExtra("contact");
            User signer = (User) contact.getItem();
            signer.setPendingKey(null);
            // Board-type binders and signers with a group id skip the eligibility check. All
            // others wait for SignerCallback, which adds the signer on success.
            if (binder.isBoardType() || !StringUtils.isNullOrEmpty(signer.getGroupId())) {
                addSignerFromResult(result, signer);
            } else {
                BinderActionUtil.checkAssigneeEligibility(requireActivity(), signer, new SignerCallback(this, result, signer));
            }
        }
    }

    /**
     * post is the index of the tapped swipe-menu item; each row has a single Remove item, at index
     * 0.
     */
    private void onSwipeMenuClick(int adapterPosition, RecyclerView.Adapter<?> adapter,
                                  SwipeMenu menu, int post) {
        removeSigner(adapterPosition, post);
    }

    private void removeSigner(int adapterPosition, int position) {
        // Only index 0 (Remove) deletes the row.
        if (position == 0 && signerAdapter != null) {
            AppConfig.getInstance().markDirty(true);
            signerAdapter.removeItem(adapterPosition);
            // The warning goes away only once no disabled signer is left.
            if (!signerAdapter.hasDisabled()) {
                deleteWarning.setVisibility(View.GONE);
            }
            // Removing the last signer restores the empty layout, which also disables Next.
            if (signerAdapter.getItems().size() == 0) {
                updateViewVisibility(false);
            }
        }
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        if (isEdit) {
            presenter.showEmpty();
        } else {
            presenter.onSaved();
        }
    }

    /**
     * Presenter callback. Setting the switch fires onCheckedChanged when the state changes, which
     * syncs order numbers, drag and the presenter's signed state; the list layout is shown and the
     * add button enabled.
     */
    @Override
    public void setEditable(boolean editable) {
        updateViewVisibility(true);
        if (signerSwitch != null) {
            signerSwitch.setChecked(editable);
        }
        if (continueButton != null) {
            continueButton.setEnabled(true);
        }
    }

    @Override
    public void showAccessDenied(boolean networkError) {
        // Callers pass true for error code 3000, which picks the no-connection texts; Retry calls
        // presenter.refresh().
        String title = ApplicationDelegate.getString2(networkError ?
                R.string.No_internet_connection : R.string.Something_went_wrong);
        String message = ApplicationDelegate.getString2(networkError ?
                R.string.Please_try_again_once_you_have_a_network_connection :
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, this::onRetryClicked)
                .show();
    }

    private void showLeaveDialog() {
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.Cancel_Signature)
                .setMessage(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost)
                .setPositiveButton(R.string.Leave, this::onLeaveConfirmed)
                .setNegativeButton(R.string.Stay, null)
                .show();
    }

    /**
     * True only for a board-type binder with a non-empty "workflow_step_id" whose step status is
     * at most 10; every other case returns false.
     */
    private boolean isRoleSupported() {
        if (binder != null && binder.isBoardType()) {
            String stepId = getArguments().getString("workflow_step_id");
            if (!StringUtils.isNullOrEmpty(stepId)) {
                WorkflowStep step = new WorkflowStep();
                step.setObjectId(binder.getObjectId());
                step.setId(stepId);
                return step.getStatus() <= 10;
            }
        }
        return false;
    }

    /**
     * Builds the member chooser intent for a Board made from binderId. Role support depends on
     * isRoleSupported, while role enabling is always on.
     */
    private Intent createReassignIntent() {
        Board binderObj = new Board(binderId);
        Intent intent = new Intent(requireActivity(), ReassignMemberActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("invite_type", 28);
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binderObj)));
        bundle.putBoolean("is_create_edit", true);
        bundle.putBoolean("is_role_support", isRoleSupported());
        bundle.putBoolean("is_role_enable", true);

        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Marks config dirty first, so even a duplicate pick counts as a change. A user who is already
     * listed is not added again, and no dialog is shown.
     */
    final void addSignerFromResult(ActivityResult result, User signer) {
        AppConfig.getInstance().markDirty(true);
        // Both membership flags come from the chooser result and default to false.
        boolean isMember = result.getData().getBooleanExtra("is_board_member", false);
        boolean isTeamMember = result.getData().getBooleanExtra("is_team_board_member", false);
        List<User> signers = signerAdapter.getItems();
        // Duplicates are matched by user id, so the picked signer needs a non-null id. A match
        // only refreshes the layout.
        if (signers != null) {
            for (User assignee : signers) {
                if (signer.getUserId().equals(assignee.getUserId())) {
                    updateViewVisibility(true);
                    return;
                }
            }
        }
        // Placeholder signers are added without any membership check.
        if (!signer.isPlaceholder()) {
            // A non-member is added only after confirming the dialog, in onConfirmAddSigner; a
            // member is added at once, and team members also get an informational dialog first.
            if (!isMember) {
                AndroidUtils.showNotInConversationDialog(requireActivity(), (dialog, which) -> {
                    this.onConfirmAddSigner(signer, dialog, which);
                });
            } else {
                if (isTeamMember) {
                    AndroidUtils.showIndividualMemberDialog(requireContext(),
                            signer.isGuest(), BinderUtil.isAllInvitesResolved(signer));
                }
                signerAdapter.addItem(signer);
                updateViewVisibility(true);
            }
        } else {
            signerAdapter.addItem(signer);
            updateViewVisibility(true);
        }
    }

    private void submitSigners() {
        // With the order switch off, setSigneesLocked(false) must succeed before the fields step
        // opens. On error the floating view is hidden and the error dialog shown. With the switch
        // on, showFields runs directly.
        if (!signerSwitch.isChecked()) {
            presenter.setSigneesLocked(false, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    presenter.showFields(signerAdapter.getItems());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideFloatingView();
                    showAccessDenied(errorCode == 3000);
                }
            });
        } else {
            presenter.showFields(signerAdapter.getItems());
        }
    }

    /**
     * true gives the list layout: subtitle gone, titles and switch visible. false gives the empty
     * layout: subtitle visible, the rest INVISIBLE so they keep their space.
     */
    private void updateViewVisibility(boolean keepSigner) {
        if (subtitle != null) {
            subtitle.setVisibility(keepSigner ? View.GONE : View.VISIBLE);
        }

        if (signerListTitle != null) {
            signerListTitle.setVisibility(keepSigner ? View.VISIBLE : View.INVISIBLE);
        }

        if (signerOrderTitle != null) {
            signerOrderTitle.setVisibility(keepSigner ? View.VISIBLE : View.INVISIBLE);
        }

        if (signerSwitch != null) {
            signerSwitch.setVisibility(keepSigner ? View.VISIBLE : View.INVISIBLE);
        }

        // The menu may not be created yet, so Next is updated only once the item exists.
        if (nextMenuItem != null) {
            updateNextMenu(keepSigner);
        }
    }

    private void updateNextMenu(Boolean enabled) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled");
        if (nextMenuItem.getActionView() != null) {
            // Enabled needs both the flag and a non-empty adapter. For example,
            // updateViewVisibility(true) with 0 items still leaves Next disabled.
            nextMenuItem.getActionView().setEnabled(enabled && signerAdapter.getItemCount() > 0);
        }
    }

    private void initRecyclerView() {
        signersView = rootView.findViewById(R.id.select_signers);
        // Item animations are turned off for moves and removals.
        signersView.setItemAnimator(null);
        signersView.setLayoutManager(new LinearLayoutManager(requireContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Swallow RecyclerView's inconsistency crash during layout
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, "java.lang.IndexOutOfBoundsException: Inconsistency detected");
                }
            }
        });
        signersView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu deleteItem) {
                // Builds the single Remove item shown when a row is swiped, which removeSigner
                // expects at index 0.
                SwipeMenuItem item = new SwipeMenuItem(requireContext());
                item.setBackground(R.color.item_remove_bg);
                item.setWidth(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_82));
                item.setText(ApplicationDelegate.getString2(R.string.Remove));
                item.setTextSize(18);
                item.setTextColor(MaterialColors.getColor(requireContext(), R.attr.colorSurface, 0));
                deleteItem.addMenuItem(item);
            }

            @Override
            public boolean isSwipeEnabled(int index) {
                return true;
            }
        });
        signersView.setSwipeEnable(true);
        // Drag starts enabled; onCheckedChanged later ties it to the order switch.
        signersView.setLongPressDragEnabled(true);
        signerAdapter = new SelectedSignerAdapter();
        signerAdapter.setSession(binder);
        // Only in edit mode for board-type binders with a workflow does the adapter get the
        // workflow as its listener.
        if (isEdit && binder.isBoardType()) {
            Workflow workflow = binder.getWorkflow();
            if (workflow != null) {
                signerAdapter.setListener(workflow);
            }
        }
        signersView.setAdapter(signerAdapter);
        signersView.setOnItemDragListener(new DragableRecyclerView.OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(R.drawable.select_signer_drag_bg);
                }
            }

            @Override
            public boolean isItemSwipeEnabled() {
                return false;
            }

            @Override
            public void onItemMoved(RecyclerView recyclerView, RecyclerView.ViewHolder holderLeft,
                                    int leftPos, RecyclerView.ViewHolder holderRight, int rightPos, int x, int y) {
                // Each move event reorders the adapter at once, so the list order is already final
                // when the drag ends.
                dragFromPosition = leftPos;
                dragToPosition = rightPos;
                signerAdapter.moveItem(dragFromPosition, dragToPosition);
            }

            @Override
            public void onItemDragEnd(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Resets the positions, clears the drag highlight with a transparent color, marks
                // the config dirty and rebinds every row so position-dependent content matches the
                // new order.
                dragFromPosition = 0;
                dragToPosition = 0;
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundColor(0);
                }
                AppConfig.getInstance().markDirty(true);
                signerAdapter.notifyItemRangeChanged(0, signerAdapter.getItemCount());
            }
        });
        signersView.setOnSwipedMenuItemClickListener(this::onSwipeMenuClick);
    }

    private void initSwitchViews() {
        signerListTitle = rootView.findViewById(R.id.signer_list_title);
        signerOrderTitle = rootView.findViewById(R.id.signer_order_switch_title);
        signerSwitch = rootView.findViewById(R.id.select_signer_switch);
        // Two listeners: checked changes drive the UI and presenter, while clicks only mark the
        // config dirty.
        signerSwitch.setOnCheckedChangeListener(this);
        signerSwitch.setOnClickListener(SelectSignersFragment::onSwitchClick);
    }

    public static SelectSignersFragment newInstance(Bundle args) {
        // Copies the arguments into a new bundle so the fragment does not share the caller's
        // instance.
        Bundle bundle = new Bundle();
        bundle.putAll(args);
        SelectSignersFragment fragment = new SelectSignersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_signer_continue) {
            // The add button opens the member chooser, whose result arrives in onContactPicked.
            contactPicker.launch(createReassignIntent());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        if (signerAdapter != null) {
            // The switch controls order numbers, long-press dragging and the presenter's signed
            // state together; submitSigners also reads it.
            signerAdapter.setOrderVisible(isChecked);
            signerAdapter.notifyDataSetChanged();
        }
        if (signersView != null) {
            signersView.setLongPressDragEnabled(isChecked);
        }
        if (presenter != null) {
            presenter.setSignedState(isChecked);
        }
    }

    @Override
    public void onNotificationSet(boolean isOn) {

    }

    /**
     * This presenter callback and onBinderLeft both close the host activity.
     */
    @Override
    public void refreshSubscription() {
        requireActivity().finish();
    }

    @Override
    public void displayItems(List<User> items) {
        if (signerAdapter != null) {
            signerAdapter.setItems(items);
        }
    }

    @Override
    public void onBinderLeft() {
        requireActivity().finish();
    }

    @Override
    public void showRetryError() {

    }

    @Override
    public void showBinderInfo(String binderId, SignatureFile file) {
        // In edit mode the next step replaces this fragment and is added to the back stack. It
        // gets the new binderId and file, plus the original binder and signature ids, so
        // signatureFile must be non-null here. Otherwise ESignActivity is started.
        if (isEdit) {
            Bundle args = new Bundle();
            if (getArguments().containsKey("workflow_binder_id")) {
                args.putString("workflow_binder_id",
                        getArguments().getString("workflow_binder_id"));
            }
            args.putString("workflow_step_id",
                    getArguments().getString("workflow_step_id"));
            args.putString("workflow_not_started_step_item_id",
                    getArguments().getString("workflow_not_started_step_item_id"));
            args.putString("binderId", binderId);
            BinderFileVO currentBinderFile = new BinderFileVO();
            currentBinderFile.copyFrom(file);
            args.putParcelable("BinderFileVO", ParcelUtils.wrap(currentBinderFile));
            args.putString("edit_org_binder_id", this.binderId);
            args.putString("edit_org_signature_id", signatureFile.getId());
            args.putBoolean("e_sign_is_edit", true);
            args.putBoolean("esign_action_reopen", getArguments().getBoolean("esign_action_reopen", false));
            args.putBoolean("esign_action_prepare", getArguments().getBoolean("esign_action_prepare", false));
            ESignStepFragment fragment = ESignStepFragment.newInstance(args);
            getParentFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "edit_esign")
                    .addToBackStack(null).commit();
        } else {
            Intent intent = ESignActivity.newIntentSimple(requireActivity(), binderId, file, 1, null);
            startActivity(intent);
        }
    }
}
