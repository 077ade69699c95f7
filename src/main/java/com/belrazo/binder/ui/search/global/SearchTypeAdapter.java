/*
 * Lists the result types a user may search, either as titles with a selected state (layout type 1)
 * or as rows with an icon and label (any other layout type). buildTypes chooses the entries from
 * the board, the current user and capability checks, in the same order and under the same rules as
 * the result tabs. Each tap hands the entry's type string to OnTypeSelectedListener. With layout
 * type 1 a tap also moves the selection, kept as an index in selectedPosition, and rebinds every
 * row.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.model.Board;
import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.List;

public class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.TypeViewHolder> {
    private Context context;
    /**
     * 1 selects the title layout with selection and margins; any other value selects the
     * icon-and-label layout. It is also returned as the view type.
     */
    private int layoutType;
    private List<SearchTypeItem> types = new ArrayList<>();
    private OnTypeSelectedListener typeSelectedListener;
    /**
     * Index of the selected title with layout type 1; starts at the first entry.
     */
    private int selectedPosition = 0;

    public SearchTypeAdapter(Context context, int layoutType) {
        this.context = context;
        this.layoutType = layoutType;
    }

    @Override
    public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
        SearchTypeItem item = types.get(position);
        if (layoutType == 1) {
            holder.titleView.setText(item.getTitle());
            // The position is kept as the view tag so the click handler can read which row was
            // tapped.
            holder.itemView.setTag(position);
            holder.titleView.setSelected(selectedPosition == position);
            // With 8 dp as a and 16 dp as b: the first row gets left b and right 0, a middle row
            // gets left a and right 0, and the last of several rows gets left a and right b. A
            // single row gets left b and no right margin, and top and bottom are a on every row.
            int marginLeft, marginRight;
            int marginTop = UIDeviceHelper.dpToPx(context, 8);
            int marginBottom = UIDeviceHelper.dpToPx(context, 8);
            int margin = UIDeviceHelper.dpToPx(context, 16);
            marginLeft = margin;
            marginRight = 0;
            if (position != 0) {
                if (position == getItemCount() - 1) {
                    marginRight = margin;
                }
                marginLeft = marginTop;
            }
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
            // The cast needs the title's parent to be a LinearLayout; the margins are set on the
            // existing params object.
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

            holder.itemView.setOnClickListener(view -> onTypeSelectedInBar(item, view));
        } else {
            holder.iconView.setImageResource(item.getIconRes());
            holder.labelView.setText(item.getTitle());

            holder.itemView.setOnClickListener(view -> onTypeSelectedInList(item, view));
        }
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @NonNull
    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (layoutType == 1) {
            // Inflated with no parent, so layout_ attributes on the root of this layout are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_type, null);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_search_type_item, parent, false);
        }
        return new TypeViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for the whole adapter, so holders of the two layouts never mix in one
        // list.
        return layoutType;
    }

    /**
     * Adds entries to the current list without clearing it, so each call appends another set.
     * Example: in a search inside one binder where hasCapabilityBit1 is false and the board's
     * isAcd() is true, only Messages is added.
     */
    public void buildTypes(Board board) {
        types.add(
                new SearchTypeItem(ApplicationDelegate.getString2(R.string.Messages),
                        R.drawable.ic_search_messages, "search_type_message"));

        boolean isFromBinderSearch = board != null;
        if (!isFromBinderSearch || MeetFeatureConfig.hasCapabilityBit1()) {
            types.add(
                    new SearchTypeItem(ApplicationDelegate.getString2(R.string.Files),
                            R.drawable.ic_search_files, "search_type_files"));
        }

        boolean hasPaidPlan = MepCoreManager.getInstance().getBoardManager().isMeetingEnabled();
        if (!(board != null && board.isAcd())
                && !MepCoreManager.getInstance().getUserManager().getCurrentUser().isHideActionEntries()
                && (!isFromBinderSearch || MeetFeatureConfig.hasCapabilityBit2())) {
            types.add(
                    new SearchTypeItem(ApplicationDelegate.getString2(R.string.Actions),
                            R.drawable.ic_search_todos, "search_type_actions"));
        }

        if (hasPaidPlan && board == null) {
            types.add(
                    new SearchTypeItem(ApplicationDelegate.getString2(R.string.Meetings),
                            R.drawable.ic_search_meetings, "search_type_meetings"));
        }

        if (!isFromBinderSearch) {
            types.add(
                    new SearchTypeItem(ApplicationDelegate.getString2(R.string.Workspaces),
                            R.drawable.ic_search_workspaces, "search_type_workspace"));
        }

        notifyDataSetChanged();
    }

    private void onTypeSelectedInBar(SearchTypeItem item, View view) {
        // The tag set in onBindViewHolder gives the tapped row's position; rebinding all rows
        // moves the selected state to it.
        selectedPosition = (int) view.getTag();
        notifyDataSetChanged();
        if (typeSelectedListener != null) {
            typeSelectedListener.onTypeSelected(item.getType());
        }
    }

    /**
     * The icon-and-label layout keeps no selection; it only forwards the type.
     */
    private void onTypeSelectedInList(SearchTypeItem item, View view) {
        if (typeSelectedListener != null) {
            typeSelectedListener.onTypeSelected(item.getType());
        }
    }

    public void setTypeSelectedListener(OnTypeSelectedListener typeSelectedListener) {
        this.typeSelectedListener = typeSelectedListener;
    }

    /**
     * Holds a shown title, an icon resource and the type string passed to the listener; there are
     * no setters.
     */
    class SearchTypeItem {
        private String title;
        private int iconRes;
        private String type;

        public SearchTypeItem(String title, int iconRes, String type) {
            this.title = title;
            this.iconRes = iconRes;
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Looks up the views of both layouts; ids absent from the inflated layout leave their fields
     * null, and each bind branch uses only the fields of its own layout.
     */
    class TypeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        TextView labelView;

        public TypeViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_text);
            iconView = itemView.findViewById(R.id.search_type_icon);
            // setForceDarkAllowed exists from Android 10 (Q); turning it off keeps forced dark
            // mode from recoloring the icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (iconView != null) {
                    iconView.setForceDarkAllowed(false);
                }
            }
            labelView = itemView.findViewById(R.id.search_type_title);
        }
    }

    /**
     * Receives the type string, such as search_type_files, of the tapped entry.
     */
    interface OnTypeSelectedListener {
        void onTypeSelected(String type);
    }
}
