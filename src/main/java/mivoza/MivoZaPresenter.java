/*
 * Presenter for a board that adds uploading a recorded clip into a folder.
 */
package mivoza;

import app.mvp.Presenter;

import app.feed.model.VideoClip;
import app.model.Board;
import app.model.Folder;

public interface MivoZaPresenter extends Presenter<MivoZaView, Board> {
    void createClip(VideoClip clip, Folder from);
}
