/*
 * Shows live meeting chat entries as four kinds of row. getItemViewType picks text or file by
 * rosterType and a host or non-host sender; createView inflates the matching layout and stores a
 * ViewHolder as its tag; bindView fills that holder through bindRow. File rows carry a File2 in
 * the download button's tag, and onClick hands it to the ChatItemListener. Download permission is
 * decided once in the constructor, and avatars missing from the cache are fetched, with the list
 * refreshed when they arrive.
 */
package app.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.EntityBase;
import app.model.FileEntity;
import app.model.File2;
import app.model.SessionRoster;

import app.image.AvatarUtils;
import app.image.DateTextFormatter;

import app.collab.MepCoreManager;

import app.core2.ApplicationDelegate;
import app.feed.model.ContactInfo;
import meet.config.MeetFeatureConfig;
import theme.ThemeColors;

public class LiveChatAdapter extends BaseItemAdapter<FileEntity> implements View.OnClickListener {

    private ChatItemListener listener;
    private Context appContext;
    /**
     * Stays true when there is no board manager; otherwise both the feature config and the board
     * manager must allow downloads. It is never recomputed after construction.
     */
    boolean canDownload = true;

    public LiveChatAdapter(Context context, ChatItemListener listener) {
        super(context);
        this.appContext = context;
        this.listener = listener;
        if(MepCoreManager.getInstance().getBoardManager() != null)
            canDownload = MeetFeatureConfig.isDownloadAllowed() && MepCoreManager.getInstance().getBoardManager().canDownloadFiles();
    }

    private void notifyDownload(File2 file) {
        // listener may be null, in which case download clicks are dropped.
        if (listener != null) {
            listener.onDownload(file);
        }
    }

