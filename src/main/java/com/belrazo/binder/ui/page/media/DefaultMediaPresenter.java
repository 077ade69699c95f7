/*
 * Presenter behind a media page: once it has a page and a view, it downloads the page's background
 * file, shows progress while it arrives and passes the finished local path to the view. It also
 * turns video status updates into player launches or event-bus notices. The page, the cached local
 * path and the started flag survive onStop, which only drops the view so that later download
 * callbacks and retries do nothing.
 */
package com.belrazo.binder.ui.page.media;

import android.os.Handler;
import android.text.TextUtils;

import app.events2.Notice;
import app.model.BinderPage;
import app.model.EntityBase;
import app.util.StringUtils;

public class DefaultMediaPresenter implements MediaPagePresenter {

    private BinderPage page;
    private MediaPageView view;
    /**
     * True between a first status 10 and the next status 0; decides whether status 10 launches the
     * player or is broadcast.
     */
    private boolean videoStarted = false;
    private String localPath;

    /**
     * Needs a non-null view on entry; its callers are attachView and the retry, which checks the
     * view first.
     */
    private void loadVideo() {
        // start progress
        view.onClose();
        page.ensureBackgroundPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete2(String entityId, String resultPath) {
                if (TextUtils.isEmpty(resultPath)) {
                    // An empty result path means nothing is ready yet, so the load is retried
                    // after one second while a view is attached.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                loadVideo();
                            }
                        }
                    }, 1000);
                } else {
                    localPath = resultPath;
                    if (view != null) {
                        view.onRefresh();
                        view.onTitleChanged(resultPath);
                    }

                }
            }

            @Override
            public void onProgress(String entityId, long current, long total) {
                if (view != null) {
                    view.onSizeChanged2((int)current, (int)total);
                }
            }

            // An error only hides the progress; unlike an empty result it is not retried.
            @Override
            public void onError10(String entityId, int errCode, String errMsg) {
                if (view != null) {
                    // hide progress
                    view.onRefresh();
                }
            }
        });
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        view = null;
    }

    @Override
    public void onPageAttached(BinderPage page) {
        this.page = page;
    }

    @Override
    public void updateVideoStatus(BinderPage binderPage, int status, long current) {
        if (binderPage == null || page == null) {
            return;
        }

        // A status for the same page instance or for any page with the same id counts. Traced:
        // statuses 10, 10, 0, 10 launch the player, post a notice, post and reset, then launch
        // again.
        if (binderPage == page || TextUtils.equals(binderPage.getId(), page.getId())) {
            if (status == 10) {
                if (!videoStarted) {
                    videoStarted = true;

                    // launch video player
                    playVideo();
                    return;
                }
            } else if (status == 0) {
                videoStarted = false;
            }

            Notice notice = Notice.createWithRange(current, 505, status, 0);
            org.greenrobot.eventbus.EventBus.getDefault().post(notice);
        }
    }

    @Override
    public void attachView(MediaPageView v) {
        if (page == null) {
            throw new IllegalStateException();
        }

        view = v;
        // A path cached from an earlier attach is shown at once without downloading again.
        if (StringUtils.isEmpty(localPath)) {
            loadVideo();
        } else {
            view.onTitleChanged(localPath);
        }
    }

    @Override
    public void playVideo() {
        if (page != null) {
            final String path = page.getVectorUrl();
            // Types 30 and 70 open the vector URL in a file viewer and type 40 opens it in the
            // video player; any other type does nothing.
            switch (page.getPageType()) {
                case 30:
                case 70:
                    view.launchFileViewer(path, page.getVectorResourceName());
                    break;
                case 40:
                    view.launchVideoPlayer(path);
                    break;
                default:
                    break;
            }
        }
    }
}
