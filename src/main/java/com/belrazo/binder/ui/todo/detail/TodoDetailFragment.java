/*
 * Shows and edits one to-do item (title, assignee, due date, reminder, completion, favorite, note
 * and activity list), with a header and footer wrapped around a ListView. The fragment is the view
 * half of an MVP pair. onCreate builds the presenter and a placeholder task from the arguments,
 * and onViewCreated binds views and attaches itself to the presenter. The presenter then pushes
 * data back through setTask, showActivities and setComments. User actions go through onClick and
 * the pickers, which call presenter setters instead of changing the task directly, and canEdit and
 * the task's completed flag decide which controls stay enabled.
 */
package com.belrazo.binder.ui.todo.detail;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.base.mvp.ActionBarStyle;
import com.belrazo.binder.base.mvp.ActionBarStyleProvider;
import com.belrazo.binder.base.mvp.MvpFragment;
import com.belrazo.binder.model.entity.ActivityItem;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.ChatClient2;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.Creator;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ChatClientUtils;
import com.belrazo.binder.ui.util.ContactNameUtil;
import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.TimeListenerWrapper;
import com.belrazo.binder.ui.util.ViewUtils;
import app.feed.model.ContactInfo;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.ProgressView;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;
import com.belrazo.core.Session;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.londatiga.android.ActionItem;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.Navigator;
import app.config.AppConfig;
import com.belrazo.binder.base.picker.attachment.AttachPickerFragment;
import com.belrazo.binder.base.picker.binder.BinderPickerFragment;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneePickerFragment;
import com.belrazo.binder.ui.todo.detail.comment.CommentFragment;
import com.belrazo.binder.ui.todo.detail.note.TodoNoteFragment;

public class TodoDetailFragment extends MvpFragment<TodoDetailPresenter> implements TodoDetailView, ActionBarStyleProvider, View.OnClickListener, TodoDetailAdapter.ItemClickListener, TextView.OnEditorActionListener, com.baoyz.actionsheet.ActionSheet.ActionSheetListener {
    private static final String TAG = TodoDetailFragment.class.getSimpleName();

    private View deleteItemView;
    private TextView assigneeName;
    private MXAvatarImageView assigneeAvatar;
    private CheckBox completedCheck;
    private CheckBox favoriteCheck;
    private EditText titleEdit;
    private TextView titleText;
    private TextView reminderView;
    private TextView dueDateView;
    private TextView createdByView;
    private TextView noteView;
    private TextView deleteTopicView;
    private ListView listView;
    private TodoDetailAdapter adapter;
    /**
     * Starts true and is recomputed from the task's binder in onCreate and setTask; false turns
     * the screen read-only through updateEnabledState.
     */
    private boolean canEdit = true;

    private TodoController.TodoDetailActionListener detailActionListener;

    protected ProgressView progressView;

    private View footerView;
    private View headerView;
    private View addCommentView;

    private MXAvatarImageView senderAvatar;
    private TextView senderName;
    private EmojiconTextView activityDescription;
    private TextView createDate;
    private TextView activitiesNumber;
    private TextView copyOrMoveView;
    /**
     * Told when an enter animation starts and when an exit animation ends; left null means no
     * callbacks.
     */
    private AnimationCallback animationListener;
    /**
     * Holds only a binder id; it is rebuilt each time the id is needed for a permission check or
     * for opening a file or page.
     */
    private ChatClient2 taskBinder;
    private TodoItem task;

    /**
     * Package-private so the saved-state helper in the same package can read and write them.
     * setTask refreshes them from each pushed task, and clearTodoIds nulls all three.
     */
    String mBinderId;
    String mTodoObjectId;
    String mTodoId;

    @Override
    public ActionBarStyle createActionBarStyle(boolean isTopBar) {
        return new ActionBarStyle() {
            @Override
            public void apply(ActionBarView actionBar) {
                actionBar.setRightButtonText(R.string.Close);
            }
        };
    }

    /**
     * Builds the shared arguments for the comment, assignee and note screens. task must be
     * non-null here. The binder id falls back to mBinderId when the task carries none, which is
     * the case for the placeholder task built in onCreate.
     */
    private Bundle getTodoArguments() {
        Bundle bundle = new Bundle();
        bundle.putString("todo_id", task.getId());
        bundle.putString("todo_object_id", task.getObjectId());
        bundle.putString("binder_id", task.getBinderId() != null ? task.getBinderId() : mBinderId);
        return bundle;
    }