    /**
     * Bind the talk data to talk view.
     */
    private void bindRow(ViewHolder viewHolder, FileEntity file, boolean showRosterName) {
        if (file == null) return;
        // rosterType 1 is a text message; every other type is shown as a file row.
        if (file.getRosterType() == 1) {
            if (viewHolder.talkContent != null) {
                viewHolder.talkContent.setText(file.getText());
            }
        } else {
            if (viewHolder.fileName != null) {
                viewHolder.fileName.setText(file.getDisplayName());
            }
            if (viewHolder.downloadButton != null) {
                SessionRoster localRoster = LiveMeetManager.getInstance().getHostRoster();
                // The button appears only when downloads are allowed and the host roster from
                // LiveMeetManager exists and reports isHost; otherwise it is removed from the
                // layout with GONE.
                if (canDownload && localRoster != null && localRoster.isHost()) {
                    viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    // Only the object id and the id are copied; onClick reads this File2 back from
                    // the tag.
                    File2 f = new File2();
                    f.setObjectId(file.getObjectId());
                    f.setId(file.getId());
                    viewHolder.downloadButton.setTag(f);
                } else {
                    viewHolder.downloadButton.setVisibility(View.GONE);
                }
            }
        }

        // The cast requires every roster on these entries to be a SessionRoster; null passes
        // through and is handled below.
        SessionRoster roster = (SessionRoster) file.getRoster();

        if (viewHolder.actorName != null) {
            // Shows name and time for types 1 and 3 with a known sender, time alone otherwise.
            if (showRosterName) {
                if (roster != null) {
                    // Formats the x_dash_x string from the sender name and the local creation
                    // time.
                    viewHolder.actorName.setText(ApplicationDelegate.getFormattedString(R.string.x_dash_x, roster.getName(),
                            DateTextFormatter.formatDateTimeLocal(file.getCreatedTime())));
                } else {
                    viewHolder.actorName.setText(DateTextFormatter.formatDateTimeLocal(file.getCreatedTime()));
                }
            } else {
                viewHolder.actorName.setText(DateTextFormatter.formatDateTimeLocal(file.getCreatedTime()));
            }
        }

        String avatarPath = null;
        if (roster != null) {
            // With no avatar URL, AvatarUtils.getAvatarUri supplies the path. With a URL, the
            // cached file path is used; if it is absent, a download starts, and its completion
            // calls notifyDataSetChanged so that this row binds again and finds the cached path.
            if(TextUtils.isEmpty(roster.getAvatarUrl())) {
                Uri avatar = AvatarUtils.getAvatarUri(roster);
                if(avatar != null) {
                    avatarPath = avatar.toString();
                }
            } else {
                avatarPath = AvatarUtils.getCachedAvatarPath(roster);
                if (TextUtils.isEmpty(avatarPath)) {
                    AvatarUtils.downloadAvatar(roster, new EntityBase.OnDownloadListener() {

                        @Override
                        public void onProgress(String savedPath, long progress, long total) {
                        }

                        @Override
                        public void onError10(String savedPath, int errCode, String errMsg) {
                            // Failures are only logged, and no refresh is triggered.
                            Log.e("LiveChatAdapter", "downloadAvatar errorCode={}, message={}", errCode, errMsg);
                        }

                        @Override
                        public void onComplete2(String savedPath, String source) {
                            // Rebinds every visible row, not only the row that started the
                            // download.
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        if (viewHolder.avatar != null) {
            // tag the roster and show its avatar
            viewHolder.avatar.setTag(roster);
            viewHolder.avatar.showAvatar(avatarPath, ContactInfo.buildDisplayName(roster));
            viewHolder.avatar.setIndicatorVisible(false);
        }

    }

    @Override
    protected void bindView(View view, Context context, int position) {
        FileEntity item = super.getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        int viewType = getItemViewType(position);
        // Sender names are shown for types 1 and 3, which are the non-host rows and the fallback
        // type.
        bindRow(holder, item, viewType == 1 || viewType == 3);
    }

    /**
     * Calculate the view type depends on its data.
     */
    @Override
    public int getItemViewType(int position) {
        // 0 is host text, 1 non-host text, 2 host file and 3 non-host file; for example, a file
        // from a non-host sender gives 3. A null item or roster falls back to 1.
        FileEntity item = getItem(position);
        if (item != null) {
            MeetParticipant roster = item.getRoster();
            if (roster != null) {
                if (item.getRosterType() == 1) {
                    boolean talkMsgFromHost = roster.isHost();
                    return talkMsgFromHost ? 0 : 1;
                } else {
                    return roster.isHost() ? 2
                            : 3;
                }
            }
        }

        return 1;
    }

    /**
     * total 4 view types.
     */
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 to 3, because the list keeps recycled
        // rows separately per type.
        return 4;
    }

    @Override
    protected View createView(Context context, int position, ViewGroup container, int viewType) {
        // The viewType argument is replaced by a type recomputed from the position, so the layout
        // always follows the item's current data.
        viewType = getItemViewType(position);
        View view = null;
        ViewHolder viewHolder = new ViewHolder();

        // Each radii array below holds four x,y pairs in top-left, top-right, bottom-right,
        // bottom-left order. Non-host rows (1 and 3) square the bottom-left corner, and host rows
        // (0 and 2) square the bottom-right corner.
        float radius = context.getResources().getDimension(R.dimen.chat_bubble_radius);

        switch (viewType) {
            case 1:
                RelativeLayout talkFromView = (RelativeLayout) RelativeLayout.inflate(container.getContext(), R.layout.row_live_chat_talk_from, null);
                viewHolder.actorName = talkFromView.findViewById(R.id.tv_actor_name);
                viewHolder.talkContent = talkFromView.findViewById(R.id.tv_talk_content_flex);
                viewHolder.talkContent.setTextColor(context.getResources().getColor(R.color.color_black));
                viewHolder.talkContent.setMaxWidth(appContext.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                viewHolder.avatar = talkFromView.findViewById(R.id.avatar);
                GradientDrawable tFromBg = (GradientDrawable) talkFromView.findViewById(R.id.layout_talk_content).getBackground();
                tFromBg.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, 0, 0});
                view = talkFromView;
                break;
            case 0:
                RelativeLayout talkToView = (RelativeLayout) RelativeLayout.inflate(container.getContext(), R.layout.row_live_chat_talk_to, null);
                viewHolder.actorName = talkToView.findViewById(R.id.tv_actor_name);
                viewHolder.talkContent = talkToView.findViewById(R.id.tv_talk_content_flex);
                viewHolder.talkContent.setTextColor(context.getResources().getColor(R.color.color_black));
                // Host text rows do not make links clickable.
                viewHolder.talkContent.setLinkClickable(false);
                viewHolder.talkContent.setMaxWidth(appContext.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                viewHolder.avatar = talkToView.findViewById(R.id.avatar);
                GradientDrawable tToBg = (GradientDrawable) talkToView.findViewById(R.id.layout_talk_content).getBackground();
                // Host text bubbles get a 1 px grey border around the background.
                tToBg.setStroke(1, context.getResources().getColor(R.color.mxGrey20));
                tToBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, radius, radius});
                view = talkToView;
                break;
            case 3:
                RelativeLayout fileFromView = (RelativeLayout) RelativeLayout.inflate(container.getContext(), R.layout.row_live_chat_file_from, null);
                viewHolder.actorName = fileFromView.findViewById(R.id.tv_actor_name);
                viewHolder.actorName.setTextColor(Color.BLACK);
                viewHolder.fileName = fileFromView.findViewById(R.id.tv_file_name);
                viewHolder.avatar = fileFromView.findViewById(R.id.avatar);
                viewHolder.fileName.setTextColor(ThemeColors.getColor(viewHolder.fileName, R.attr.colorOnSurface));
                viewHolder.downloadButton = fileFromView.findViewById(R.id.iv_download);
                // The adapter itself handles download clicks for both file layouts and dispatches
                // on the view id in onClick.
                viewHolder.downloadButton.setOnClickListener(this);
                GradientDrawable fFromBg = (GradientDrawable) fileFromView.findViewById(R.id.layout_talk_content).getBackground();
                fFromBg.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, 0, 0});
                view = fileFromView;
                break;
            case 2:
                RelativeLayout fileToView = (RelativeLayout) RelativeLayout.inflate(container.getContext(), R.layout.row_live_chat_file_to, null);
                viewHolder.actorName = fileToView.findViewById(R.id.tv_actor_name);
                viewHolder.fileName = fileToView.findViewById(R.id.tv_file_name);
                viewHolder.avatar = fileToView.findViewById(R.id.avatar);
                viewHolder.fileName.setTextColor(ThemeColors.getColor(viewHolder.fileName, R.attr.colorOnSurface));
                viewHolder.downloadButton = fileToView.findViewById(R.id.iv_download);
                viewHolder.downloadButton.setOnClickListener(this);
                GradientDrawable fToBg = (GradientDrawable) fileToView.findViewById(R.id.layout_talk_content).getBackground();
                // Host file bubbles get a white fill and the same 1 px grey border.
                fToBg.setColor(context.getResources().getColor(R.color.white));
                fToBg.setStroke(1, context.getResources().getColor(R.color.mxGrey20));
                fToBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, radius, radius});
                view = fileToView;
                break;
        }
        // view stays null only for a type outside 0 to 3, which getItemViewType never returns.
        if (view != null) {
            view.setTag(viewHolder);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the download icon registers this listener, and the id check keeps other views out;
        // the icon's tag is the File2 set in bindRow.
        if (view.getId() == R.id.iv_download) {
            File2 file = (File2) view.getTag();
            notifyDownload(file);
        }
    }

    public interface ChatItemListener {
        void onDownload(File2 file);
    }

    private static class ViewHolder {
        /**
         * Text layouts fill actorName, talkContent and avatar; file layouts fill actorName,
         * fileName, downloadButton and avatar, which is why bindRow null-checks each view.
         */
        public TextView actorName;
        TextView fileName;
        ImageView downloadButton;
        FlexibleRichTextView talkContent;
        MXAvatarImageView avatar;
    }

}
