/*
 * Page view for video and file pages that pairs with a DefaultMediaPresenter: on attach it hands
 * the presenter the page taken from its tag and itself as the view, and on detach it stops the
 * presenter. The presenter calls back to show or hide the progress bar on the action layer, update
 * download progress and set the thumbnail on the background layer. Playback and file viewing are
 * not done here; they are requested as event-bus notices.
 */
package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.BackgroundLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import app.events2.Notice;
import app.model.BinderPage;
import app.model.File2;

import java.util.HashMap;
import java.util.Map;

public class MediaPage extends PageView implements MediaPageView, View.OnClickListener {

    /**
     * we use background layer to show video thumbnail
     */
    private BackgroundLayer backgroundLayer;

    private ActionLayer actionLayer;

    private MediaPagePresenter presenter;

    private ImageButton playButton;

    public MediaPage(Context context) {
        super(context);
        initViews();
    }

    /**
     * The layout must hold these ids; a missing play button would fail when the listener is set.
     */
    private void initViews() {
        backgroundLayer = (BackgroundLayer) super.findViewById(R.id.background);
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        presenter = new DefaultMediaPresenter();
    }

    @Override
    public void onPageChanged(BinderPage binderPage, int status, long offset) {
        // When a page control exists but is not editing, status updates are dropped; with no page
        // control they pass.
        if (binderPage != null && page != null && presenter != null) {
            if (pageControl != null && !pageControl.isEditing()) {
                Log.w("MediaPageContainer", "onVideoStatusUpdate: video sync playing is only available for meet!");
                return;
            }
            if (binderPage == page || TextUtils.equals(binderPage.getId(), page.getId())) {
                presenter.updateVideoStatus(binderPage, status, offset);
            }
        }
    }

    /**
     * onClose shows the progress bar and onRefresh hides it, matching how the presenter brackets
     * the download.
     */
    @Override
    public void onClose() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    public void onRefresh() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    @Override
    public void onTitleChanged(String data) {
        if (backgroundLayer != null) {
            backgroundLayer.setImageURI(Uri.parse(data));
        }
    }

    /**
     * Posts notice 503 carrying the path; an event-bus subscriber does the actual playing.
     */
    @Override
    public void launchVideoPlayer(String path) {
        final Notice notice = Notice.createWithExtra(this, 503, path);
        org.greenrobot.eventbus.EventBus.getDefault().post(notice);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_media_page;
    }

    @Override
    public void onSizeChanged2(int current, int max) {
        if (actionLayer != null) {
            actionLayer.updateProgress(current, max);
        }
    }

    @Override
    public void launchFileViewer(String url, String fileName) {
        // The file viewer request goes out as notice 502 with the URL and file name under the keys
        // url and fileName.
        Map<String, String> extras = new HashMap<>();
        extras.put("url", url);
        extras.put("fileName", fileName);
        final Notice notice = Notice.createWithExtra(this, 502, extras);
        org.greenrobot.eventbus.EventBus.getDefault().post(notice);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag is either a BinderPage or a File2 whose first page is used; with neither, and no
        // page from an earlier attach, attachView throws IllegalStateException.
        final Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            page = (BinderPage) tag;
            presenter.onPageAttached(page);
        } else if (tag instanceof File2) {
            BinderPage page = ((File2) tag).getFirstPage();
            if (page != null) {
                this.page = page;
                presenter.onPageAttached(this.page);
            }
        }
        // Attaching after onPageAttached starts the download or shows the cached thumbnail.
        presenter.attachView(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play) {
            if (presenter != null) {
                presenter.playVideo();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping drops the view and ends the download retries; the next attach starts them again.
        presenter.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // report a stopped video once the page is no longer visible
        if (!isVisibleToUser) {
            if (pageControl != null && pageControl.isEditing()) {
                // Status 0 also clears the presenter's started flag, so the next status 10 opens
                // the player again; the current time is sent as the current value.
                presenter.updateVideoStatus(page, 0, System.currentTimeMillis());
            }
        }
    }
}
