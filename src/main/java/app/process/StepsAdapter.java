/*
 * Feeds a RecyclerView with one row per transaction step, showing the assignee's avatar, fallback
 * name and display id, plus a check or cross icon for approved or declined steps. setSteps
 * replaces the whole backing list and asks for a full rebind; rows are inflated from one layout
 * and their child views are looked up once, in the holder.
 */
package app.process;

import app.common.MeetUiUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.BoardUserGroup;
import app.model.Transaction;

import java.util.ArrayList;
import java.util.Collection;

import app.image.UserNames;

final class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepViewHolder>
{
    /**
     * Owned list; setSteps clears and refills it, so later changes to the caller's collection do
     * not reach the rows.
     */
    private final ArrayList<Transaction.Step> items = new ArrayList<>();

    StepsAdapter() {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull StepViewHolder holder, int position)
    {
        Transaction.Step item = items.get(position);
        BoardUserGroup assignee = item.getAssignee();
        String email = MeetUiUtil.getDisplayId(assignee);

        int status = item.getStatus();

        CoverLoader.showUserAvatarFor(holder.avatarView, item.getAssignee(), false);
        holder.titleView.setText(UserNames.getFallbackUserName(assignee));
        holder.subtitleView.setText(email);

        // 20 approved, 30 declined
        if (20 == status) {
            holder.actionView.setImageResource(R.drawable.ic_checkmark);
            holder.actionView.setVisibility(View.VISIBLE);
        } else if (30 == status) {
            holder.actionView.setImageResource(R.drawable.ic_closemark);
            holder.actionView.setVisibility(View.VISIBLE);
        } else {
            // Recycled holders may still carry an icon from an earlier row, so this branch must
            // hide it; INVISIBLE rather than GONE keeps the icon's space so row text stays
            // aligned.
            holder.actionView.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public StepViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView adds the row itself.
        final View view = inflater.inflate(R.layout.layout_transaction_group_steps_item, parent, false);
        return new StepViewHolder(view);
    }

    void setSteps(Collection<Transaction.Step> steps) {
        items.clear();
        items.addAll(steps);
        // Signals a full data change, so every visible row rebinds whichever steps changed.
        notifyDataSetChanged();
    }

    static class StepViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView avatarView;
        final TextView titleView;
        final TextView subtitleView;
        final ImageView actionView;


        StepViewHolder(@NonNull View itemView)
        {
            super(itemView);
            avatarView = itemView.findViewById(R.id.step_assignee_avatar);
            titleView = itemView.findViewById(R.id.step_assignee_title);
            subtitleView = itemView.findViewById(R.id.step_assignee_subtitle);
            actionView = itemView.findViewById(R.id.step_assignee_action);
        }

    }

}
