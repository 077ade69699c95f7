package app.board.presenter;

import app.actionitem.ActionItem;
import app.mvp.MxView;

import java.util.List;

/**
 * View side of IconPresenter; every setter except setIcon is called once per attachView.
 */
public interface IconView extends MxView {

    void setTitle(String title);

    void setSubtitle(String title);

    void setTimestamp(long ts);

    void setUrl(String url);

    /**
     * Receives the value from the download or tag lookup, possibly after a delay.
     */
    void setIcon(String path);

    void setMembers(List<ActionItem.KeyValue> keyValues, String text);

    void setDescription(String description);
}