    /**
     * Assumes fragment arguments exist; a missing key reads as 0.
     */
    private int getStartFromTag() {
        return getArguments().getInt("arg_start_from_tag");
    }

    /**
     * Item id 1 is the "Move to" entry and selects move mode; id 0 ("Copy to") selects copy mode.
     * Both the popup and the action sheet route here.
     */
    private void handleCopyOrMove(int selectedItemPosition) {
        presenter.setMoveMode(selectedItemPosition == 1);
    }

    /**
     * Builds the copy/move choices from two permissions. Copy is allowed unless a current binder
     * exists and refuses copying, and move additionally needs canEdit. Example: canEdit false with
     * copying allowed leaves only "Copy to"; copying refused leaves an empty list and nothing is
     * shown.
     */
    private void showCopyOrMoveMenu(View anchor) {
        final ArrayList<ActionItem> items = new ArrayList<>();
        boolean canCopy = true;
        if (Session.getInstance().getCurrentBinder() != null) {
            canCopy = Session.getInstance().getCurrentBinder().canCopy();
        }
        if (canCopy) {
            items.add(new ActionItem(0, R.string.Copy_to));
        }
        if (canEdit && canCopy) {
            items.add(new ActionItem(1, R.string.Move_to));
        }
        if (items.isEmpty()) {
            Log.w(TAG, "copyOrMoveButtonPressed: no menu items!");
            return;
        }
        // On phones, when configured, an action sheet is used instead of a popup. Its result comes
        // back through onOtherButtonClick with the same item ids.
        if (!ViewUtils.isTablet(AppResources.getContext()) && AppConfig.getInstance().getBoolean(R.bool.enable_action_sheet)) {
            com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getHostActivity(), getFragmentManager());
            builder.setCancelButtonTitle(AppResources.getString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(this);

            builder.setItems(items);
            // This tag is what onViewCreated looks up to dismiss a sheet left over from an earlier
            // view.
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu menu = new PopupMenu(getHostActivity(), anchor);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                menu.getMenu().add(Menu.NONE, item.getActionId(), Menu.NONE, item.getTitle());
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The popup items were added with the ActionItem ids as item ids, so the id
                    // maps straight to copy (0) or move (1).
                    int pos = menuItem.getItemId();
                    handleCopyOrMove(pos);
                    return false;
                }
            });
            menu.show();
        }
    }

    /**
     * Commits an open title edit before another action runs. A GONE title text means edit mode is
     * active. The edit box is hidden and the text shown even if saveTitle rejects an empty title,
     * so an emptied title is dropped without being saved.
     */
    private void resetEditing() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (titleText != null && titleText.getVisibility() == View.GONE) {
            if (titleEdit != null) {
                titleEdit.setVisibility(View.GONE);
                saveTitle();
            }
            titleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the read-only rules and needs a non-null task. Most controls need canEdit and an
     * incomplete task. The completed checkbox, delete views and creator line need only canEdit, so
     * a completed task can still be reopened or deleted. This runs last in bindTask and overrides
     * the enabled states set by the bind helpers.
     */
    private void updateEnabledState() {
        if (titleText != null) {
            titleText.setEnabled(canEdit && !task.isCompleted());
        }
        if (titleEdit != null) {
            titleEdit.setEnabled(canEdit && !task.isCompleted());
        }
        if (assigneeAvatar != null) {
            assigneeAvatar.setEnabled(canEdit && !task.isCompleted());
        }
        if (assigneeName != null) {
            assigneeName.setEnabled(canEdit && !task.isCompleted());
        }
        if (reminderView != null) {
            reminderView.setEnabled(canEdit && !task.isCompleted());
        }
        if (completedCheck != null) {
            completedCheck.setEnabled(canEdit);
        }
        if (favoriteCheck != null) {
            favoriteCheck.setEnabled(canEdit && !task.isCompleted());
        }
        if (dueDateView != null) {
            dueDateView.setEnabled(canEdit && !task.isCompleted());
        }
        if (adapter != null) {
            adapter.setReadOnly(!canEdit);
            adapter.notifyDataSetChanged();
        }
        if (deleteItemView != null) {
            deleteItemView.setEnabled(canEdit);
        }
        if (deleteTopicView != null) {
            deleteTopicView.setEnabled(canEdit);
        }

        if (createdByView != null) {
            createdByView.setEnabled(canEdit);
        }

        // Adding comments is hidden entirely rather than disabled when the binder is read-only.
        if (addCommentView != null) {
            int visibility = canEdit ? View.VISIBLE : View.GONE;
            addCommentView.setVisibility(visibility);
        }
    }


    /**
     * Saves a trimmed title through the presenter only when it differs from the current name. An
     * empty or whitespace-only entry returns at once and leaves the edit box open, so pressing
     * done on a blank title does nothing.
     */
    private void saveTitle() {
        if (titleEdit == null) {
            return;
        }
        String newName = titleEdit.getText().toString().trim();
        String oldName = task.getName();
        if (TextUtils.isEmpty(newName)) {
            return;
        }
        if (!TextUtils.equals(oldName, newName)) {
            presenter.updateTitle(newName);
        }
        titleEdit.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        DimensionUtils.hideKeyboard(titleEdit.getContext(), titleEdit);
    }

    private void showTaskDetails() {
        Log.d(TAG, "showTaskDetails");
        TodoItem t = task;
        if (t == null) {
            return;
        }
        bindTask(t);
    }

    /**
     * createdByView is dereferenced without a null check, so this must run after onViewCreated.
     * With no creator, the view is still made visible with whatever text it already had.
     */
    private void bindCreatedBy(TodoItem todoItem) {
        String createTime = ViewUtils.formatDate(AppResources.getContext(), todoItem.getCreatedTime(), false);
        if (todoItem.getCreator() != null) {
            createdByView.setText(AppResources.getFormattedString(R.string.Created_by, ContactNameUtil.getFullName(todoItem.getCreator()), createTime));
        }
        createdByView.setVisibility(View.VISIBLE);
    }

    /**
     * A due date of 0 means none is set, so a prompt is shown instead. Long-click, which offers
     * removal, is enabled only when a date exists and the task is open.
     */
    private void bindDueDate(TodoItem task) {
        if (dueDateView == null) {
            return;
        }
        if (task.getDueDate() != 0) {
            dueDateView.setText(ViewUtils.formatDueDate(task.getDueDate()));
        } else {
            dueDateView.setText(R.string.Set_due_date);
        }
        dueDateView.setVisibility(View.GONE);
        dueDateView.setVisibility(View.VISIBLE);
        dueDateView.setEnabled(!task.isCompleted());
        dueDateView.setLongClickable(!task.isCompleted() && task.getDueDate() != 0);
    }

    /**
     * Fills the "latest activity" row. Feed type 605 shows the comment's own text, and any other
     * type shows a generated summary. Empty values leave the previous text in place rather than
     * clearing it.
     */
    private void bindActivity(FeedItem feed) {
        if (feed == null) {
            return;
        }
        Creator creator = feed.getCreator();
        String avatarUri = null;
        if (creator != null) {
            avatarUri = AvatarUtils.getAvatarUrl(creator);
        }
        if (senderAvatar != null) {
            senderAvatar.setAvatar(avatarUri, ContactInfo.getNameFromUser(creator));
        }
        String senderFullName = ContactNameUtil.getFullName(creator);
        if (!TextUtils.isEmpty(senderFullName) && senderName != null) {
            senderName.setText(senderFullName);
        }
        if (feed.getFeedType() == 605) {
            Comment comment = feed.getComment();
            if (comment != null) {
                String message = comment.getText();
                if (!TextUtils.isEmpty(message) && activityDescription != null) {
                    activityDescription.setText(message);
                }
            }
        } else {
            String activitySummary = ChatClientUtils.getActivitySummary(feed);
            if (!TextUtils.isEmpty(activitySummary) && activityDescription != null) {
                activityDescription.setText(activitySummary);
            }
        }

        if (createDate != null) {
            createDate.setText(ViewUtils.formatDateTime(AppResources.getContext(), feed.getTimestamp()));
        }
    }

    /**
     * A null note is passed to setText, which shows an empty view.
     */
    private void bindNote(TodoItem todoItem) {
        if (todoItem == null) {
            return;
        }
        String note = todoItem.getNote();
        if (noteView != null) {
            noteView.setText(note);
        }
    }

    /**
     * 0 means no reminder, so the prompt text is shown and long-click removal is disabled. A
     * non-zero value is formatted as date and time.
     */
    private void bindReminder(long reminder) {
        if (reminderView == null) {
            return;
        }
        if (reminder != 0) {
            reminderView.setText(ViewUtils.formatDateTime(AppResources.getContext(), reminder));
        } else {
            reminderView.setText(R.string.Remind_me);
        }
        reminderView.setVisibility(View.GONE);
        reminderView.setVisibility(View.VISIBLE);
        reminderView.setEnabled(!task.isCompleted());
        reminderView.setLongClickable(reminder != 0);
    }

    /**
     * The parameter shadows the field. The activity list and the assignee enabled flag are read
     * from this.task, while everything else comes from the parameter; the callers shown pass the
     * field itself, so both are the same object.
     */
    private void bindTask(TodoItem task) {
        if (task == null) {
            return;
        }

        String name = task.getName();
        if (titleText != null) {
            if (!TextUtils.isEmpty(name)) {
                titleText.setText(name);
            }

            // The strike-through bit is OR-ed in or masked out, so other paint flags on the title
            // stay untouched.
            if (task.isCompleted()) {
                titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleText.setPaintFlags(titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        if (titleEdit != null) {
            // The edit box falls back to "Unknown" so it is never empty when edit mode opens on a
            // nameless task.
            if (TextUtils.isEmpty(name)) {
                titleEdit.setText(R.string.Unknown);
            } else {
                titleEdit.setText(name);
            }
        }

        // The adapter may not exist yet if the task arrives before onViewCreated has run.
        if (adapter == null) {
            adapter = new TodoDetailAdapter(this);
        }

        if (listView != null) {
            listView.setAdapter(adapter);
        }
        adapter.setData(this.task.getActivityList());

        bindCreatedBy(task);
        bindDueDate(task);
        bindReminder(task.getReminderTime());
        bindNote(task);

        assigneeName.setVisibility(View.GONE);
        Creator assignee = task.getAssignee();
        // A missing assignee or one with an empty id counts as unassigned: the prompt text is
        // shown and the avatar is cleared and hidden.
        if (assignee == null || TextUtils.isEmpty(assignee.getId())) {
            assigneeName.setText(R.string.Assign_to);
            assigneeAvatar.setAvatarPictureResource(0);
            assigneeAvatar.setVisibility(View.GONE);
        } else {
            assigneeAvatar.setVisibility(View.GONE);
            // Teams get a fixed team drawable and their team name; users get a loaded avatar and
            // their resolved name.
            if (assignee.isTeam()) {
                assigneeAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                assigneeName.setText(assignee.getTeamName());
            } else {
                String avatarUrl = AvatarUtils.getAvatarUrl(assignee);
                assigneeAvatar.setAvatar(avatarUrl, ContactInfo.getNameFromUser(assignee));
                assigneeName.setText(ContactNameUtil.getTeamOrUserName(assignee));
            }
            assigneeAvatar.setVisibility(View.VISIBLE);

        }
        assigneeName.setVisibility(View.VISIBLE);
        assigneeName.setEnabled(!this.task.isCompleted());

        completedCheck.setChecked(task.isCompleted());
        Log.d(TAG, "task.isCompleted()=" + task.isCompleted());

        favoriteCheck.setChecked(task.isFavorite());
        favoriteCheck.setEnabled(!task.isCompleted());

        updateEnabledState();
    }

    /**
     * Removes this fragment from the host activity; it is reached from the action bar's right
     * button, which the style above labels "Close".
     */
    private void onClose() {
        DimensionUtils.removeFragment(getHostActivity(), this);

    }

    /**
     * Attachments can only be added to an open task. The picker gets an action id, the binder id
     * and the start tag so it can return to the right place.
     */
    @Override
    public void onAttachClick(View v) {
        Task task = this.task;
        if (task == null || task.isCompleted()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("action_id", 113);
        args.putString("binder_id", mBinderId);
        args.putInt("arg_start_from_tag", getStartFromTag());
        DimensionUtils.openFragment(getHostActivity(), Navigator.getContainerId(8), AttachPickerFragment.class, args);

    }

    /**
     * Only the positive button deletes, and it checks for a presenter first; cancelling does
     * nothing.
     */
    @Override
    public void confirmDelete() {
        MXAlertDialog.show(AppResources.getContext(), null,
                AppResources.getString(R.string.Do_you_want_to_delete_the_to_do_item),
                R.string.Delete, new MXAlertDialog.ButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        if (presenter != null) {
                            presenter.deleteTodo();
                        }
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
    }

    /**
     * A pending title edit is committed before the listener hears that the detail view closed.
     */
    @Override
    public void notifyClosed() {
        resetEditing();
        if (detailActionListener != null) {
            detailActionListener.onClose();
        }
    }

    /**
     * Completed tasks cannot be renamed. Needs a non-null task. The cursor is placed after the
     * last character and the keyboard is shown for the edit box.
     */
    public void enableTitleEdit() {
        if (task.isCompleted()) {
            return;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }

        if (titleEdit != null) {
            titleEdit.setVisibility(View.VISIBLE);
            titleEdit.requestFocus();
            titleEdit.setSelection(titleEdit.getText().length());
            DimensionUtils.showKeyboard(getHostActivity().getBaseContext(), titleEdit);

        }
    }

    /**
     * count picks the plural form and is also the number shown; for example 1 gives the singular
     * resource and 3 the plural.
     */
    @Override
    public void showActivities(FeedItem feed, int count) {
        bindActivity(feed);
        activitiesNumber.setText(AppResources.getQuantityString(R.plurals.activities, count, count));
    }

    /**
     * Opening needs only a binder id, so a fresh ChatClient2 holding mBinderId replaces
     * taskBinder.
     */
    @Override
    public void onFileClicked(BinderFile file) {
        Log.d(TAG, "onItemClicked: file = {}", file);
        taskBinder = new ChatClient2();
        taskBinder.setBinderId(mBinderId);
        Navigator.openFile(getHostActivity(), taskBinder, file);
    }

    /**
     * Action sheet result path; the item id is handled exactly like a popup selection.
     */
    @Override
    public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int itemId) {
        handleCopyOrMove(itemId);
    }

    public void setDetailActionListener(TodoController.TodoDetailActionListener listener) {
        this.detailActionListener = listener;
    }

    /**
     * The picker starts at the existing due date, or today when none is set. Calendar months are
     * zero-based like the picker's. Setting only year, month and day keeps the time of day from
     * the previous due date or from now, and the result goes to the presenter rather than straight
     * to the task.
     */
    public void showDueDatePicker() {
        if (task == null || task.isCompleted()) {
            return;
        }
        resetEditing();
        final Calendar calendar = Calendar.getInstance();
        if (task.getDueDate() > 0) {
            calendar.setTimeInMillis(task.getDueDate());
        }
        DatePickerDialog datePickerFragment = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePicker, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                presenter.setDueDate(calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerFragment.setThemeDark(ViewUtils.isDarkTheme(getContext()));
        }
        ViewUtils.showDatePicker(this, datePickerFragment, "Datepickerdialog");
    }

    /**
     * Chains a date picker into a time picker on the same Calendar. The date is set first, then
     * hour and minute. Seconds and milliseconds keep the values from the previous reminder or the
     * current time. The reminder reaches the presenter only after both dialogs are confirmed.
     */
    public void showReminderPicker() {
        if (task.isCompleted()) {
            return;
        }
        resetEditing();
        final Calendar calendar = Calendar.getInstance();
        if (task.getReminderTime() > 0) {
            calendar.setTimeInMillis(task.getReminderTime());
        }
        DatePickerDialog datePickerFragment = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(TimeListenerWrapper.wrap(new TimeListenerWrapper.Callback() {
                    @Override
                    public void onTimeSet(int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        presenter.setReminder(calendar.getTimeInMillis());
                    }
                }), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePickerDialog.enableSeconds(false);
                // Hours move in steps of 1 and minutes in steps of 5, so a reminder lands on a
                // five-minute mark.
                timePickerDialog.setTimeInterval(1, 5);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    timePickerDialog.setThemeDark(ViewUtils.isDarkTheme(getContext()));
                }
                ViewUtils.showTimePicker(TodoDetailFragment.this, timePickerDialog, "Timepickerdialog");
            }
        }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerFragment.setThemeDark(ViewUtils.isDarkTheme(getContext()));
        }
        ViewUtils.showDatePicker(this, datePickerFragment, "Datepickerdialog");

    }


    /**
     * Same binder wrapping as onFileClicked, but opens a page.
     */
    @Override
    public void onPageClicked(Page page) {
        Log.d(TAG, "onItemClicked: page = {}", page);
        taskBinder = new ChatClient2();
        taskBinder.setBinderId(mBinderId);
        Navigator.openPage(getHostActivity(), taskBinder, page);
    }

    /**
     * Main entry for presenter data. Copying the ids keeps saved state in step with the loaded
     * task. canEdit is recomputed because the binder id can change, and the views are redrawn at
     * once if they exist.
     */
    @Override
    public void setTask(TodoItem task) {
        this.task = task;
        mTodoId = task.getId();
        mTodoObjectId = this.task.getObjectId();
        mBinderId = this.task.getBinderId();
        taskBinder = new ChatClient2();
        taskBinder.setBinderId(mBinderId);
        // canEdit follows the binder the task belongs to, not the current session binder.
        canEdit = ChatClientUtils.canEditBinder(taskBinder);
        showTaskDetails();
    }

    /**
     * The current binder is excluded from the list, since copying or moving a task into its own
     * binder has no effect.
     */
    @Override
    public void showBinderPicker()
    {
        Bundle args = new Bundle();
        args.putInt("action_id", 110);
        args.putInt("arg_start_from_tag", getStartFromTag());
        args.putBoolean("show_current_binder", false);
        DimensionUtils.openFragment(getHostActivity(), Navigator.getContainerId(8), BinderPickerFragment.class, args);
    }

    /**
     * Needs the adapter, which exists once onViewCreated or bindTask has run.
     */
    @Override
    public void setComments(List<ActivityItem> comments) {
        adapter.setData(comments);
    }


    @Override
    public void clearTodoIds() {
        mTodoId = mTodoObjectId = mBinderId = null;
    }

    public interface TaskChangeListener {

        /**
         * taskClosed tells the listener whether the change came with the task view closing.
         */
        void onTaskChanged(Task todo, boolean taskClosed);

    }

    /**
     * With no task loaded yet this reports false.
     */
    @Override
    public boolean isCompleted() {
        Task task = this.task;
        if (task != null) {
            return task.isCompleted();
        }

        return false;
    }

    @Override
    public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean byUser) {

    }

    /**
     * resetEditing runs before any branch, so an open title edit is saved whichever control was
     * tapped. The checkbox branches read isChecked after the click, which is already the new
     * state.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        resetEditing();
        if (R.id.btn_right_text == id) { // right corner close button
            onClose();

        } else if (R.id.tv_add_comment == id || R.id.last_comment_container == id) {
            Bundle args = getTodoArguments();
            // Tapping "add comment" opens the comment screen with the keyboard up; tapping the
            // last comment opens it just to read.
            if (id == R.id.tv_add_comment) {
                args.putBoolean("openKeyboard", true);
            } else {
                args.putBoolean("openKeyboard", false);
            }
            DimensionUtils.openFragmentByName(getHostActivity(), Navigator.getContainerId(8), CommentFragment.class.getName(), args);
        } else if (R.id.tv_set_assignee == id) {
            // Reassigning is blocked on completed tasks even though the view stays clickable.
            Task t = task;
            if (t.isCompleted()) {
                return;
            }
            DimensionUtils.openFragmentByName(getHostActivity(), Navigator.getContainerId(8), AssigneePickerFragment.class.getName(), getTodoArguments());
        } else if (R.id.chk_task_completed == id) {
            presenter.setCompleted(completedCheck.isChecked());
        } else if (R.id.chk_task_favorite == id) {
            presenter.setFavorite(favoriteCheck.isChecked());
        } else if (R.id.delete_item == id) {
            presenter.deleteItem();
        } else if (R.id.tv_reminder_me == id) {
            showReminderPicker();
        } else if (R.id.tv_task_due_date == id) {
            showDueDatePicker();
        } else if (R.id.title_text == id) {
            enableTitleEdit();
        } else if (R.id.tv_task_note == id) {
            DimensionUtils.openFragmentByName(getHostActivity(), Navigator.getContainerId(8), TodoNoteFragment.class.getName(), getTodoArguments());
        } else if (R.id.tv_task_copy_or_move == id) {
            showCopyOrMoveMenu(v);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 2, item 0 is the Delete entry added by the context menu listener in onViewCreated.
        if (item.getGroupId() == 2 && item.getItemId() == 0) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The header view takes list position 0, so data index is position minus 1. Example:
            // row position 3 maps to adapter item 2. The footer's position maps to an index equal
            // to the count and is rejected by the range check, as is the header's -1.
            int currentDataPostion = menuInfo.position - 1;
            Log.d(TAG, "onContextItemSelected try to delete dataPostion=" + currentDataPostion);
            if (currentDataPostion >= 0 && currentDataPostion < adapter.getCount()) {
                ActivityItem activityItem = (ActivityItem) adapter.getItem(currentDataPostion);
                presenter.deleteActivity(activityItem);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * mRootView is a field the base fragment holds for the inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_task_details, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(root, savedInstanceState);
        listView = root.findViewById(R.id.details_content);
        // stop image loading for rows moved to the scrap heap
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                Object tag = view.getTag();
                if (tag instanceof TodoDetailAdapter.ItemViewHolder) {
                    TodoDetailAdapter.ViewHolder holder = ((TodoDetailAdapter.ItemViewHolder) tag);
                    com.bumptech.glide.c_2.u(AppResources.getContext()).n(holder.imageView);
                }
            }
        });
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The Delete entry is offered only for open tasks in editable binders; otherwise
                // the menu stays empty.
                if (!task.isCompleted() && canEdit)
                    menu.add(2, 0, 0, R.string.Delete);
            }
        });
        // Header and footer are inflated with a null parent because ListView adopts them through
        // addHeaderView and addFooterView.
        headerView = LayoutInflater.from(getHostActivity()).inflate(R.layout.task_detailview_header, null);
        assigneeName = headerView.findViewById(R.id.tv_set_assignee);
        assigneeAvatar = headerView.findViewById(R.id.riv_assignee_avatar);
        assigneeAvatar.setBorder(1, 0xffdddddd);
        assigneeName.setOnClickListener(this);

        dueDateView = headerView.findViewById(R.id.tv_task_due_date);
        dueDateView.setOnClickListener(this);
        // The long-click menu has a single entry, and choosing it sets the due date to 0, which
        // bindDueDate shows as "not set".
        dueDateView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PopupMenu menu = new PopupMenu(getContext(), dueDateView);
                menu.getMenu().add(R.string.Remove);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        presenter.setDueDate(0);
                        return true;
                    }
                });
                menu.show();
                return true;
            }
        });

        reminderView = headerView.findViewById(R.id.tv_reminder_me);
        reminderView.setOnClickListener(this);
        // Same removal pattern for the reminder: 0 clears it.
        reminderView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PopupMenu menu = new PopupMenu(getContext(), reminderView);
                menu.getMenu().add(R.string.Remove);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        presenter.setReminder(0);
                        return true;
                    }
                });
                menu.show();
                return true;
            }
        });

        // Header and footer are added before setAdapter below; older ListView versions reject
        // headers added after an adapter is set.
        listView.addHeaderView(headerView);

        addCommentView = root.findViewById(R.id.tv_add_comment);
        addCommentView.setOnClickListener(this);
        root.findViewById(R.id.last_comment_container).setOnClickListener(this);

        titleText = root.findViewById(R.id.title_text);
        titleText.setOnClickListener(this);
        titleEdit = root.findViewById(R.id.title_edit);
        titleEdit.setOnEditorActionListener(this);

        footerView = LayoutInflater.from(getHostActivity()).inflate(R.layout.task_detailview_footer, null);
        // The footer row is selectable and carries the string "FOOTER" as its data item.
        listView.addFooterView(footerView, "FOOTER", true);
        createdByView = footerView.findViewById(R.id.tv_delete_description);
        deleteTopicView = footerView.findViewById(R.id.tv_delete_topic);
        deleteItemView = footerView.findViewById(R.id.delete_item);
        deleteItemView.setOnClickListener(this);
        noteView = footerView.findViewById(R.id.tv_task_note);
        noteView.setOnClickListener(this);
        copyOrMoveView = footerView.findViewById(R.id.tv_task_copy_or_move);
        copyOrMoveView.setOnClickListener(this);

        completedCheck = root.findViewById(R.id.chk_task_completed);
        favoriteCheck = root.findViewById(R.id.chk_task_favorite);
        favoriteCheck.setOnClickListener(this);
        completedCheck.setOnClickListener(this);

        senderAvatar = root.findViewById(R.id.iv_sender_avatar);
        senderName = root.findViewById(R.id.tv_sender_name);
        activityDescription = root.findViewById(R.id.tv_activity_description);
        createDate = root.findViewById(R.id.tv_create_date);
        activitiesNumber = root.findViewById(R.id.tv_activities_number);
        // Keeps an adapter made by an earlier bindTask call instead of replacing it.
        if (adapter == null) {
            adapter = new TodoDetailAdapter(this);
        }

        if (listView != null) {
            listView.setAdapter(adapter);
        }
        // The presenter is attached only after every view is bound, so any data it pushes back
        // finds the views ready.
        presenter.attachView(this);

        // A placeholder task from onCreate, or one pushed before the view existed, is drawn now.
        if (task != null) {
            showTaskDetails();
        }

        // A copy/move sheet found under the tag from showCopyOrMoveMenu is dismissed, so a sheet
        // restored with the fragment manager is not left showing after the view is recreated.
        FragmentManager fm = getFragmentManager();
        Fragment findFragment = fm.findFragmentByTag("action_sheet");
        if (findFragment instanceof com.baoyz.actionsheet.ActionSheet) {
            ((com.baoyz.actionsheet.ActionSheet) findFragment).dismiss();
        }
    }

    @Override
    public void showForwardedToast() {
        Toast.makeText(getHostActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMovedToast() {
        Toast.makeText(getHostActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-applies the read-only rules on return, guarded because updateEnabledState reads the task.
     */
    public void onResume() {
        super.onResume();
        if (task != null) {
            updateEnabledState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        e.a.d(this, outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e.a.b(this, savedInstanceState);
        Log.d(TAG, "onCreate");

        // Arguments are read only on first creation. When savedInstanceState is non-null they are
        // skipped, and the ids keep whatever values they hold at this point.
        if (savedInstanceState == null && getArguments() != null) {
            mTodoId = getArguments().getString("todo_id", null);
            mBinderId = getArguments().getString("binder_id", null);
            mTodoObjectId = getArguments().getString("todo_object_id", null);
        }

        if (!TextUtils.isEmpty(mTodoId) && mBinderId != null) {
            task = new TodoItem();
            task.setId(mTodoId);
            task.setObjectId(mTodoObjectId);

            taskBinder = new ChatClient2();
            taskBinder.setBinderId(mBinderId);
            canEdit = ChatClientUtils.canEditBinder(taskBinder);
        }
        // The presenter is created here, before onViewCreated attaches the view to it.
        presenter = new TodoDetailPresenterImpl();
        presenter.setTodo(task);
        presenter.setStartFromTag(getStartFromTag());
    }

    @Override
    public void onStop() {
        if (progressView != null) {
            progressView.hide();
            throw null;
        }
        super.onStop();
    }

    /**
     * Only the IME done action saves the title. Returning false lets the default editor handling
     * still run.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (DimensionUtils.isImeDone(actionId, event)) {
            saveTitle();
        }
        return false;
    }

    /**
     * A non-positive animation id means no custom animation, and null lets the fragment manager
     * use its default. Only the start of an enter animation and the end of an exit animation are
     * reported.
     */
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        if (nextAnim <= 0) {
            return null;
        }
        Animation anim = AnimationUtils.loadAnimation(getHostActivity(), nextAnim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (enter) {
                    if (animationListener != null)
                        animationListener.onShowStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!enter) {
                    if (animationListener != null)
                        animationListener.onHideEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return anim;
    }

    /**
     * Lets a host react when this fragment starts appearing and when it has finished disappearing.
     */
    public interface AnimationCallback {
        void onShowStart();

        void onHideEnd();
    }
}
