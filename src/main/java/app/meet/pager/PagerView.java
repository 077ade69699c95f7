package app.meet.pager;

import android.graphics.RectF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import chat.ChatListener;
import app.meet.pager2.SharingPageFragment;
import app.model.BinderPage;
import app.model.EntityNode;
import app.model.File2;
import app.model.TreeEntity;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.FilePresentingComponent;

import java.util.List;
import java.util.Map;

/**
 * The interface controls the Meet Pager view.
 */
public interface PagerView extends FilePresentingComponent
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

        void onPagerClosed(FilePresentingComponent page);

        void onPageSelected(FilePresentingComponent page);

        void onPageClosed(FilePresentingComponent page);

        /**
         * @param rect - the drawing area.
         */
        void onPageDrawn(FilePresentingComponent page, RectF rect, app.config.ElementType2 fontType, boolean testMode);

        void onItemAdded(FilePresentingComponent page, final Object item);

        void onItemRemoved(FilePresentingComponent page, Object item);
    };

    // The component's API (FilePresentingProviderImpl implements it; LiveMeetManager, the meeting
    // screens and SharingPageFragment call it).

    /** The annotation tools of the shared page. */
    AnnotationPresenter getToolProvider();

    void setFilePresentingEventListener(PagerViewListener listener);

    void setChatContentFilteredListener(ChatListener listener);

    /**
     * Registered fragments are removed with removeListener; pair each add with a remove.
     */
    void addListener(SharingPageFragment listener);

    void removeListener(SharingPageFragment listener);

    /** The fragment that shows the shared pages. */
    Fragment createSharingFragment();

    BinderPage getCurrentPage();

    /**
     * Deletes the file of the shared page.
     */
    void deleteCurrentPage(final MeetCallback<Boolean> callback);

    /** Shares this page (switches the meeting's shared page to it). */
    void sharePage(BinderPage page, final MeetCallback<Void> callback);

    /** Shares a new whiteboard of this size. */
    void shareWhiteBoard(long width, long height, String fileName, MeetCallback<Void> callback);

    void shareUriFile(Uri uri, MeetCallback<Void> callback);

    /** Shares a place on a map (the map image at fileName). */
    void shareGeoLocation(String fileName, String title, long width, long height, String format, Map<String, String> extras, MeetCallback<Void> callback);

    /** Shares a file of this device by its path. */
    void shareFile(String filePath, MeetCallback<Void> callback);

    void shareUrlFile(String binderId, String fileId, MeetCallback<Void> callback);

    void shareWebNote(String url, String fileName, MeetCallback<Void> callback);

    void shareWebNotepad();

    void endShare(MeetCallback<Void> callback);

    void shareBinderFiles(String binderId, List<File2> fileList, MeetCallback<Void> callback);

    void shareAgentFiles(EntityNode entity, TreeEntity file, MeetCallback<Void> callback);

    void uploadFile(Uri uri, String name, MeetCallback<Void> callback);

    void shareExistedFile(MeetCallback<Void> callback);
}
