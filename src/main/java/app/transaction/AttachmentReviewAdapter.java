/*
 * Shows each mandatory-read requirement of a transaction as a row with the first reference file's
 * thumbnail and name, and marks a row reviewed when its transaction id is in the reviewed-id set
 * held by ApplicationDelegate. setData copies the list in and redraws. Each bind resolves the
 * row's first reference file into currentFile. A tap reads that currentFile back and opens it
 * through Navigator, using a Board that carries the transaction's object id. The send flag passed
 * on is true only while the row is not yet reviewed, and fromTransactionOverview must be set
 * before taps for it to reach navigation.
 */
package app.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.ApplicationDelegate;
import app.image.FileListUtils;
import app.image.ImageLoader;
import app.image.PageHelper;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.Board;
import app.model.EntityBase;
import app.model.File2;
import app.model.Transaction;
import app.util2.CoreFileUtils;

import com.google.android.material.textview.MaterialTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import flow.FlowData;

import java.util.ArrayList;
import java.util.List;

public class AttachmentReviewAdapter extends RecyclerView.Adapter<AttachmentReviewAdapter.AttachmentViewHolder> {

    private static final String TAG = "a";
    private Context context;
    /**
     * Only setData changes this list, and it copies the caller's elements in rather than keeping
     * the caller's list.
     */
    private List<Transaction.ReadRequirement> items  = new ArrayList<>();
    private final Transaction transaction;
    /**
     * Defaults to false and is passed unchanged into every navigation call made from a tap.
     */
    private Boolean fromTransactionOverview = false;

    public AttachmentReviewAdapter(Context context, Transaction transaction) {
        // Stable ids are off, so rows are matched by position, which fits setData redrawing the
        // whole list at once.
        super.setHasStableIds(false);
        this.context = context;
        this.transaction = transaction;
    }

    /**
     * Returns without doing anything when the board, transaction or requirement is missing, or
     * when the item is neither a BinderPage nor a File2. Otherwise it wraps the requirement in a
     * FlowData and opens the attachment view; needSendAction comes from onItemClick's review
     * check.
     */
    private void openAttachment(Context context, Board board, EntityBase item, Transaction.ReadRequirement attachment, boolean needSendAction) {
        if(board == null || transaction == null || attachment == null) {
            return;
        }
        // instanceof is false for null, so a null item also stops here.
        if (!(item instanceof BinderPage) && !(item instanceof File2)) {
            return;
        }

        FlowData flowData = new FlowData();
        flowData.setAttachment(attachment);
        Navigator.navigateToAttachmentsPageView2(context, board, transaction, item, flowData,true, true, needSendAction, this.fromTransactionOverview, true);
    }

    @Override
    public int getItemCount() {
        return itemCount();
    }

