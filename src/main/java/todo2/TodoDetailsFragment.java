package todo2;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import app.action.AbsFlowDetailsFragment;
import app.action.FileImportHelper;
import app.image.DateFormatUtils;
import app.image.UserNames;
import app.model.BinderReference;
import app.model.Task2;

/**
 * The details of a to-do: its header (title, note, assignee, due date, reminder, attachments and
 * the complete button) above the comments about it. The menu edits, copies, moves or deletes it.
 * Opened by class name in a stack activity, with the to-do in its arguments.
 */
public class TodoDetailsFragment extends AbsFlowDetailsFragment<TodoPresenter, Task2, TodoFlowViewHolder> implements TodoView {
    private static final String TAG = "TodoDetailsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the to-do its openers pass (BinderTodoVO), as ActionDetailsFragment reads its action
        Bundle args = getArguments();
        if (args != null && args.containsKey("BinderTodoVO")) {
            setBaseObject(((com.belrazo.binder.ui.vo.BinderTodoVO) parcel.ParcelUtils.unwrap(args.getParcelable("BinderTodoVO"))).toBinderTodo());
            // its workspace (showFeedRow sets it only for an item opened from its flow)
            binder2 = new app.model.Board(getBaseObject().getObjectId());
        }
        super.onCreate(savedInstanceState);
        if (presenter != null && getBaseObject() != null) {
            presenter.setBaseObject(getBaseObject());
        }
        if (popupController == null && binder2 != null) {
            // the file picker of its + (the base makes it only from a BinderFlowVO)
            popupController = new FileImportHelper(this, permissionHelper, this, this, binder2.getObjectId());
        }
        setHasOptionsMenu(true);
    }

    /** The app bar (hidden in the layout) carries the menu, as ActionDetailsFragment shows it: its creator and time. */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViewById(R.id.app_bar_layout).setVisibility(View.VISIBLE);
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar_flow_detail);
        toolbar.setNavigationOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        activity.setSupportActionBar(toolbar);
        if (getBaseObject() != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(UserNames.getUserDisplayName(getBaseObject().getCreator()));
            activity.getSupportActionBar().setSubtitle(DateFormatUtils.formatShortDateTime(getBaseObject().getCreatedTime()));
        }
    }

    @Override
    protected TodoPresenter createPresenter() {
        TodoPresenter presenter = new TodoPresenter();
        Bundle args = getArguments();
        presenter.setFromMyTodoList(args != null && args.getBoolean("from_my_todo_list", false));
        return presenter;
    }

    @Override
    protected TodoFlowViewHolder createHeaderView() {
        View header = LayoutInflater.from(requireContext()).inflate(R.layout.layout_todo_details_header, recyclerView, false);
        return new TodoFlowViewHolder(requireContext(), header, this, getArguments());
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Comments about a to-do offer the same actions as any flow item; nothing is added here.
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_todo_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean canEdit = hasPermission() && flowItem != null;
        setVisible(menu, R.id.menu_todo_edit, canEdit);
        setVisible(menu, R.id.menu_todo_copy, flowItem != null);
        setVisible(menu, R.id.menu_todo_move, canEdit);
        setVisible(menu, R.id.menu_todo_delete, canEdit);
    }

    private static void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_todo_edit) {
            editTodo(false);
            return true;
        } else if (id == R.id.menu_todo_copy) {
            presenter.copyOrMoveTo(false);
            return true;
        } else if (id == R.id.menu_todo_move) {
            presenter.copyOrMoveTo(true);
            return true;
        } else if (id == R.id.menu_todo_delete) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the to-do in the new-action screen to edit it (reopen: a completed one is reopened). */
    private void editTodo(boolean reopen) {
        Task2 todo = flowItem;
        if (todo == null) {
            return;
        }
        Intent intent = NewActionActivity.createEditTodoIntent(requireContext(), todo.getObjectId(), todo, reopen);
        startActivity(intent);
    }

    private void confirmDelete() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Delete)
                .setMessage(R.string.Do_you_want_to_delete_the_to_do_item)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Delete, (dialog, which) -> presenter.delete())
                .show();
    }

    @Override
    public void showTodoId(long todoId) {
        Log.d(TAG, "showTodoId: {}", todoId);
    }

    @Override
    public void refreshAttachments() {
        refreshView();
    }

    @Override
    public void refreshView() {
        // a deleted to-do (here or by another member) closes its page
        if (flowItem != null && flowItem.isDeleted()) {
            requireActivity().finish();
            return;
        }
        if (summaryView != null && flowItem != null) {
            // the header reads the to-do as its base object too (bindTask may come before showFeedRow)
            summaryView.bindBaseObject(flowItem);
            summaryView.bindTask(flowItem);
        }
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onRegularObjectEdited() {
        refreshView();
    }

    @Override
    public void onAssigneeChanged() {
        refreshView();
    }

    @Override
    public void onFlowStepEdited() {
        refreshView();
    }

    @Override
    public void onFlowStepAdded() {
        refreshView();
    }

    @Override
    public void onCopyFinished() {
        hideLoading();
    }

    @Override
    public void onCopied() {
        showToast(getString(R.string.Copied));
    }

    @Override
    public void setCompletedState(boolean isCompleted) {
        if (summaryView != null) {
            summaryView.showApproved(isCompleted);
        }
    }

    @Override
    public void showTodo(Task2 todo) {
        flowItem = todo;
        refreshView();
    }

    /**
     * The text written in the full-screen editor (TextMessageEditFragment, edit type 5): sent as a
     * comment on the to-do, with its mentions.
     */
    public void updateText(String message) {
        if (presenter != null) {
            presenter.sendMessage(message, extractMentions(message));
        }
    }

    /** Picks the binder the to-do is copied or moved to. */
    @Override
    public void showCopyOrMove(boolean isMove) {
        Task2 todo = flowItem;
        if (todo == null) {
            return;
        }
        Bundle args = new Bundle();
        // The copy picker posts the picked binder as Payload 180 (copy/move a to-do) once confirmed; the
        // presenter copies or moves the to-do there (the mode was kept by copyOrMoveTo).
        args.putInt("action_id", 180);
        com.belrazo.binder.ui.common.Navigator.startFullscreenFragment(requireContext(),
                app.prinorio.CopyBinderFragment.class, args);
    }

    @Override
    public void showAttachments(List<BinderReference> attachments) {
        if (summaryView != null) {
            summaryView.bindAttachments(attachments);
        }
    }
}
