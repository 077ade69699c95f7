/*
 * Builds a form screen that collects a type from a dropdown, a title, a description and a list of
 * attachments, and hands them to a presenter on submit. Types arrive through onItemsLoaded, and
 * attachments arrive through the ShareFileHelper callbacks, each batch passing a limit check
 * against those already held before going into AttachmentAdapter. The toolbar submit button is
 * enabled only while title, description and type are all set, and tapping it goes through
 * onOptionsItemSelected to presenter.onItemChanged. ensureFloatView locks the form during a
 * request, showToast and showError unlock it, and hideFloatingView unlocks it and closes the
 * activity. Attachments survive recreation as strings under "paths", rebuilt in onViewCreated.
 */
package app.sr.create;

import app.mvp.MxPresenterFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import dialog.AlertDialogBuilder;

import app.image.FileUtils2;
import app.image.ImePadding;
import app.image.VideoLimit;
import app.media3.ImageProcessor;
import app.model.BinderEntity;
import app.model.Folder;
import flow.Attachment;
import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateSrFragment extends MxPresenterFragment<MemberListContract.ItemActionCallback>
    implements View.OnClickListener,
    ShareFileHelper.FileSelectionListener, ShareFileHelper.SelectorVisibilityListener,
    MemberListContract.ItemListView, TextWatcher {
    /**
     * Created in onCreate with this fragment as both selection and selector-visibility listener;
     * it opens and dismisses the file selector, takes forwarded activity results, is restored in
     * onViewCreated and released in onDestroy.
     */
    private ShareFileHelper presenter2;
    public static final String TAG12 = "s";
    private ConstraintLayout closeLayout;
    private RecyclerView attachmentRecycler;
    private ImageView closeAddFileIcon;
    private AttachmentAdapter attachmentAdapter;
    private TextInputEditText titleInput;
    private TextInputLayout titleLayout;
    private TextInputEditText descInput;
    private TextInputLayout descLayout;
    private MaterialButton attachButton;
    /**
     * Null until onCreateOptionsMenu runs; setFormEnabled swaps its action view between a submit
     * button and a progress layout, so code reading it checks for null first.
     */
    private MenuItem submitMenuItem;
    private LinearLayout chatButtonsLayout;
    private AutoCompleteTextView typeDropdown;
    private SrTypeAdapter typeAdapter;
    /**
     * Set by a dropdown tap, or automatically when exactly one type loads; while null the submit
     * button stays disabled.
     */
    private BinderEntity selectedType;

    // True when the new attachments together with the current ones fail the limit check.
    private boolean isMergedListEmpty(@NonNull List<Attachment> attachments) {
        List<Attachment> mergedAttachments = new ArrayList<>();
        mergedAttachments.addAll(attachments);
        mergedAttachments.addAll(this.attachmentAdapter.getAttachments());
        if (VideoLimit.isOverLimit(mergedAttachments)) {
            return true;
        }
        return false;
    }
    /**
     * Runs on every text change, on type selection and once the menu exists; it returns early
     * before onCreateOptionsMenu, so early edits are picked up when the menu is built.
     */
    private void updateSubmitEnabled() {
        if (this.submitMenuItem == null) return;
        if (this.submitMenuItem.getActionView() == null) return;
        // Trimming makes whitespace-only input such as "   " count as empty, keeping submit
        // disabled.
        String title = this.titleInput.getText().toString().trim();
        String desc = this.descInput.getText().toString().trim();
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc) || this.selectedType == null) {
            this.submitMenuItem.getActionView().setEnabled(false);
        } else {
            this.submitMenuItem.getActionView().setEnabled(true);
        }
    }

    /**
     * A new button is built each time because setFormEnabled(false) replaces the action view with
     * a progress layout, and re-enabling needs a fresh view; the click reuses the menu path so
     * both submit routes behave the same.
     */
    private ActionButtonView createSubmitButton() {
        ActionButtonView btn = new ActionButtonView(this.requireContext());
        btn.setText(getString(R.string.Submit));
        btn.setOnClickListener(this::onSubmitClicked);
        return btn;
    }

    private void onSubmitClicked(View v) {
        this.onOptionsItemSelected(this.submitMenuItem);
    }


    // Keeps the parent from stealing touch events until the finger is lifted.
    private static boolean disallowParentIntercept(final View view, final MotionEvent event) {
        // Called on every touch event, so the parent keeps releasing interception only on
        // ACTION_UP; masking with ACTION_MASK strips the pointer index bits, and returning false
        // leaves the event for the text field's own cursor and scrolling.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        final int action = event.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
    }

    private void onTypeSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter after sorting, so it maps to the row the user saw.
        this.selectedType = this.typeAdapter.getItem(position);
        updateSubmitEnabled();
    }


    /**
     * Backs the type dropdown; rows show getItemName rather than the entity's default text.
     */
    private class SrTypeAdapter extends ArrayAdapter<BinderEntity> {
        public SrTypeAdapter(@NonNull Context context, int resource, @NonNull List<BinderEntity> objects) {
            super(context, resource, objects);
        }

        @Nullable
        @Override
        public BinderEntity getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BinderEntity item = this.getItem(position);
            // Both the collapsed view and drop-down rows come from getDropDownView, so they share
            // the layout set by setDropDownViewResource; the label is then overwritten with the
            // item name.
            View row = super.getDropDownView(position, convertView, parent);
            TextView text1 = row.findViewById(android.R.id.text1);
            text1.setText(item.getItemName());
            return row;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Passing false locks title, description, attach button and deletion and shows progress in
     * place of submit; passing true restores a new submit button. attachmentAdapter is used
     * without a check, so this must run after onViewCreated.
     */
    private void setFormEnabled(boolean enabled) {
        if (submitMenuItem != null) {
            if (enabled) {
                ActionButtonView btn = createSubmitButton();
                submitMenuItem.setActionView(btn);
            } else {
                submitMenuItem.setActionView(R.layout.toolbar_item_progress);
            }
        }
        if (this.titleInput != null) {
            this.titleInput.setEnabled(enabled);
        }
        if (this.descInput != null) {
            this.descInput.setEnabled(enabled);
        }
        if (this.attachButton != null) {
            this.attachButton.setEnabled(enabled);
        }
        // removeAttachment reads this flag, so delete icons stay visible but ignore taps while the
        // form is locked.
        this.attachmentAdapter.setRemovable(enabled);
    }

    @Override
    public void onItemsLoaded(List<BinderEntity> list) {
        if (list != null) {
            this.typeAdapter.addAll(list);
            this.typeAdapter.sort(MemberListContract.comparator);
            typeAdapter.notifyDataSetChanged();
            // With exactly one type there is nothing to choose, so it is selected and written into
            // the field.
            if (list.size() == 1) {
                this.selectedType = typeAdapter.getItem(0);
                // The false argument sets the text without filtering, so the drop-down list does
                // not pop open.
                typeDropdown.setText(typeAdapter.getItem(0).getItemName(), false);
            }
        }
    }

    @Override
    public void onPhotosSelected(List<ImageProcessor.ImageInfo> imageList) {
        List<Attachment> currentAttachments = new ArrayList<>();
        for (ImageProcessor.ImageInfo imageInfo : imageList) {
            if (!TextUtils.isEmpty(imageInfo.outputPath)) {
                Attachment attachment = Attachment.fromPath(imageInfo.outputPath);
                currentAttachments.add(attachment);
            }
        }
        if (isMergedListEmpty(currentAttachments)) return;
        attachmentAdapter.addAttachments(currentAttachments);
    }

    @Override
    public void onFilesSelected(Folder folder, List<Uri> fileUris, boolean isFromPhotosSelector) {
        List<Attachment> currentAttachments = new ArrayList<>();
        for (Uri uri : fileUris) {
            if (uri == null) continue;
            Attachment attachment = Attachment.fromUri(getContext(), uri);
            currentAttachments.add(attachment);
        }
        if (isMergedListEmpty(currentAttachments)) return;
        attachmentAdapter.addAttachments(currentAttachments);
    }

    @Override
    public void onFilePathsSelected(Folder folder, List<String> filePaths, boolean isFromPhotosSelector) {
        List<Attachment> currentAttachments = new ArrayList<>();
        for (String path : filePaths) {
            if (TextUtils.isEmpty(path)) continue;
            Attachment attachment = Attachment.fromPath(path);
            currentAttachments.add(attachment);
        }
        if (isMergedListEmpty(currentAttachments)) return;
        attachmentAdapter.addAttachments(currentAttachments);
    }

    @Override
    public void onVideoSelected(ImageProcessor.VideoInfo videoInfo) {
        if (videoInfo == null || videoInfo.uri == null) return;
        Attachment attachment = Attachment.fromUri(getContext(), videoInfo.uri);
        if (isMergedListEmpty(Arrays.asList(attachment))) return;
        attachmentAdapter.addAttachment(attachment);
    }

    @Override
    public void showToast(String msg) {
        super.showToast(msg);
        setFormEnabled(true);
    }

    @Override
    public void showError(int code, String message) {
        AndroidUtils.showUploadErrorDialog(getContext(), 2050, message);
        setFormEnabled(true);
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showFileTypeNotAllowed() {
        new AlertDialogBuilder(requireActivity())
                .setMessage(R.string.file_type_not_allowed)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    @Override
    public void onSharedFilesChosen(Folder folder, List<String> selectedPaths) {
        List<Attachment> currentAttachments = new ArrayList<>();
        for (String path : selectedPaths) {
            if (TextUtils.isEmpty(path)) continue;
            Attachment attachment = Attachment.fromPath(path);
            currentAttachments.add(attachment);
        }
        if (isMergedListEmpty(currentAttachments)) return;
        attachmentAdapter.addAttachments(currentAttachments);
    }

    @Override
    public void ensureFloatView() {
        setFormEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        presenter2.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSelectorShown() {
        this.chatButtonsLayout.setVisibility(View.VISIBLE);
        this.closeLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void onSelectorHidden() {
        this.chatButtonsLayout.setVisibility(View.GONE);
        this.closeLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideFloatingView() {
        super.hideFloatingView();
        setFormEnabled(true);
        this.getActivity().finish();
    }

    @Override
    public void showFileSizeNotAllowed() {
        // The configured maximum is formatted as a readable size and placed in the message.
        String max_file_size = FileUtils2.formatSize(MeetFeatureConfig.getConfig().getMaxFileSize());
        new AlertDialogBuilder(requireActivity())
                .setMessage(getString(R.string.file_size_not_allowed, max_file_size))
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sr_add_attachment_button) {
            UIDeviceHelper.hideKeyboard(this.getActivity());
            if (chatButtonsLayout != null) {
                presenter2.showFileSelector(getChildFragmentManager(), null, "SR");
            }
            if (closeLayout != null) {
                // The close layout takes the button row's visibility as it stands right after the
                // selector is requested.
                closeLayout.setVisibility(chatButtonsLayout != null && chatButtonsLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        } else if (v.getId() == R.id.sr_close_add_file
                || v.getId() == R.id.et_sr_title
                || v.getId() == R.id.et_sr_desc
                || v.getId() == R.id.ti_sr_title
                || v.getId() == R.id.ti_sr_desc) {
            presenter2.dismissSelector();
            closeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new BraneViaPresenter();
        presenter.setData(null);
        presenter2 = new ShareFileHelper(this, permissionHelper, this, this);
        presenter2.setBinderId(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept because onViewCreated passes it to ImePadding.applyToContent.
        return rootView = inflater.inflate(R.layout.fragment_sr_create, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_create_sr_submit, menu);
        submitMenuItem = menu.findItem(R.id.menu_item_sr_submit);
        // The button's enabled state is computed at once, since the fields may already hold text
        // when the menu is built.
        ActionButtonView btn = createSubmitButton();
        submitMenuItem.setActionView(btn);
        updateSubmitEnabled();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.applyToAppBar(view.findViewById(R.id.app_bar_layout));
        ImePadding.applyToContent(rootView);
        final MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
                // The options menu is requested only when an action bar exists; without it there
                // is no submit item.
                setHasOptionsMenu(true);
            }
        }
        this.chatButtonsLayout = view.findViewById(R.id.layout_chat_buttons);
        this.closeAddFileIcon = view.findViewById(R.id.sr_close_add_file);
        this.closeAddFileIcon.setOnClickListener(this);

        this.closeLayout = view.findViewById(R.id.close_layout);
        this.titleLayout = view.findViewById(R.id.ti_sr_title);
        this.titleLayout.setOnClickListener(this);
        this.descLayout = view.findViewById(R.id.ti_sr_desc);
        this.descLayout.setOnClickListener(this);
        this.titleInput = view.findViewById(R.id.et_sr_title);
        this.titleInput.addTextChangedListener(this);
        this.titleInput.setOnClickListener(this);
        this.descInput = view.findViewById(R.id.et_sr_desc);
        // Lets the multi-line description scroll inside a scrolling parent.
        this.descInput.setOnTouchListener((v, event) -> {
            return disallowParentIntercept(v, event);
        });
        this.descInput.addTextChangedListener(this);
        this.descInput.setOnClickListener(this);
        this.attachButton = view.findViewById(R.id.sr_add_attachment_button);
        // Hidden when the configuration does not allow adding files, which also blocks the onClick
        // branch that opens the selector.
        this.attachButton.setVisibility(MeetFeatureConfig.canAddFile() ? View.VISIBLE : View.GONE);
        this.attachButton.setOnClickListener(this);
        this.attachmentRecycler = view.findViewById(R.id.sr_attachment_recyclerview);
        this.attachmentRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        this.attachmentAdapter = new AttachmentAdapter();
        this.attachmentRecycler.setAdapter(attachmentAdapter);
        this.typeDropdown = view.findViewById(R.id.et_sr_types);
        // A growable ArrayList is passed because onItemsLoaded calls addAll, which a fixed-size
        // list would reject.
        this.typeAdapter = new SrTypeAdapter(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        this.typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.typeDropdown.setOnItemClickListener(this::onTypeSelected);
        this.typeDropdown.setAdapter(this.typeAdapter);

        // Attached only after every view and adapter above exists, since presenter callbacks such
        // as onItemsLoaded use them.
        presenter.attachView(this);

        // Reads the strings written by onSaveInstanceState and turns each back into an attachment.
        if (savedInstanceState != null) {
            ArrayList<String> paths;
            paths = savedInstanceState.getStringArrayList("paths");
            if (paths != null) {
                for (String path : paths) {
                    // A saved URI string has a scheme ("content://..."); a file path may hold a
                    // colon, so only "://" marks a URI, as in Attachment.fromString.
                    Attachment attachment = path.contains("://")
                            ? Attachment.fromUri(getContext(), Uri.parse(path))
                            : Attachment.fromPath(path);
                    attachmentAdapter.addAttachment(attachment);
                }
            }
        }
        if (presenter2 != null) {
            // Reconnects a selector that the child fragment manager kept across recreation.
            presenter2.restoreSelector(this.getChildFragmentManager());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        updateSubmitEnabled();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            requireActivity().finish();
        } else if (itemId == R.id.menu_item_sr_submit) {
            if (presenter != null) {
                // Trimming only gates the button; the text is sent as typed.
                presenter.onItemChanged(
                        selectedType,
                        titleInput.getText().toString(),
                        descInput.getText().toString(),
                        attachmentAdapter.getAttachments());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Detaches the view and releases the selector helper so neither calls back into a
        // destroyed fragment.
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
        if (presenter2 != null) {
            presenter2.release();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Each attachment is saved as its path when set, else as its URI string; one with neither
        // is not saved.
        super.onSaveInstanceState(outState);
        ArrayList<String> paths = new ArrayList<>();
        List<Attachment> attachments = attachmentAdapter.getAttachments();
        for (Attachment it : attachments) {
            if (it.getPath() != null) {
                paths.add(it.getPath());
            } else if (it.getUri() != null) {
                paths.add(it.getUri().toString());
            }
        }
        outState.putStringArrayList("paths", paths);
    }

    /**
     * Holds the form's attachment list; getAttachments returns this list itself, so callers see
     * later additions and removals.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        private List<Attachment> attachments = new ArrayList<>();
        private boolean removable = true;

        class AttachmentViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private ImageView deleteView;

            public AttachmentViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.attachment_name);
                deleteView = itemView.findViewById(R.id.iv_delete);
            }
        }

        /**
         * Does nothing while the form is locked; otherwise removes the row and rebinds all rows so
         * each delete listener gets its new position.
         */
        private void removeAttachment(int position, View view) {
            if (!removable) return;
            attachments.remove(position);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        public void addAttachment(Attachment attachment) {
            attachments.add(attachment);
            this.notifyDataSetChanged();
        }

        public void addAttachments(List<Attachment> a) {
            attachments.addAll(a);
            this.notifyDataSetChanged();
        }

        public List<Attachment> getAttachments() {
            return attachments;
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
            Attachment attachment = attachments.get(position);
            holder.nameView.setText(attachment.getName());
            // The position captured here stays correct because every change to the list calls
            // notifyDataSetChanged, which rebinds the rows.
            holder.deleteView.setOnClickListener(v -> removeAttachment(position, v));
        }

        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row to its parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sr_item_attachment, parent, false);
            return new AttachmentViewHolder(view);
        }

        public void setRemovable(boolean yes) {
            this.removable = yes;
        }
    }
}
