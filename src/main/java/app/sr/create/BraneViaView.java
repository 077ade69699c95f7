package app.sr.create;

import android.net.Uri;

import app.media3.ImageProcessor;
import app.model.Feed2;
import app.model.Folder;
import app.model.UserBinder;
import app.mvp.Presenter;

import java.util.List;

/**
 * Presenter contract for the request-creation screen, bound to an BraneViaViewContract view and a
 * UserBinder model. It receives file additions, renames, removals and status changes from the UI.
 */
public interface BraneViaView extends Presenter<BraneViaViewContract, UserBinder> {
    void updateStatus(int status);

    void onFilesAdded(List<ImageProcessor.ImageInfo> images, final Folder folder);

    void onBinderFileAdded(ImageProcessor.VideoInfo video, final Folder folder);

    void onRecordAdded(ImageProcessor.ImageInfo record, final Folder folder);

    void onFileRenamed(final Feed2 page, final String name);

    void onFileRemoved(Feed2 page);

    void onFilesSelected(Folder folder, final List<String> fullPages);

    void onUrisAdded(Folder folder, final List<Uri> images);

    void onErrorMessage(String error);
}
