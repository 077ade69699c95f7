/*
 * Shows one feed's details as a passive view: the fragment reads the ActionItem from its
 * arguments, hands it to an IconPresenter in onCreate, and the presenter fills the screen through
 * the IconView setters. Views are looked up in onViewCreated before the presenter is attached, so
 * setter calls find their fields in place. The presenter is detached when the view is destroyed
 * and torn down with the fragment. Each setter hides its view when it has no value.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitem.ActionItem;
import app.core2.ApplicationDelegate;
import app.mvp.MxFragment;
import app.board.presenter.IconPresenter;
import app.board.presenter.IconView;
import app.image.DateTextFormatter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.webnote.MXWebView;
import com.belrazo.mepsdk.R;

import java.util.List;

public class GeneralFeedDetailFragment extends MxFragment implements IconView {

    private ImageView coverView;
    private TextView postTimeView;
    private TextView titleView;
    private TextView authorView;
    private MXWebView webView;
    private TextView categoryView;
    private TextView subtitleView;

    private IconPresenter presenter;

    /**
     * Returns null when the fragment was created without arguments; otherwise returns the item
     * newInstance stored under "data", which may itself be null.
     */
    private ActionItem getFeed() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("data");
    }

    static Fragment newInstance(ActionItem feed) {
        Bundle args = new Bundle();
        args.putParcelable("data", feed);
        Fragment fragment = new GeneralFeedDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setSubtitle(String subtitle) {
        // Empty or null text hides the category line; the text is still set, so an empty value
        // also clears old content.
        categoryView.setVisibility(!TextUtils.isEmpty(subtitle) ? View.VISIBLE : View.GONE);
        categoryView.setText(subtitle);
    }

    @Override
    public void setDescription(String description) {
        authorView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(description)) {
            // The value is formatted into the author string resource and set only when non-empty;
            // an empty value hides the view but leaves its old text.
            authorView.setText(getString(R.string.general_feed_author, description));
        }
    }

    @Override
    public void setTimestamp(long timestamp) {
        // A timestamp of zero counts as absent and hides the line, though it is still formatted
        // and set.
        postTimeView.setVisibility(timestamp != 0 ? View.VISIBLE : View.GONE);
        postTimeView.setText(DateTextFormatter.formatDateOnly(timestamp));
    }

    @Override
    public void setTitle(String title) {
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    public void setUrl(String url) {
        subtitleView.setVisibility(!TextUtils.isEmpty(url) ? View.VISIBLE : View.GONE);
        subtitleView.setText(url);
    }

    @Override
    public void setMembers(List<ActionItem.KeyValue> membersName, String activeUsers) {
        // Each member becomes an escaped span of key, colon and bold value followed by a line
        // break, all inside one paragraph; for example key Role and value Owner show as "Role:
        // Owner" with Owner in bold. A null key or value is printed as the text null by
        // String.valueOf. The activeUsers text is appended unescaped after the paragraph.
        StringBuffer sb = new StringBuffer(100);
        if (membersName != null && !membersName.isEmpty()) {
            sb.append("<p>");
            for (ActionItem.KeyValue member : membersName) {
                sb.append("<span>")
                .append(TextUtils.htmlEncode(String.valueOf(member.getKeyName())))
                .append(": ").append("<b>")
                .append(TextUtils.htmlEncode(String.valueOf(member.getKeyValue())))
                .append("</b>")
                .append("</span></br>");
            }
            sb.append("</p>");
        }
        if (!TextUtils.isEmpty(activeUsers)) {
            sb.append(activeUsers);
        }
        // With no members and no active users the buffer stays empty, and the web view is hidden
        // rather than loaded.
        webView.setVisibility(TextUtils.isEmpty(sb) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(sb)) {
            webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        }
    }

    @Override
    public void setIcon(String iconPath) {
        // Glide is bound to the application context, and the placeholder shows both while loading
        // and when the load fails.
        com.bumptech.glide.Glide.with(ApplicationDelegate.getContext())
            .load(iconPath)
            .placeholder(R.drawable.general_feed_placeholder)
            .error(R.drawable.general_feed_placeholder)
            .into(coverView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new IconPresenter();

        ActionItem feed = getFeed();
        presenter.setData(feed);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_general_feed_detail, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {

        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverView = view.findViewById(R.id.iv_cover);
        postTimeView = view.findViewById(R.id.tv_post_time);
        titleView = view.findViewById(R.id.tv_title);
        authorView = view.findViewById(R.id.tv_creator);
        webView = view.findViewById(R.id.webview);
        categoryView = view.findViewById(R.id.tv_category);
        subtitleView = view.findViewById(R.id.tv_subtitle);

        // Attached only after every view field is assigned, since the presenter's setter calls
        // write straight into these fields.
        presenter.attachView(this);
    }
}