    protected int itemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Out-of-range positions return null instead of throwing; with 3 rows, position 3 or -1 gives
     * null.
     */
    public Transaction.ReadRequirement getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mx_item_transaction_review_attachments, parent, false);
        return new AttachmentViewHolder(view);
    }

    /**
     * Null input is ignored and the current rows stay. An empty list clears every row.
     */
    public void setData(List<Transaction.ReadRequirement> data) {
        Log.i(TAG, "setData: data={}", data);
        if (data != null) {
            items.clear();
            this.items.addAll(data);
            this.notifyDataSetChanged();
        }
    }

    public void setFromTransactionOverview(Boolean fromTransactionOverview) {
        this.fromTransactionOverview = fromTransactionOverview;
    }

    class AttachmentViewHolder extends BaseViewHolder {
        private final ImageView thumbnailView;
        private final TextView nameView;
        private MaterialTextView resendView;
        private ImageView reviewIcon;
        private ViewGroup reviewGroup;
        /**
         * Set on each bind. It is null when the row has no reference files.
         */
        private EntityBase currentFile;

        public AttachmentViewHolder(View itemView) {
            super(itemView, false);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            nameView = itemView.findViewById(R.id.tv_name);
            resendView = itemView.findViewById(R.id.tv_resend);
            reviewGroup = itemView.findViewById(R.id.group_review);
            reviewIcon = itemView.findViewById(R.id.iv_review);
        }

        /**
         * A File2 supplies its first page and its own name, and a BinderPage is both the page and
         * the name source. If the name is empty, the page's type label is used instead.
         */
        private void bindFile(EntityBase item) {
            currentFile = item;
            if (currentFile != null) {
                BinderPage newPage = null;
                String mName = null;

                if(item instanceof File2) {
                    File2 file = (File2) item;
                    newPage = file.getFirstPage();
                    mName = file.getName();
                } else if(item instanceof BinderPage) {
                    newPage = (BinderPage) item;
                    mName = newPage.getName();
                }
                if(TextUtils.isEmpty(mName)){
                    mName = PageHelper.getTypeLabel(newPage);
                }
                if(!TextUtils.isEmpty(mName)) {
                    nameView.setText(mName);
                } else {
                    // Always setting the text matters because recycled holders would otherwise
                    // keep the previous row's name.
                    nameView.setText("");
                }

                // For a BinderPage, newPage is the item itself, so the icon branch runs only for a
                // File2 with no first page or for another kind of item. The icon is picked from
                // the file's extension.
                File2 file = item instanceof File2 ? (File2) item : null;
                if(newPage != null) {
                    ImageLoader.loadPageImage(newPage, thumbnailView, R.drawable.ic_file_generic);
                } else {
                    int brandPlaceholder = FileListUtils.getIconResource(CoreFileUtils.getFileExtension(file));
                    thumbnailView.setImageResource(brandPlaceholder);
                }
            }
        }

        /**
         * Resets currentFile, the name and the thumbnail first, so a recycled holder never keeps
         * the previous row's file. Only the first reference file is shown, even when there are
         * several.
         */
        private void bindFirstAttachment(BinderReference ref) {
            currentFile = null;
            nameView.setText("");
            thumbnailView.setImageDrawable(null);
            if(ref != null) {
                List<EntityBase> files = ref.getReferenceFiles();
                if(files != null && !files.isEmpty()) {
                    bindFile(files.get(0));
                }
            }
        }

        @Override
        public void bind(int i) {
            Transaction.ReadRequirement attachment = getItem(i);

            // The requirement's transaction field serves both as the reference whose files are
            // shown and, through its id, as the review key below.
            bindFirstAttachment(attachment.transaction);

            // The row counts as reviewed once its transaction id is in the app-wide reviewed
            // attachment ids. The background, the resend label and the check icon all follow that state.
            if(ApplicationDelegate.getInstance().getReviewedAttachmentIds().contains(attachment.transaction.getId())) {
                reviewGroup.setBackground(ApplicationDelegate.getContext().getResources().getDrawable(R.drawable.transaction_attachment_review_send_2));
                resendView.setVisibility(View.GONE);
                reviewIcon.setVisibility(View.VISIBLE);
            }else {
                reviewGroup.setBackground(ApplicationDelegate.getContext().getResources().getDrawable(R.drawable.transaction_attachment_review_send));
                resendView.setVisibility(View.VISIBLE);
                reviewIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemClick(View view, int i) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", currentFile, transaction);
            // Looks up the row again by the click position and checks the review state at tap time
            // rather than trusting what bind saw.
            Transaction.ReadRequirement attachment = getItem(i);
            boolean hasAttached = ApplicationDelegate.getInstance().getReviewedAttachmentIds().contains(attachment.transaction.getId());
            // For example, if the id is already in the reviewed set, hasAttached is true and the
            // viewer opens without the send action.
            boolean isSend = !hasAttached;

            // A row with no reference files leaves currentFile null, so tapping it does nothing.
            if (currentFile != null && transaction != null ) {
                // A new Board is built that carries only the transaction's object id, and that is
                // all the navigation gets as the board.
                Board board = new Board();
                board.setObjectId(transaction.getObjectId());
                openAttachment(ApplicationDelegate.getContext(), board, currentFile, attachment, isSend);
            }
        }
    }

}
