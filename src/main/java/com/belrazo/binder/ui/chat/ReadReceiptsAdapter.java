/*
 * Splits a list of receipt states into a "Read by" section and an "Unread" section and binds them
 * as a grouped list of headers and rows. setReceipts and updateReceipt both rebuild the sections
 * from the shared receipts list, so each section holds the same ItemState objects the caller
 * passed in. Group 0 is always the read section and group 1 the unread one, and both the header
 * tint and whether a row shows a time depend on that order. setFeed supplies the board used when
 * formatting member names.
 */
package com.belrazo.binder.ui.chat;

import app.binder.BinderService;
import app.branding.BrandingManager;
import app.core2.ApplicationDelegate;
import app.image.AvatarUtils;
import app.image.DateTextFormatter;
import app.image.UserNames;
import app.model.Board;
import app.model.BoardUserGroup;

import theme.ThemeColors;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.participant.GroupedAdapter;
import com.belrazo.binder.ui.meet.participant.ParticipantViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class ReadReceiptsAdapter extends GroupedAdapter {

    /**
     * Source list owned by the caller; the sections are derived from it and must be rebuilt after
     * it changes.
     */
    private List<BinderService.ItemState> receipts;
    private List<Section> sections = new ArrayList<>();
    private Board feed;

    public ReadReceiptsAdapter(Context context) {
        super(context);
    }

    /**
     * A version above zero counts as read, and zero or below as unread. For example, versions 5, 0
     * and 12 give a read section holding 5 and 12 and an unread section holding 0. Both sections
     * are added even when empty, so after the first build getGroupCount is 2; before any build it
     * is 0.
     */
    private void buildSections() {
        sections.clear();
        List<BinderService.ItemState> readReceipts = new ArrayList<>();
        List<BinderService.ItemState> unReadReceipts = new ArrayList<>();
        if (receipts != null && receipts.size() > 0) {
            for (BinderService.ItemState it : receipts) {
                if (it.version > 0) {
                    readReceipts.add(it);
                } else {
                    unReadReceipts.add(it);
                }
            }
        }
        Section setReceipts = new Section(ApplicationDelegate.getString2(R.string.Read_by), readReceipts);
        Section unSetReceipts = new Section(ApplicationDelegate.getString2(R.string.Unread), unReadReceipts);
        sections.add(setReceipts);
        sections.add(unSetReceipts);
    }

    @Override
    public int getFooterLayout(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<BinderService.ItemState> receipts = sections.get(groupPosition).getItems();
        return receipts == null ? 0 : receipts.size();
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    /**
     * An empty section gets no header, and with no children it shows nothing at all.
     */
    @Override
    public boolean hasHeader(int groupPosition) {
        Section section = sections.get(groupPosition);
        return section.getItems().size() != 0;
    }

    @Override
    public int getHeaderLayout(int groupPosition) {
        return R.layout.row_read_receipts_header;
    }

    @Override
    public int getChildLayout(int i) {
        return R.layout.row_read_receipts_child;
    }

    @Override
    public void onBindChildViewHolder(ParticipantViewHolder holder, int groupPosition, int childPosition) {
        Section section = sections.get(groupPosition);
        BinderService.ItemState itemState = section.getItems().get(childPosition);
        BoardUserGroup user = itemState.item;
        MXAvatarImageView avatar = (MXAvatarImageView) holder.findView(R.id.read_receipts_avatar);
        avatar.showAvatarUrl(AvatarUtils.getAvatarPath(user), UserNames.buildInitials(user.getFirstName(), user.getLastName()));
        TextView nameText = (TextView) holder.findView(R.id.read_receipts_name);
        nameText.setText(UserNames.getContactInitialsInBinder(user, feed));
        TextView tvReadTime = (TextView) holder.findView(R.id.read_receipts_time);
        // Type 1 marks the read section, the only rows that show a time; the state's version is
        // what gets passed to the date formatters.
        int type = getChildViewType(groupPosition, childPosition);
        if (type == 1) {
            tvReadTime.setVisibility(View.VISIBLE);
            // Pinned states get an absolute date, while others get an age measured from
            // System.currentTimeMillis().
            if (itemState.isPinned) {
                tvReadTime.setText(DateTextFormatter.formatSmartDateOptional(itemState.version, false));
            } else {
                tvReadTime.setText(DateTextFormatter.formatDaysAgo(System.currentTimeMillis(), itemState.version));
            }
        } else {
            tvReadTime.setVisibility(View.GONE);
        }
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // Types follow the fixed section order from buildSections; any other group falls back to
        // the base class.
        if (groupPosition == 0) {
            return 1;
        } else if (groupPosition == 1) {
            return 2;
        } else {
            return super.getChildViewType(groupPosition, childPosition);
        }
    }

    @Override
    public void onBindFooterViewHolder(ParticipantViewHolder holder, int groupPosition) {
    }

    @Override
    public void onBindHeaderViewHolder(ParticipantViewHolder holder, int groupPosition) {
        Section section = sections.get(groupPosition);
        ImageView imageView = (ImageView) holder.findView(R.id.read_receipts_header_icon);
        TextView nameView = (TextView) holder.findView(R.id.read_receipts_header_name);
        if (nameView != null) {
            nameView.setText(section.getTitle());
        }
        if (imageView != null) {
            // Both sections use the same drawable and differ only in tint.
            int color = R.drawable.unread_status;
            imageView.setImageResource(color);
            int tintColor;
            if (groupPosition == 0) {
                tintColor = BrandingManager.getInstance().getActionColor(context);
            }else {
                tintColor = ThemeColors.getColor(imageView, R.attr.colorOnSurfaceVariant);
            }
            // Multiplying by black zeroes the icon's colours, and adding the tint turns every
            // pixel into that colour with its alpha kept, so only the drawable's shape shows.
            // Group 0 takes the branding action colour and group 1 the theme's onSurfaceVariant
            // colour.
            LightingColorFilter filter = new LightingColorFilter(Color.BLACK, tintColor);
            imageView.setColorFilter(filter);
        }
    }

    /**
     * Matches by member id and writes a new read time into the existing state object, so the
     * rebuilt split moves it between sections. Only the first match is updated. A receipt whose id
     * is not in the list is not added, but the sections are still rebuilt and the list refreshed,
     * as they also are when the list is null or empty.
     */
    public void updateReceipt(BinderService.ItemState receipt) {
        if (receipts != null && receipts.size() > 0) {
            for (BinderService.ItemState it : receipts) {
                if (it.item.getId().equals(receipt.item.getId())) {
                    // Nothing to refresh when the read time is unchanged
                    if (it.version == receipt.version) {
                        return;
                    }
                    it.version = receipt.version;
                    break;
                }
            }
        }
        buildSections();
        notifyDataChanged();
    }

    public void setFeed(Board feed) {
        this.feed = feed;
    }

    /**
     * Rebuilds the sections but does not refresh the view; the caller must call notifyDataChanged
     * afterwards, as showReceipts does.
     */
    public void setReceipts(List<BinderService.ItemState> receipts) {
        this.receipts = receipts;
        buildSections();
    }

    /**
     * Title and item list for one group; buildSections always gives it a non-null list.
     */
    static class Section {

        private String title;
        private List<BinderService.ItemState> items;

        public Section(String title, List<BinderService.ItemState> items) {
            this.title = title;
            this.items = items;
        }

        public List<BinderService.ItemState> getItems() {
            return items;
        }

        public String getTitle() {
            return title;
        }
    }
}
