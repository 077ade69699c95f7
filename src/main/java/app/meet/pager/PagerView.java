package app.meet.pager;

import android.graphics.RectF;
import android.net.Uri;

import chat.ChatListener;
import app.meet.pager2.SharingPageFragment;
import app.model.BinderPage;
import app.model.EntityNode;
import app.model.File2;
import app.model.TreeEntity;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetPager;

import java.util.List;
import java.util.Map;

/**
 * The interface controls the Meet Pager view.
 */
public interface PagerView extends MeetPager
{
    /**
     * Callback without a result.
     */
    interface ActionCallback
    {
        /**
         * Signals completion only; no result or error is carried.
         */
        void onDone();
    }
    /////////////////////////////////////////////////////////////////////
    //
    // Interface to be a listener to the PagerView
    //
    /////////////////////////////////////////////////////////////////////
    /**
     * Listener for pager view events.
     */
    interface PagerViewListener {

        void onPagerReady();

        void onPagerClosed(MeetPager page);

        void onPageSelected(MeetPager page);

        void onPageClosed(MeetPager page);

        /**
         * @param rect - the drawing area.
         */
        void onPageDrawn(MeetPager page, RectF rect, app.config.ElementType2 fontType, boolean testMode);

        void onItemAdded(MeetPager page, final Object item);

        void onItemRemoved(MeetPager page, Object item);
    };

    void setViewerListener(PagerViewListener listener);

    /**
     * The callback receives whether pages are currently being shared.
     */
    void queryPageSharing(final MeetCallback<Boolean> callback);

    void selectPageForPageAlbum(BinderPage page, final MeetCallback<Void> callback);

    /**
     * Registered fragments are removed with removeListener; pair each add with a remove.
     */
    void addListener(SharingPageFragment listener);

    void addFiles(String type, List<File2> fileList, MeetCallback<Void> callback);
    void createNote(String noteId, String binderId, long size, long count, String title, Map<String, String> info, MeetCallback<Void> callback);
    void clearAll(MeetCallback<Void> callback);

    void renameFile(String oldStr, String newStr, MeetCallback<Void> callback);
    void uploadFile(Uri uri, String str, MeetCallback<Void> callback);

    void renamePage(String binderId, String pageId, MeetCallback<Void> callback);
    void insertPage(EntityNode entity, TreeEntity file, MeetCallback<Void> callback);
    /**
     * Moves a page from the old page number to the new one within the given binder.
     */
    void movePage(long oldPageNO, long pageNO, String binderId, MeetCallback<Void> callback);
    void removeListener(SharingPageFragment listener);
    void setPageViewport(ChatListener listener);
    void sharePages(MeetCallback<Void> callback);
}
